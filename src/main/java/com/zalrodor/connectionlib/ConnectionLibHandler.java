/*
 * Exposes a native connection library to Java in two directions. The native methods call into the
 * library that is loaded when the class is first used. The overridden IEventHandler methods pass
 * every call straight to the listener supplied at construction, and the native side holds this
 * object because it is given to Init. The handler keeps no state of its own beyond that listener.
 * InitLib is the only route to Init, and it hands over this object together with a device name, a
 * port and the numeric value of a DeviceType.
 */
package com.zalrodor.connectionlib;

import com.zalrodor.connectionlib.database.IBackupDBReader;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.interfaces.global.IEventHandler;
import com.zalrodor.connectionlib.interfaces.global.IFile;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.CreateFolderInfo;
import com.zalrodor.connectionlib.models.DownloadTask;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTBackupList;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.FTFSList;
import com.zalrodor.connectionlib.models.FileFormat;
import com.zalrodor.connectionlib.models.FullPathInfo;
import com.zalrodor.connectionlib.models.ReadFileStreamRet;
import com.zalrodor.connectionlib.models.SaveTo;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

/**
 * Serves as the object registered with the native library and as an IEventHandler relay: Init
 * receives this instance, while all callback handling is left to the listener, so the listener
 * itself is never passed to native code.
 */
public class ConnectionLibHandler implements IEventHandler {

    /**
     * Runs once when the class is initialised, so the library is loaded before any native method
     * here can be called; if it cannot be found, System.loadLibrary throws UnsatisfiedLinkError,
     * the class fails to initialise and every later use of it fails too.
     */
    static
    {
        System.loadLibrary("connectionlib");
    }

    /**
     * Callers may pass this value to InitLib, which takes its port from the caller; GetDefaultPort
     * asks the native library separately, and nothing in this class keeps the two values in step.
     */
    public static final int DEFAULT_PORT      = 45769;

    /**
     * The only instance state: it is assigned once in the constructor and is the target of every
     * callback below. It is never checked for null, so a null listener makes the first callback
     * throw NullPointerException.
     */
    private IEventHandler eventHandler;

    /**
     * Construction does nothing with the native library beyond the class load; the library is set
     * up only when InitLib is called.
     */
    public ConnectionLibHandler(IEventHandler listener) {
        eventHandler = listener;
    }

    /**
     * Converts the enum to the integer the native side takes, through getValue(), and passes this
     * handler as the callback object. The boolean comes straight from the native Init. For
     * example, InitLib("Phone", DEFAULT_PORT, type) hands Init this object, "Phone", the port
     * constant and type.getValue().
     */
    public boolean InitLib(String devName, int port, DeviceType devType) {
        return Init(this, devName, port, devType.getValue());
    }

    /**
     * Stop, GetDefaultPort and GetProtocol take no arguments and are answered entirely by the
     * native library.
     */
    public native void Stop();
    public native int GetDefaultPort();
    public native String GetProtocol();

    /**
     * StartDiscoverDevices reports only a boolean, while DiscoverDevice addresses a single host by
     * ip and port and returns an int code.
     */
    public native boolean StartDiscoverDevices();
    public native int DiscoverDevice(String ip, int port);
    /**
     * The stream calls for opening, reading, seeking and closing all take a TaskIdent as their
     * first argument. OpenFileStream also takes the item and the device it belongs to, and it
     * returns an int code.
     */
    public native int OpenFileStream(TaskIdent taskIdent, FSItem fsItem, ConnDeviceInfo info);
    public native void CloseFileStream(TaskIdent taskIdent);

    /**
     * The caller owns buf and supplies the size and offset with it; the outcome comes back as a
     * ReadFileStreamRet object, not as an int code.
     */
    public native ReadFileStreamRet ReadFileStream(TaskIdent taskIdent, long size, long offset, byte[] buf);
    public native int SetStreamPos(TaskIdent taskIdent, long pos);

    /**
     * The error code travels as the last argument together with the item and the folder array, so
     * a failure is reported through the same call as a result.
     */
    public native void SendFoldersList(String devUUID, FSItem fsItem, FSItem[] foldersList, int errCode);

