/*
 * Declares one stateless callback interface. Most methods return nothing and carry event data for
 * device discovery, authorization, backup tasks, SMB browsing, downloads, file and task transfers,
 * and file remove, mkdir and rename. The rest hand values back, such as identity, string settings,
 * path and storage checks, an IFile and a backup database reader. Many events come as started,
 * progress and finished groups that share a TaskIdent, task id or device name, with results and
 * errors passed as plain ints.
 */
package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.database.IBackupDBReader;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.CreateFolderInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTBackupList;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.FTFSList;
import com.zalrodor.connectionlib.models.FileFormat;
import com.zalrodor.connectionlib.models.FullPathInfo;
import com.zalrodor.connectionlib.models.SaveTo;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

public interface IEventHandler {
    /**
     * The connect type is a plain int, and DeviceWasNotFound receives only that int, so a miss can
     * be told apart only by connect type, not by device.
     */
    public void DeviceWasFound(String uuid, ConnDeviceInfo deviceInfo, int connectType);

    public void DeviceWasNotFound(int connectType);

    /**
     * Returns an int rather than a boolean, so an implementation can answer with more than two
     * outcomes. The isWarningNeeded flag comes with the same device id and auth type pair that
     * IsAuthorizeWarningNeeded takes.
     */
    public int AuthorizeRequest(String devuuid, ConnDeviceInfo deviceInfo, int authType, boolean isWarningNeeded);

    public void OnAuthorizeWarning(String devuuid, ConnDeviceInfo deviceInfo);

    public void OnAuthorizeWasStopped(String devuuid, ConnDeviceInfo deviceInfo, int authType);

    /**
     * Auth type and auth state arrive as ints, while AuthRequestInfo keeps them as AuthType and
     * AuthState enums, so building one from here needs a mapping from int.
     */
    public void AddAuthorizedDevice(String devuuid, int authType, int authState, ConnDeviceInfo connDeviceInfo);

    public void Log(int logLevel, String message);

    public boolean IsAuthorizeWarningNeeded(String devuuid, int authType);

    /**
     * Takes the full BackupTaskInfo and returns an int code, unlike onBackupTaskAdded, which gets
     * the same type but returns nothing.
     */
    public int onCommitBackupTask(BackupTaskInfo iBackupTaskInfo);

    /**
     * BackupTaskInfo is a subclass, so parameters typed BackupTaskBaseInfo also accept it, but
     * only the three ids are reachable through this type.
     */
    public int onStartBackupTaskNow(BackupTaskBaseInfo iBackupTaskInfo);

    public void onBackupTaskAdded(BackupTaskInfo iBackupTaskInfo);

    public void onBackupTaskRemoved(BackupTaskBaseInfo iBackupTaskInfo);

    /**
     * The finished call receives only the task id string and an int result, so any device info
     * needed afterwards has to be kept from this call.
     */
    public void onBackupTaskCreationStarted(String  backUpTaskId, ConnDeviceInfo connDeviceInfo);

    public void onBackupTaskCreationFinished(String  backUpTaskId, int result);

    public void onBackupCreationInitStarted(String deviceName);

    public void onBackupCreationInitFinished(String deviceName, ConnDeviceInfo connDeviceInfo, int result);

    public int onRemoveBackupTask(BackupTaskBaseInfo backupTaskInfo);

    /**
     * The changing event is an int here, and BackupTaskInfo.setLastStatus turns such an int into a
     * BackupTaskChangingEvent through getById.
     */
    public void onBackupTaskCurrentStatusUpdated(BackupTaskBaseInfo iBackupTaskInfo, int changingEventType);

    public void onBackupTaskLastStatusUpdated(BackupTaskBaseInfo iBackupTaskInfo, int changingEventType, int errorType);

    public void onBackupTasksRemoveFinished(int result);

    public void onBackupTaskStarted(BackupTaskBaseInfo iBackupTaskInfo);

    public void onSendingBackupProgress(BackupTaskBaseInfo backupTaskInfo, TaskProgressInfo progressInfo);

    public void onReceivingBackupProgress(BackupTaskBaseInfo backupTaskInfo, TaskProgressInfo progressInfo);

    public void onBackupTaskFinished(BackupTaskBaseInfo backupTaskInfo, int result);

    public void onBackupTaskLastBackupTimeUpdated(BackupTaskBaseInfo iBackupTaskInfo, long time);

    public String GetUUID();

    public String GetDeviceName();

    public void SetStringSettings(String key, String value);

    public String GetStringSettings(String key, String defaultValue);

    public String GetBackupLogFileUri(BackupTaskBaseInfo backupJob);

    public IBackupDBReader GetBackupDBReader();

    /**
     * Returns long, so sizes past the int limit of 2,147,483,647 bytes still fit;
     * GetStorageFreeSpace returns long as well.
     */
    public long GetFileSize(String path);

    public String GetFileName(String path);

    public String GetThumbnailStorageUri(String path);

    public void onCreateThumbnail(String thumbnailUri, String path, FileFormat fmt);

    /**
     * Read, Write and Seek on the returned IFile take no path, so they act on the file that its
     * Open call named.
     */
    public IFile GetFile();

    public long GetStorageFreeSpace(String path);

    public boolean CheckPathExists(String path);

    public boolean CheckFolderAccess(String path);

    /**
     * Takes both the total size and the task id as longs, so neither is limited to the int range.
     */
    public FullPathInfo PrepareFullPath(String folderName, String fileName, SaveTo saveTo, long fileSize, long taskId, boolean validate);

    public CreateFolderInfo CreateFolder(String parentPath, String folderName, String categoryName);

