/*
 * Declares transfer callbacks for sending and receiving: task start, per-file start, progress and
 * finish, then task progress and finish. Every method takes a TaskIdent first except
 * onReceivingTaskStarted, which takes a device id string, device info and a SendingTask.
 */
package com.zalrodor.connectionlib.interfaces.global;

import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

public interface IFileTransfer {
    public void onSendingTaskStarted(TaskIdent taskIdent, ConnDeviceInfo deviceType, int TaskNumber);

    public void onReceivingTaskStarted(String devuuid, ConnDeviceInfo connDeviceInfo, SendingTask task);

    public void onFileReceivingStarted(TaskIdent taskIdent, String fileFullPath, String appDataFolderFullPath);
    public void onFileReceivingFinished(TaskIdent taskIdent, int discoveryAttempt, int errCode, String tId, String appDataFolderFullPath, String fileFullPath);
    public void onFileReceivingUpdateProgress(TaskIdent taskIdent, String fileFullPath, int percentage);


    public void onFileSendingStarted(TaskIdent taskIdent, String filePathInLowerCase);

    public void onFileSendingUpdateProgress(TaskIdent taskIdent, String filePathInLowerCase, int percentage);

    /**
     * Has the same signature as IFileSendingFinished.onFileSendingFinished, so in a class that
     * implements both interfaces one method satisfies each.
     */
    public void onFileSendingFinished(TaskIdent taskIdent, int currentIndex, int errCode,  FSItem sentFSItem, FSItem fsItem);

    public void onSendingTaskProgress(TaskIdent taskIdent, TaskProgressInfo progressInfo);

    /**
     * Matches ITaskSendingFinished.onSendingTaskFinished in shape: a TaskIdent, an int and two
     * booleans.
     */
    public void onSendingTaskFinished(TaskIdent taskIdent, int errCode, boolean isLastTask, boolean taskCancel);

    public void onReceivingTaskProgress(TaskIdent taskIdent, TaskProgressInfo progressInfo);

    public void onReceivingTaskFinished(TaskIdent taskIdent, int currentTaskIndex);
}