    /**
     * The first argument is typed only as Object, so the compiler cannot check which kind of
     * completion listener is passed; it reaches the native side as is. The returned int is the
     * library's result.
     */
    public native int SendFiles(Object onSendingFilesCompleteListener, String uuid, SendingTask sTask, ConnDeviceInfo devInfo, boolean bSaveRemoteLogs);
    /**
     * ResendTask and CancelResend identify the task by a plain int id, whereas CancelTask takes a
     * full TaskIdent and returns an int code.
     */
    public native void ResendTask(int taskId);

    public native void CancelResend(int taskId);
    public native int CancelTask(TaskIdent task);
    /**
     * Adding and removing thumbnail work both take the device UUID and an array of items; only the
     * add also takes the ConnDeviceInfo.
     */
    public native void AddToThumbnailQueue(String devUUID, ConnDeviceInfo devInfo, FSItem[] itemsList);
    public native void RemoveFromThumbnailQueue(String devUUID, FSItem[] itemsList);

    /**
     * Unsubscribing has two forms: one takes the same uuidList as SubscribeToProgress, and the
     * other takes only the device UUID.
     */
    public native void SubscribeToProgress(String devUUID, String[] uuidList);
    public native void UnsubscribeFromProgress(String devUUID, String[] uuidList);
    public native void UnsubscribeFromProgress(String devUUID);
    /**
     * CategoryFound carries one category per call, while AllCategoriesFound carries only an error
     * code.
     */
    public native void CategoryFound(String devUUID, FTFSCategory item);
    public native void AllCategoriesFound(String devUUID, int errCode);
    public native void FinishBrowse(String devUUID);
    public native void SendContentList(String devUUID, FSItem dir, FSItem[] fsItemList, int errCode);
    /**
     * Requests addressed to a remote device take its uuid and its ConnDeviceInfo; RequestContent
     * adds the path, a res string and rFolder.
     */
    public native void RequestCategories(String uuid, ConnDeviceInfo devInfo);
    public native void RequestContent(String uuid, ConnDeviceInfo dev, String path, String res, String rFolder);
    public native void StopBrowsingMe(String uuid);

    /**
     * RemoveFiles takes an array of paths for one device, and CancelRemoveFiles takes only the
     * uuid.
     */
    public native void RemoveFiles(String uuid, ConnDeviceInfo devInfo, String[] paths);
    public native void CancelRemoveFiles(String uuid);
    public native void MakeDirectory(String uuid, ConnDeviceInfo dev, String parentFolder, String newFolder, String res);
    /**
     * Like SendFiles, DownloadFiles takes a flag for remote logs; it also takes the FileFormat to
     * use.
     */
    public native void DownloadFiles(String uuid, DownloadTask dTask, ConnDeviceInfo devInfo, FileFormat format, boolean saveRemoteLog);
    public native void RenameFile(String uuid, ConnDeviceInfo devInfo, String categoryPath, String oldPath, String newName);
    /**
     * These two pass an error code into the native side: the first is keyed by resource name and
     * the second by TaskIdent.
     */
    public native void RouteStreamError(String resName, int error);
    public native void RouteDownloadTaskError(TaskIdent taskIdent, int err);

    /**
     * Private, so the only caller is InitLib; obj is declared only as Object, and InitLib always
     * passes this.
     */
    private native boolean Init(Object obj, String name, int port, int deviceType);

    public native void NotifyAboutMyself();

    /**
     * CommitBackupTask takes the full BackupTaskInfo, while starting, cancelling, looking up and
     * removing a task take only BackupTaskBaseInfo. GetBackupTasks returns an array of full
     * records.
     */
    public native void CommitBackupTask(BackupTaskInfo backupTask);
    public native void StartBackupTask(BackupTaskBaseInfo baseInfo);
    public native void CancelBackupTask(BackupTaskBaseInfo baseInfo);
    public native BackupTaskInfo GetBackupTaskById(BackupTaskBaseInfo baseInfo);
    public native void RemoveBackupTasks(BackupTaskBaseInfo[] baseInfo);
    public native BackupTaskInfo[] GetBackupTasks();


    //---------------------------------------------------------//
    //                  Base                                   //
    //---------------------------------------------------------//