    /**
     * Rename reports a boolean, while FileRemove returns nothing, so a failed removal cannot reach
     * the caller through a return value.
     */
    public boolean FileRename(String oldPath, String newPath);

    public int GetFileType(String path);

    public void FileRemove(String path);

    public String GetThumbnailDBFilePath();

    public FTBackupList GetFileList(String[] itemsUri);

    public void onStartedBrowsingSmb(String deviceName, ConnDeviceInfo deviceInfo);

    public void onGetBackupCategories(String smbUriWBackUp, String deviceName);

    /**
     * Categories can come as a whole array with a result code here, or one at a time through
     * onCategoryFound, and both are keyed by device name.
     */
    public void onBackupCategoriesGot(String deviceName, FTFSCategory[] categories, int result);

    public void onCategoryFound(String deviceName, FTFSCategory category);

    public void onFinishedBrowsingSmb(String deviceName, int result);

    public void onWillBeSentToAnotherCategory(String categoryName);

    public void onDownloadFiles(String smbUri, ConnDeviceInfo deviceInfo, int taskNumber, SaveTo saveTo, String[] filesUri);

    public void onDownloadTaskStarted(TaskIdent thisTaskIdent, ConnDeviceInfo deviceInfo);

    public void onDownloadTaskFinished(TaskIdent thisTaskIdent, int result);

    public void onOpenPartiallyDownloadedFile(TaskIdent thisTaskIdent, String smbUri, String filename);

    public void onOpenFile(TaskIdent thisTaskIdent, String smbUri);

    public void onRequestCategories(String smbUri, String devicename);

    public void onCategoriesRequestStarted(String devname);

    public void onCategoriesRequestFinished(String devname, ConnDeviceInfo deviceInfo, int result);

    public void onRequestFolders(String categoryName, String folderUri, String devicename);

    public void onRequestFoldersFinished(String categoryName, FSItem[] folderUris, int result);

    public void onRequestContent(String categoryName, String folderName, String devicename);

    public void onRequestContentFinished(String categoryName, FTFSList list, int result);

    public void onFileRemoved(String ShortName, int result, String ResultDescription);

    public void onFileSendingStarted(TaskIdent taskIdent, String fileName);

    /**
     * Carries separate error and warning ints plus two FSItem values; the IFileSendingFinished
     * form has an index and a single error code instead.
     */
    public void onFileSendingFinished(TaskIdent taskIdent, int error, int warning, FSItem sentFSItem, FSItem fsItem);

    public void onFileReceivingStarted(TaskIdent taskIdent, String fileName, String smbPath);

    public void onSendingTaskStarted(TaskIdent taskIdent, ConnDeviceInfo connDeviceInfo, int fileCount);

    public void onReceivingTaskStarted(String devname, ConnDeviceInfo deviceInfo, SendingTask  task);

    public void onRequestFoldersStarted(String devname);

    public void onRequestContentStarted(String devname);

    public void onRemoveFilesStarted(String devname);

    public void onRenameFileStarted(String devname);

    public void onFileReceivingUpdateProgress(TaskIdent taskIdent, String smbPath, int percent);

    public void onFileSendingUpdateProgress(TaskIdent taskIdent, String fileName, int percent);

    public void onFileReceivingFinished(TaskIdent taskIdent, int error, int warning, String fileName, String path, String message);

    public void onRemoveFiles(String devname, String[] linkArray);

    public void onMakeDirectory(String devname, String smbPath, String SmbUri, String CategoryName);

    public void onFileRename(String devname, String smbPath, String newName, String CategoryName);

    /**
     * The remove, mkdir and rename finish calls are keyed by a task id string and carry no device
     * name, unlike onRemoveFiles, onMakeDirectory and onFileRename, which each take one.
     */
    public void onRemoveFilesFinished(String currentTaskId, int result);

    public void onMkDirStarted(String currentTaskId);

    public void onMkDirFinished(String currentTaskId, String categoryName, FSItem item, int result);

    public void onRenameFileFinished(String currentTaskId, String categoryName, FSItem item, int result);

    public void onSendingTaskProgress(TaskIdent taskIdent, TaskProgressInfo progressInfo);

    /**
     * Same parameter shape as ITaskSendingFinished and IFileTransfer.onSendingTaskFinished: a
     * TaskIdent, an int result and two flags.
     */
    public void onSendingTaskFinished(TaskIdent taskIdent, int Result, boolean IsLastTask, boolean isCanceled);

    public void onReceivingTaskProgress(TaskIdent taskIdent, TaskProgressInfo progressInfo);

    public void onReceivingTaskFinished(TaskIdent taskIdent, int result);

    /**
     * Registration takes a string task id and hands back an int, while UnRegSendingTask takes a
     * device id together with an int task id.
     */
    public int RegSendingTask(String taskID);

    public void UnRegSendingTask(String devID, int taskID);

    public void onSmbStartedGettingStream(TaskIdent taskIdent, String path, ConnDeviceInfo deviceInfo);

    public void onSmbFinishedBrowsingMe(String devId, int error);

    public void onSmbStartedBrowsingMe(String devId, ConnDeviceInfo deviceInfo);

    public void onThumbnailGot(String deviceId, String path, String thumbPath, int errorCode);

    /**
     * Stream start, finish and close all take a TaskIdent, and both finish and close report their
     * own int error.
     */
    public void onSmbFinishedGettingStream(TaskIdent taskIdent, String path, int errType);

    public void onStreamClosed(TaskIdent taskIdent, int errorCode);

    public void onSmbStartedBackupTaskCreation(String backupTaskID, ConnDeviceInfo deviceInfo);

    public void onSmbFinishedBackupTaskCreation(String deviceId, int error);
}
