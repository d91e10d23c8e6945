/*
 * Builds multi-line, human-readable log text for the connection library's model objects, one
 * static overload per type. Each overload returns a fixed message naming the type when passed
 * null. Otherwise it joins labelled fields, each starting with a line break. Several overloads
 * nest others: BackupTaskInfo appends the BackupTaskBaseInfo text, SendingTask embeds the SaveTo
 * text, and StreamTask appends the FSItem text. No state is kept between calls.
 */
package com.zalrodor.connectionlib.tools;

import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.DTWarning;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.FileFormat;
import com.zalrodor.connectionlib.models.FullPathInfo;
import com.zalrodor.connectionlib.models.SaveTo;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.StreamTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

public class LogHelper {

    public static String Format(BackupTaskInfo backupTaskInfo) {
        if (backupTaskInfo == null) return "LogHelper: BackupTaskInfo is null";
        // The cast makes the compiler pick the BackupTaskBaseInfo overload. Without it, the call
        // would resolve to this same overload and recurse without end. The result is the name line
        // followed by the base fields.
        return "\nname: " + backupTaskInfo.getName() + Format((BackupTaskBaseInfo) backupTaskInfo);
    }

    public static String Format(BackupTaskBaseInfo backupTaskBaseInfo) {
        if (backupTaskBaseInfo == null) return "LogHelper: BackupTaskBaseInfo is null";
        // Every field starts with a line break, so the text begins on a new line and can be
        // appended directly after a caller's own message or another overload's output.
        return "\njobId: " + backupTaskBaseInfo.getBackupJobId() +
                "\ndestinationDeviceId: " + backupTaskBaseInfo.getDestinationDeviceId() +
                "\nsourceDeviceId: " + backupTaskBaseInfo.getSourceDeviceId() +
                "\ntaskId: " + backupTaskBaseInfo.getTaskId() +
                "\njobTag: " + backupTaskBaseInfo.getBackupJobTag();
    }

    public static String Format(FSItem fsItem) {
        if (fsItem == null) return "LogHelper: FSItem is null";
        return "\nname: " + fsItem.getName() +
                "\npath: " + fsItem.getPath() +
                "\ngetRelPathWithFilename: " + fsItem.getRelPathWithFilename() +
                "\ngetFullFormattedPath: " + fsItem.getFullFormattedPath() +
                "\nlastModified: " + fsItem.getLastModDate() +
                "\nsize: " + fsItem.getSize() +
                "\nifFolder: " + fsItem.isFolder();
    }

    public static String Format(TaskProgressInfo taskProgressInfo) {
        if (taskProgressInfo == null) return "LogHelper: TaskProgressInfo is null";
        // The file line reads current over total, for example "3/10". Speed is passed through
        // humanReadableByteCount with the flag false, not printed as a raw byte count. Unlike the
        // other labels, "speed:" has no space after its colon.
        return "\nname: " + taskProgressInfo.getCurrFileName() +
                "\npath: " + taskProgressInfo.getCurrFilePath() +
                "\nfile: " + taskProgressInfo.getCurrentFileNumber() + "/" + taskProgressInfo.getTotalFiles() +
                "\npercent: " + taskProgressInfo.getPercentage() +
                "\nspeed:" + UtilsCommon.Convertor.humanReadableByteCount(taskProgressInfo.getSpeedBytesSec(), false);
    }

    public static String Format(ConnDeviceInfo deviceInfo) {
        if (deviceInfo == null) return "LogHelper: ConnDeviceInfo is null";
        // Prints a single line such as "name: X (ip:port)" rather than one line per field.
        return "\nname: " + deviceInfo.getName() + " (" + deviceInfo.getIp() + ":" + deviceInfo.getPort() + ")";
    }

    public static String Format(SaveTo saveTo) {
        if (saveTo == null) return "LogHelper: SaveTo is null";
        return "\nisDefault: " + saveTo.isDefault() +
                "\ncategoryPath: " + saveTo.getCategoryPath() +
                "\npath: " + saveTo.getPath() +
                "\nparentFormattedPath: " + saveTo.getParentFormattedPath() +
                "\ntype: " + saveTo.getType();
    }

    public static String Format(FullPathInfo fullPathInfo) {
        if (fullPathInfo == null) return "LogHelper: FullPathInfo is null";
        return "\nfileName: " + fullPathInfo.getFileName() +
                "\nlastRecvByte: " + fullPathInfo.getLastRecvByte() +
                "\nsavedFullPath: " + fullPathInfo.getSavedFullPath() +
                "\noutTempPath: " + fullPathInfo.getOutTempPath() +
                "\nformattedPath: " + fullPathInfo.getFormattedPath() +
                "\ndtWarning: " + DTWarning.getById(fullPathInfo.getDtwarning());
    }

    public static String Format(TaskIdent taskIdent) {
        if (taskIdent == null) return "LogHelper: TaskIdent is null";
        return "\ndeviceId: " + taskIdent.getDeviceId() + "\ntaskId: " + taskIdent.getTaskId();
    }

    public static String Format(SendingTask sendingTask) {
        if (sendingTask == null) return "LogHelper: SendingTask is null";
        return "\ntaskId: " + sendingTask.getTaskId() +
                "\ntask size: " + sendingTask.getFilesSize() +
                "\nsaveTo: " + Format(sendingTask.getSaveTo()) +
                "\nfiles count: " + sendingTask.getFiles().length;
    }

    public static String Format(FTFSCategory ftfsCategory) {
        if (ftfsCategory == null) return "LogHelper: FTFSCategory is null";
        return "\nname: " + ftfsCategory.getName() +
                "\ntype: " + ftfsCategory.getType() +
                "\npath: " + ftfsCategory.getPath() +
                "\nformattedPath: " + ftfsCategory.getFormattedPath() +
                "\nreadablePath: " + ftfsCategory.getReadablePath() +
                "\nchildren count: " + ftfsCategory.getFiles().size();
    }

    public static String Format(FileFormat fileFormat) {
        if (fileFormat == null) return "LogHelper: FileFormat is null";
        // Only the dimensions are printed; no other FileFormat field appears.
        return "\nwidth: " + fileFormat.getWidth() +
                "\nheight: " + fileFormat.getHeight();
    }

    public static String Format(StreamTask streamTask) {
        if (streamTask == null) return "LogHelper: StreamTask is null";
        // The FSItem text follows the task id directly. If the item is null, its null message
        // appears in its place.
        return "\ntaskId: " + streamTask.getTaskId() +
                Format(streamTask.getFsItem());
    }
}