    public native void NotifyFileImported(String devUUID, String fullFilePath, FSItem item, int errCode);
    /**
     * The only Notify method here that returns a value, which is a boolean from the native side.
     */
    public native boolean NotifyFileRemoved(String devUUID, String path, int errCode);
    public native void NotifyAllFilesRemoved(String devUUID, int errCode);
    public native void NotifyFileRenamed(String devUUID, String oldPath, FSItem newItem, int errCode);
    public native void NotifyDirectoryCreated(String devUUID, String parentPath, FSItem dir, int errCode);
    public native void NotifyThumbnailCreated(String devUUID, String thumbPath, String path, boolean isSquare, int errCode, FileFormat format);
    /**
     * Takes a bkpMngrUUID instead of a devUUID, alongside the device info.
     */
    public native void RequestBackupCategories(String bkpMngrUUID, ConnDeviceInfo devInfo);

    public native void RequestFolders(String devUUID, ConnDeviceInfo devInfo, String path, String res);

    public native void StopThisBackupTaskCreator(String devUUID);

    /**
     * Sends a whole array of categories with res as the trailing code, unlike CategoryFound, which
     * carries one category per call.
     */
    public native void SendBackupCategories(String devUUID, FTFSCategory[] catList, int res);


    //---------------------------------------------------------//
    //                  Callback                               //
    //---------------------------------------------------------//

    @Override
    public long GetFileSize(String filePath) {
        // From here on, each override passes its arguments unchanged and in the same order to the
        // listener and returns the listener's result as is. Nothing is cached, checked or caught,
        // so an exception thrown by the listener propagates to whoever invoked the callback.
        return eventHandler.GetFileSize(filePath);
    }

    @Override
    public IFile GetFile() {
        // Returns whatever IFile the listener supplies without creating one here; FileReader in
        // this package is one IFile implementation.
        return eventHandler.GetFile();
    }

    @Override
    public IBackupDBReader GetBackupDBReader() {
        return eventHandler.GetBackupDBReader();
    }

    @Override
    public FullPathInfo PrepareFullPath(String resourceFolder, String fileName, SaveTo saveto, long fileSize, long taskId, boolean validate) {
        // All six arguments, including taskId and the validate flag, go through untouched;
        // building and checking the path is left entirely to the listener.
        return eventHandler.PrepareFullPath(resourceFolder, fileName, saveto, fileSize, taskId, validate);
    }

    @Override
    public CreateFolderInfo CreateFolder(String resourceFolder, String newFolder, String res) {
        // The listener creates the folder and reports the outcome in a CreateFolderInfo.
        return eventHandler.CreateFolder(resourceFolder, newFolder, res);
    }

    @Override
    public boolean CheckFolderAccess(String resourceFolder) {
        return eventHandler.CheckFolderAccess(resourceFolder);
    }

    @Override
    public long GetStorageFreeSpace(String resourceFolder) {
        // The free-space figure is whatever long the listener returns for resourceFolder; no unit
        // conversion happens here.
        return eventHandler.GetStorageFreeSpace(resourceFolder);
    }

    @Override
    public boolean FileRename(String DTUri, String Name) {
        return eventHandler.FileRename(DTUri, Name);
    }

    @Override
    public void FileRemove(String fileName) {
        // Returns nothing, so a failed removal can reach the caller only as an exception thrown by
        // the listener.
        eventHandler.FileRemove(fileName);
    }

    @Override
    public boolean CheckPathExists(String path) {
        return eventHandler.CheckPathExists(path);
    }

    @Override
    public FTBackupList GetFileList(String[] itemList) {
        // The listener builds the FTBackupList from the item paths.
        return eventHandler.GetFileList(itemList);
    }

    @Override
    public int RegSendingTask(String uuid) {
        // The int from the listener goes back unchanged, and UnRegSendingTask below takes a uuid
        // together with such an int taskId.
        return eventHandler.RegSendingTask(uuid);
    }

    @Override
    public void UnRegSendingTask(String uuid, int taskId) {
        eventHandler.UnRegSendingTask(uuid, taskId);
    }

    @Override
    public String GetFileName(String filePath) {
        return eventHandler.GetFileName(filePath);
    }

    @Override
    public int GetFileType(String filePath) {
        // The file type is an int code chosen by the listener.
        return eventHandler.GetFileType(filePath);
    }

    @Override
    public String GetDeviceName() {
        // The listener is asked on every call and nothing is cached here, so a changed name shows
        // up on the next call.
        return eventHandler.GetDeviceName();
    }

    @Override
    public boolean IsAuthorizeWarningNeeded(String devUUID, int type) {
        return eventHandler.IsAuthorizeWarningNeeded(devUUID, type);
    }

    @Override
    public void OnAuthorizeWarning(String uuid, ConnDeviceInfo devInfo) {
        eventHandler.OnAuthorizeWarning(uuid, devInfo);
    }

    @Override
    public int AuthorizeRequest(String uuid, ConnDeviceInfo devInfo, int deviceType, boolean isReverseAuth) {
        // The listener's int answer goes back unchanged, and isReverseAuth is passed through
        // without being read here.
        return eventHandler.AuthorizeRequest(uuid, devInfo, deviceType, isReverseAuth);
    }

    @Override
    public void OnAuthorizeWasStopped(String uuid, ConnDeviceInfo info, int res) {
        eventHandler.OnAuthorizeWasStopped(uuid, info, res);
    }

    @Override
    public void Log(int errCode, String msg) {
        // Each log entry carries an error code as well as the message.
        eventHandler.Log(errCode, msg);
    }

    @Override
    public void DeviceWasFound(String devName, ConnDeviceInfo devInfo, int typ) {
        eventHandler.DeviceWasFound(devName, devInfo, typ);
    }

    @Override
    public void DeviceWasNotFound(int err) {
        eventHandler.DeviceWasNotFound(err);
    }

    @Override
    public void AddAuthorizedDevice(String id, int authType, int authState, ConnDeviceInfo devInfo) {
        eventHandler.AddAuthorizedDevice(id, authType, authState, devInfo);
    }

    @Override
    public void SetStringSettings(String key, String value) {
        eventHandler.SetStringSettings(key, value);
    }

    @Override
    public String GetStringSettings(String key, String defaultValue) {
        // Whether defaultValue is returned for a missing key is decided by the listener, not here.
        return eventHandler.GetStringSettings(key, defaultValue);
    }

    @Override
    public void onSendingTaskStarted(TaskIdent taskIdent, ConnDeviceInfo devInfo, int len) {
        eventHandler.onSendingTaskStarted(taskIdent, devInfo, len);
    }

    @Override
    public void onFileSendingStarted(TaskIdent taskIdent, String filePath) {
        eventHandler.onFileSendingStarted(taskIdent, filePath);
    }

    @Override
    public void onFileSendingUpdateProgress(TaskIdent taskIdent, String filePath, int len) {
        eventHandler.onFileSendingUpdateProgress(taskIdent, filePath, len);
    }

    @Override
    public void onFileSendingFinished(TaskIdent taskIdent, int errCode, int fileType, FSItem localFileUri, FSItem remoteFileUri) {
        // The local and remote FSItem are relayed together with errCode and fileType, in that
        // order of arguments.
        eventHandler.onFileSendingFinished(taskIdent, errCode, fileType, localFileUri, remoteFileUri);
    }

    @Override
    public void onSendingTaskProgress(TaskIdent taskIdent, TaskProgressInfo progressInfo) {
        eventHandler.onSendingTaskProgress(taskIdent, progressInfo);
    }

    @Override
    public void onSendingTaskFinished(TaskIdent taskIdent, int resendCount, boolean resendExceeded, boolean cancelled) {
        // resendCount and the flags resendExceeded and cancelled pass through separately, without
        // being combined into one status.
        eventHandler.onSendingTaskFinished(taskIdent, resendCount, resendExceeded, cancelled);
    }

    @Override
    public void onReceivingTaskStarted(String taskId, ConnDeviceInfo devInfo, SendingTask sendingTask) {
        // Unlike the other receiving callbacks, this one identifies the task by a String taskId,
        // not by a TaskIdent.
        eventHandler.onReceivingTaskStarted(taskId, devInfo, sendingTask);
    }

    @Override
    public void onFileReceivingStarted(TaskIdent taskIdent, String fileFullPath, String fileRemotePath) {
        eventHandler.onFileReceivingStarted(taskIdent, fileFullPath, fileRemotePath);
    }

    @Override
    public void onFileReceivingUpdateProgress(TaskIdent taskIdent, String fileFullPath, int progress) {
        eventHandler.onFileReceivingUpdateProgress(taskIdent, fileFullPath, progress);
    }

    @Override
    public void onFileReceivingFinished(TaskIdent taskIdent, int error, int fileTyp, String resFolder, String resFileName, String srcPath) {
        // Relays error first, then fileTyp, resFolder, resFileName and srcPath, in the same order
        // as the parameters.
        eventHandler.onFileReceivingFinished(taskIdent, error, fileTyp, resFolder, resFileName, srcPath);
    }

    @Override
    public void onReceivingTaskProgress(TaskIdent taskIdent, TaskProgressInfo progressInfo) {
        eventHandler.onReceivingTaskProgress(taskIdent, progressInfo);
    }

    @Override
    public void onReceivingTaskFinished(TaskIdent taskIdent, int errCode) {
        eventHandler.onReceivingTaskFinished(taskIdent, errCode);
    }

    @Override
    public void onRequestCategories(String fromUUID, String res) {
        eventHandler.onRequestCategories(fromUUID, res);
    }

    @Override
    public void onCategoriesRequestStarted(String res) {
        eventHandler.onCategoriesRequestStarted(res);
    }

    @Override
    public void onCategoriesRequestFinished(String res, ConnDeviceInfo devInfo, int isSmb) {
        // isSmb is an int, not a boolean, and is passed on unchanged.
        eventHandler.onCategoriesRequestFinished(res, devInfo, isSmb);
    }

    @Override
    public void onCategoryFound(String res, FTFSCategory item) {
        eventHandler.onCategoryFound(res, item);
    }

    @Override
    public void onRequestContent(String fromUUID, String uri, String res) {
        eventHandler.onRequestContent(fromUUID, uri, res);
    }

    @Override
    public void onSmbStartedBrowsingMe(String fromUUID, ConnDeviceInfo devInfo) {
        eventHandler.onSmbStartedBrowsingMe(fromUUID, devInfo);
    }

    @Override
    public void onSmbFinishedBrowsingMe(String fromUUID, int errCode) {
        eventHandler.onSmbFinishedBrowsingMe(fromUUID, errCode);
    }

    @Override
    public void onStartedBrowsingSmb(String res, ConnDeviceInfo devInfo) {
        eventHandler.onStartedBrowsingSmb(res, devInfo);

    }

    @Override
    public void onFinishedBrowsingSmb(String res, int isSmb) {
        eventHandler.onFinishedBrowsingSmb(res, isSmb);

    }

    @Override
    public void onRequestContentStarted(String res) {
        eventHandler.onRequestContentStarted(res);
    }

    @Override
    public void onRequestContentFinished(String res, FTFSList item, int errCode) {
        // The whole FTFSList reaches the listener together with errCode.
        eventHandler.onRequestContentFinished(res, item, errCode);
    }

    @Override
    public void onRemoveFiles(String res, String[] paths) {
        // A removal request arrives as res plus the array of paths; the result for each file is
        // relayed separately through onFileRemoved.
        eventHandler.onRemoveFiles(res, paths);
    }

    @Override
    public void onRemoveFilesStarted(String res) {
        eventHandler.onRemoveFilesStarted(res);
    }

    @Override
    public void onFileRemoved(String res, int errCode, String path) {
        eventHandler.onFileRemoved(res, errCode, path);
    }

    @Override
    public void onRemoveFilesFinished(String res, int errCode) {
        eventHandler.onRemoveFilesFinished(res, errCode);
    }

    @Override
    public void onMakeDirectory(String devUUID, String parentFolder, String newFolderName, String res) {
        eventHandler.onMakeDirectory(devUUID, parentFolder, newFolderName, res);
    }

    @Override
    public void onMkDirStarted(String res) {
        eventHandler.onMkDirStarted(res);
    }

    @Override
    public void onMkDirFinished(String devUUID, String resourceFolder, FSItem dirItem, int errCode) {
        eventHandler.onMkDirFinished(devUUID, resourceFolder, dirItem, errCode);
    }

    @Override
    public void onDownloadFiles(String res, ConnDeviceInfo devInfo, int id, SaveTo saveTo, String[] itemList) {
        // Besides the item list, the download request carries an int id and a SaveTo.
        eventHandler.onDownloadFiles(res, devInfo, id, saveTo, itemList);
    }

    @Override
    public void onDownloadTaskStarted(TaskIdent taskIdent, ConnDeviceInfo devInfo) {
        eventHandler.onDownloadTaskStarted(taskIdent, devInfo);
    }

    @Override
    public void onDownloadTaskFinished(TaskIdent taskIdent, int errCode) {
        eventHandler.onDownloadTaskFinished(taskIdent, errCode);
    }

    @Override
    public void onOpenFile(TaskIdent taskIdent, String fileUri) {
        eventHandler.onOpenFile(taskIdent, fileUri);
    }

    @Override
    public void onOpenPartiallyDownloadedFile(TaskIdent taskIdent, String remoteName, String fileUri) {
        // Differs from onOpenFile by also passing remoteName.
        eventHandler.onOpenPartiallyDownloadedFile(taskIdent, remoteName, fileUri);
    }

    @Override
    public void onFileRename(String res, String devUUID, String oldPath, String resourceFolder) {
        eventHandler.onFileRename(res, devUUID, oldPath, resourceFolder);
    }

    @Override
    public void onRenameFileStarted(String res) {
        eventHandler.onRenameFileStarted(res);
    }

    @Override
    public void onRenameFileFinished(String res, String oldPath, FSItem item, int errCode) {
        eventHandler.onRenameFileFinished(res, oldPath, item, errCode);
    }

    @Override
    public void onWillBeSentToAnotherCategory(String res) {
        eventHandler.onWillBeSentToAnotherCategory(res);
    }

    @Override
    public void onStreamClosed(TaskIdent taskIdent, int res) {
        eventHandler.onStreamClosed(taskIdent, res);
    }

    @Override
    public void onSmbStartedGettingStream(TaskIdent taskIdent, String resName, ConnDeviceInfo devInfo) {
        eventHandler.onSmbStartedGettingStream(taskIdent, resName, devInfo);
    }

    @Override
    public void onSmbFinishedGettingStream(TaskIdent taskIdent, String resName, int isSmb) {
        eventHandler.onSmbFinishedGettingStream(taskIdent, resName, isSmb);
    }

    @Override
    public String GetUUID() {
        // The UUID is fetched from the listener on every call, never stored here.
        return eventHandler.GetUUID();
    }

    @Override
    public void onCreateThumbnail(String fullFilePath, String thumbnailFolder, FileFormat fileFormat) {
        eventHandler.onCreateThumbnail(fullFilePath, thumbnailFolder, fileFormat);
    }

    @Override
    public String GetThumbnailDBFilePath() {
        return eventHandler.GetThumbnailDBFilePath();
    }

    @Override
    public String GetThumbnailStorageUri(String resFolder) {
        // The thumbnail storage location for a resource folder is the listener's choice.
        return eventHandler.GetThumbnailStorageUri(resFolder);
    }

    @Override
    public void onThumbnailGot(String devUUID, String itemName, String thumbUUID, int errCode) {
        eventHandler.onThumbnailGot(devUUID, itemName, thumbUUID, errCode);
    }

    @Override
    public void onGetBackupCategories(String devUUID, String resourcePath) {
        eventHandler.onGetBackupCategories(devUUID, resourcePath);
    }

    @Override
    public void onBackupCategoriesGot(String devUUID, FTFSCategory[] categoryList, int errCode) {
        eventHandler.onBackupCategoriesGot(devUUID, categoryList, errCode);
    }

    @Override
    public void onBackupCreationInitStarted(String res) {
        eventHandler.onBackupCreationInitStarted(res);
    }

    @Override
    public void onBackupCreationInitFinished(String res, ConnDeviceInfo devInfo, int errCode) {
        eventHandler.onBackupCreationInitFinished(res, devInfo, errCode);
    }

    @Override
    public void onBackupTaskCreationStarted(String res, ConnDeviceInfo devInfo) {
        eventHandler.onBackupTaskCreationStarted(res, devInfo);
    }

    @Override
    public void onBackupTaskCreationFinished(String res, int errCode) {
        eventHandler.onBackupTaskCreationFinished(res, errCode);
    }

    @Override
    public void onSmbStartedBackupTaskCreation(String res, ConnDeviceInfo devInfo) {
        eventHandler.onSmbStartedBackupTaskCreation(res, devInfo);
    }

    @Override
    public void onSmbFinishedBackupTaskCreation(String res, int typ) {
        eventHandler.onSmbFinishedBackupTaskCreation(res, typ);
    }

    @Override
    public void onRequestFolders(String fromUUID, String res, String resourceFolder) {
        eventHandler.onRequestFolders(fromUUID, res, resourceFolder);
    }

    @Override
    public void onRequestFoldersStarted(String res) {
        eventHandler.onRequestFoldersStarted(res);
    }

    @Override
    public void onRequestFoldersFinished(String res, FSItem[] folderList, int errCode) {
        eventHandler.onRequestFoldersFinished(res, folderList, errCode);
    }

    @Override
    public void onBackupTaskRemoved(BackupTaskBaseInfo taskInfo) {
        eventHandler.onBackupTaskRemoved(taskInfo);
    }

    @Override
    public void onBackupTaskAdded(BackupTaskInfo taskInfo) {
        eventHandler.onBackupTaskAdded(taskInfo);
    }

    @Override
    public void onBackupTaskLastStatusUpdated(BackupTaskBaseInfo taskInfo, int status, int errCode) {
        eventHandler.onBackupTaskLastStatusUpdated(taskInfo, status, errCode);
    }

    @Override
    public void onBackupTaskCurrentStatusUpdated(BackupTaskBaseInfo taskBaseInfo, int currentStatus) {
        eventHandler.onBackupTaskCurrentStatusUpdated(taskBaseInfo, currentStatus);
    }

    @Override
    public void onBackupTaskLastBackupTimeUpdated(BackupTaskBaseInfo taskInfo, long lastBackupTime) {
        eventHandler.onBackupTaskLastBackupTimeUpdated(taskInfo, lastBackupTime);
    }

    @Override
    public void onBackupTasksRemoveFinished(int errCode) {
        eventHandler.onBackupTasksRemoveFinished(errCode);
    }

    @Override
    public int onCommitBackupTask(BackupTaskInfo taskInfo) {
        // The int returned here, like the ones from onRemoveBackupTask and onStartBackupTaskNow
        // below, is the listener's result handed back unchanged.
        return eventHandler.onCommitBackupTask(taskInfo);
    }

    @Override
    public int onRemoveBackupTask(BackupTaskBaseInfo taskInfo) {
        return eventHandler.onRemoveBackupTask(taskInfo);
    }

    @Override
    public int onStartBackupTaskNow(BackupTaskBaseInfo taskInfo) {
        return eventHandler.onStartBackupTaskNow(taskInfo);
    }

    @Override
    public void onBackupTaskStarted(BackupTaskBaseInfo taskInfo) {
        eventHandler.onBackupTaskStarted(taskInfo);
    }

    @Override
    public void onBackupTaskFinished(BackupTaskBaseInfo taskInfo, int errCode) {
        eventHandler.onBackupTaskFinished(taskInfo, errCode);
    }

    @Override
    public String GetBackupLogFileUri(BackupTaskBaseInfo taskInfo) {
        // The log file uri comes from the listener for the given task.
        return eventHandler.GetBackupLogFileUri(taskInfo);
    }

    @Override
    public void onSendingBackupProgress(BackupTaskBaseInfo taskInfo, TaskProgressInfo progressInfo) {
        eventHandler.onSendingBackupProgress(taskInfo, progressInfo);
    }

    @Override
    public void onReceivingBackupProgress(BackupTaskBaseInfo taskInfo, TaskProgressInfo progressInfo) {
        // Receiving progress is relayed separately from sending progress, with the same argument
        // types.
        eventHandler.onReceivingBackupProgress(taskInfo, progressInfo);
    }
}
