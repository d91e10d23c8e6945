// Stand-in for the native connection library: a Robolectric shadow of ConnectionLibHandler, a loopback whose only peer is this same app.
package com.zalrodor.connectionlib;

import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.AuthType;
import com.zalrodor.connectionlib.enums.BackupTaskChangingEvent;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.EPostAction;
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
import com.zalrodor.connectionlib.models.ReadResult;
import com.zalrodor.connectionlib.models.SaveTo;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@Implements(ConnectionLibHandler.class)
public class ShadowConnectionLibHandler {

    private static final int OK = DTError.DTERR_SUCCESS.getValue();
    private static final int CANCELED = DTError.DTERR_CANCELED_BY_USER.getValue();
    private static final int FS_ERROR = DTError.FSERR_FILESYSTEM.getValue();

    /** A send, download or backup run: its ids, cancel flag and byte counts. */
    private static class Job {
        String to, from;
        SendingTask st;
        ConnDeviceInfo info;
        DownloadTask dl;
        volatile boolean cancel, auth, running, started;
        long total, done, fileBytes, t0;
        int last;
    }

    @RealObject
    private ConnectionLibHandler real;

    private volatile String id, browser;
    private volatile int port, type;
    private final ExecutorService exec = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread t = new Thread(r, "connectionlib");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, Job> jobs = new ConcurrentHashMap<>(), downloads = new ConcurrentHashMap<>();
    private final Map<String, Job> backupRuns = new ConcurrentHashMap<>();
    private final Map<String, BackupTaskInfo> backups = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Set<String> thumbs = ConcurrentHashMap.newKeySet();

    /**
     * Robolectric runs this empty body in place of ConnectionLibHandler's own static initializer,
     * so none of that class's static set-up runs under test.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected boolean Init(Object obj, String name, int port, int deviceType) {
        id = name;
        this.port = port;
        type = deviceType;
        return true;
    }

    @Implementation
    protected void Stop() {
        id = null;
        port = 0;
        type = 0;
    }

    @Implementation
    protected int GetDefaultPort() {
        return ConnectionLibHandler.DEFAULT_PORT;
    }

    @Implementation
    protected String GetProtocol() {
        return "1.0";
    }

    @Implementation
    protected boolean StartDiscoverDevices() {
        run(() -> real.DeviceWasFound(id, me(), 0));
        return true;
    }

    @Implementation
    protected int DiscoverDevice(String ip, int port) {
        boolean found = port == this.port && (ip.equalsIgnoreCase("localhost") || ip.matches("127(\\.\\d{1,3}){3}"));
        run(() -> {
            if (found) {
                real.DeviceWasFound(id, me(), 2);
            } else {
                real.DeviceWasNotFound(DTError.DTERR_FAILED_NOT_FOUND.getValue());
            }
        });
        return OK;
    }

    // ---- transfers ----

    @Implementation
    protected int SendFiles(Object listener, String uuid, SendingTask sTask, ConnDeviceInfo devInfo, boolean bSaveRemoteLogs) {
        Job j = downloads.remove(sTask.getTaskId());
        if (j == null) {
            j = new Job();
            j.from = id;
        }
        j.to = uuid;
        j.st = sTask;
        j.info = devInfo;
        jobs.put(sTask.getTaskId(), j);
        jobs.put(receiverTaskId(sTask.getTaskId()), j);
        start(j);
        return OK;
    }

    @Implementation
    protected void ResendTask(int taskId) {
        Job j = jobs.get(taskId);
        if (j != null && !j.running) {
            start(j);
        }
    }

    @Implementation
    protected void CancelResend(int taskId) {
        jobs.remove(taskId);
    }

    @Implementation
    protected int CancelTask(TaskIdent task) {
        Job j = jobs.get(task.getTaskId());
        if (j == null || !j.running) {
            return DTError.DTERR_FAILED_NOT_FOUND.getValue();
        }
        j.cancel = true;
        if (j.auth) {
            new Thread(() -> real.OnAuthorizeWasStopped(id, me(), AuthType.TRANSFER.getValue())).start();
        }
        return OK;
    }

    @Implementation
    protected void RouteDownloadTaskError(TaskIdent taskIdent, int err) {
        Job j = downloads.remove(taskIdent.getTaskId());
        if (j != null) {
            run(() -> real.onDownloadTaskFinished(new TaskIdent(j.from, receiverTaskId(taskIdent.getTaskId())), err));
        }
    }

    /** A transfer runs on a connection thread of its own: one waiting for the user's answer holds up nothing else. */
    private void start(Job j) {
        j.cancel = false;
        j.running = true;
        Thread t = new Thread(later(() -> {
            try {
                send(j);
            } finally {
                j.running = false;
            }
        }), "connectionlib");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Both sides of one transfer: the sender's callbacks under "to", the receiver's under "from".
     * Both peers are this device, so the receiving side of a send or a download sees another (positive) task id: its events stay apart from the sender's.
     */
    private static int receiverTaskId(int taskId) {
        return Integer.MAX_VALUE - taskId + 1;
    }

    private void send(Job j) {
        SendingTask st = j.st, rst = new SendingTask();
        int tid = st.getTaskId(), rid = receiverTaskId(tid);
        TaskIdent sti = new TaskIdent(j.to, tid), rti = new TaskIdent(j.from, rid);
        ConnDeviceInfo me = me();
        int err = OK;
        // The sender's task starts before the receiver is asked: its event waits for the answer.
        // A resend goes on with the same task, so its start is told once.
        FSItem[] fs = st.getFiles();
        if (!j.started) {
            j.started = true;
            real.onSendingTaskStarted(sti, j.info, fs.length);
        }
        if (j.dl == null && !j.cancel) {
            j.auth = true;
            if (real.AuthorizeRequest(id, me, AuthType.TRANSFER.getValue(), false) != AuthState.AUTHORIZED.getValue()) {
                err = DTError.DTERR_AUTH_REJECT.getValue();
            }
            j.auth = false;
        }
        if (j.cancel) {
            err = CANCELED;
        }
        if (err != OK) {
            real.onSendingTaskFinished(sti, err, true, true);
            return;
        }
        if (st.getSaveTo() == null) {
            st.setSaveTo(new SaveTo("", "", "", "", 0));
        }
        if (j.dl != null) {
            real.onDownloadTaskStarted(rti, me);
        }
        rst.setTaskId(rid);
        rst.setFilesSize(st.getFilesSize());
        rst.setSaveTo(st.getSaveTo());
        rst.setFiles(fs);
        real.onReceivingTaskStarted(j.from, me, rst);
        begin(j, fs);
        int failed = 0;
        String saved = "";
        for (int k = 0; k < fs.length && !j.cancel; k++) {
            FSItem f = fs[k];
            int no = k;
            real.onFileSendingStarted(sti, f.getPath());
            FullPathInfo fp = prep(f, j.from, st.getSaveTo(), rid, true);
            saved = fp == null || fp.getSavedFullPath() == null ? "" : fp.getSavedFullPath();
            real.onFileReceivingStarted(rti, saved, f.getFullFormattedPath());
            int e = copy(j, f, fp, () -> {
                int p = pct(j.fileBytes, f.getSize());
                if (p == j.last) {
                    return;
                }
                j.last = p;
                TaskProgressInfo tp = progress(j, fs.length, no, f);
                real.onFileSendingUpdateProgress(sti, f.getPath(), p);
                real.onFileReceivingUpdateProgress(rti, f.getFullFormattedPath(), p);
                real.onSendingTaskProgress(sti, tp);
                real.onReceivingTaskProgress(rti, tp);
            });
            if (e != OK) {
                failed++;
            }
            int warn = fp == null ? 0 : fp.getDtwarning();
            FSItem remote = fp == null ? null : new FSItem(fp.getFileName(), saved, rel(f), fp.getFormattedPath(), f.getLastModDate(), j.fileBytes, f.isFolder());
            real.onFileSendingFinished(sti, e, warn, f, remote);
            real.onFileReceivingFinished(rti, e, warn, saved, f.getFullFormattedPath(), rel(f));
        }
        err = j.cancel ? CANCELED : failed > 0 ? DTError.DTERR_FAILED.getValue() : OK;
        real.onSendingTaskFinished(sti, err, err != OK, true);
        real.onReceivingTaskFinished(rti, err);
        if (j.dl != null) {
            real.onDownloadTaskFinished(rti, err);
            if (err == OK && j.dl.getPostActionInt() == EPostAction.OpenFull.getValue()) {
                real.onOpenFile(rti, saved);
            }
        }
    }

    /** Where the receiving side puts f: PrepareFullPath for a file, CreateFolder for an (empty) folder. */
    private FullPathInfo prep(FSItem f, String from, SaveTo to, long tid, boolean validate) {
        if (!f.isFolder()) {
            return real.PrepareFullPath(from, rel(f), to, f.getSize(), tid, validate);
        }
        CreateFolderInfo c = real.CreateFolder(rel(f), to.getCategoryPath(), to.getPath());
        if (c == null || c.getDTError() != OK) {
            return null;
        }
        FullPathInfo fp = new FullPathInfo();
        fp.setSavedFullPath(c.getSavedToPath());
        fp.setFormattedPath(c.getFormattedPath());
        fp.setFileName(f.getName());
        fp.setDtwarning(c.getDTWarning());
        return fp;
    }

    /** Reads f and writes the temporary file through the app's IFile, then moves it into place. */
    private int copy(Job j, FSItem f, FullPathInfo fp, Runnable progress) {
        j.fileBytes = 0;
        j.last = -1;
        if (fp == null) {
            return FS_ERROR;
        }
        if (f.isFolder()) {
            return OK;
        }
        IFile in = real.GetFile(), out = real.GetFile();
        if (!in.Open(f.getPath(), true, false)) {
            return DTError.FSERR_NO_ACCESS_TO_FILE.getValue();
        }
        int err = out.Open(fp.getOutTempPath(), false, false) ? OK : FS_ERROR;
        while (err == OK) {
            if (j.cancel) {
                err = CANCELED;
                break;
            }
            ReadResult r = in.Read(65536);
            int n = (int) r.getBytesRead();
            if ((err = r.getErrorInt()) != OK || n <= 0) {
                break;
            }
            if (!out.Write(Arrays.copyOf(r.getBuffer(), n), n)) {
                err = FS_ERROR;
            } else {
                j.fileBytes += n;
                j.done += n;
                progress.run();
            }
        }
        in.Close();
        out.Close();
        if (err == OK && !real.FileRename(fp.getOutTempPath(), fp.getSavedFullPath())) {
            err = FS_ERROR;
        }
        if (err != OK) {
            real.FileRemove(fp.getOutTempPath());
        }
        return err;
    }

    private static void begin(Job j, FSItem[] fs) {
        j.total = 0;
        for (FSItem f : fs) {
            j.total += f.getSize();
        }
        j.done = 0;
        j.t0 = System.currentTimeMillis();
    }

    private static TaskProgressInfo progress(Job j, int files, int no, FSItem f) {
        long ms = Math.max(1, System.currentTimeMillis() - j.t0);
        return new TaskProgressInfo(files, j.total, no + 1, j.done * 1000 / ms, pct(j.done, j.total), f.getPath(), f.getName());
    }

    private static int pct(long part, long whole) {
        return whole <= 0 ? 100 : (int) (part * 100 / whole);
    }

    private static String rel(FSItem f) {
        String r = f.getRelPathWithFilename();
        return r == null || r.isEmpty() ? f.getName() : r;
    }

    // ---- browsing: the browsing side gets its callbacks under its uuid, the browsed side (this app) under id ----

    @Implementation
    protected void RequestCategories(String uuid, ConnDeviceInfo devInfo) {
        run(() -> real.onCategoriesRequestStarted(uuid));
        browse(uuid, () -> real.onRequestCategories(id, uuid));
    }

    @Implementation
    protected void CategoryFound(String devUUID, FTFSCategory item) {
        answer(b -> real.onCategoryFound(b, item));
    }

    @Implementation
    protected void AllCategoriesFound(String devUUID, int errCode) {
        answer(b -> {
            real.onCategoriesRequestFinished(b, me(), errCode);
            real.onFinishedBrowsingSmb(b, errCode);
        });
    }

    @Implementation
    protected void RequestContent(String uuid, ConnDeviceInfo dev, String path, String res, String rFolder) {
        run(() -> real.onRequestContentStarted(uuid));
        browse(uuid, () -> real.onRequestContent(id, path, rFolder));
    }

    @Implementation
    protected void SendContentList(String devUUID, FSItem dir, FSItem[] fsItemList, int errCode) {
        FTFSList list = new FTFSList();
        list.setParent(dir != null ? dir : new FSItem("", "", "", "", 0, 0, true));
        list.setStructure(fsItemList);
        answer(b -> real.onRequestContentFinished(b, list, errCode));
    }

    @Implementation
    protected void RemoveFiles(String uuid, ConnDeviceInfo devInfo, String[] paths) {
        run(() -> real.onRemoveFilesStarted(uuid));
        browse(uuid, () -> real.onRemoveFiles(id, paths));
    }

    @Implementation
    protected boolean NotifyFileRemoved(String devUUID, String path, int errCode) {
        return answer(b -> real.onFileRemoved(b, errCode, path));
    }

    @Implementation
    protected void NotifyAllFilesRemoved(String devUUID, int errCode) {
        answer(b -> real.onRemoveFilesFinished(b, errCode));
    }

    @Implementation
    protected void MakeDirectory(String uuid, ConnDeviceInfo dev, String parentFolder, String newFolder, String res) {
        run(() -> real.onMkDirStarted(uuid));
        browse(uuid, () -> real.onMakeDirectory(id, parentFolder, newFolder, res));
    }

    @Implementation
    protected void NotifyDirectoryCreated(String devUUID, String at, FSItem dir, int errCode) {
        answer(b -> real.onMkDirFinished(b, at, dir, errCode));
    }

    @Implementation
    protected void RenameFile(String uuid, ConnDeviceInfo devInfo, String categoryPath, String oldPath, String newName) {
        run(() -> real.onRenameFileStarted(uuid));
        browse(uuid, () -> real.onFileRename(id, categoryPath, oldPath, newName));
    }

    @Implementation
    protected void NotifyFileRenamed(String devUUID, String oldPath, FSItem item, int errCode) {
        answer(b -> real.onRenameFileFinished(b, oldPath, item, errCode));
    }

    @Implementation
    protected void AddToThumbnailQueue(String devUUID, ConnDeviceInfo devInfo, FSItem[] itemsList) {
        for (FSItem f : itemsList) {
            thumbs.add(f.getPath());
        }
        browse(devUUID, () -> {
            for (FSItem f : itemsList) {
                if (thumbs.remove(f.getPath())) {
                    real.onCreateThumbnail(id, f.getPath(), new FileFormat(0, 0));
                }
            }
        });
    }

    @Implementation
    protected void RemoveFromThumbnailQueue(String devUUID, FSItem[] itemsList) {
        for (FSItem f : itemsList) {
            thumbs.remove(f.getPath());
        }
    }

    @Implementation
    protected void NotifyThumbnailCreated(String devUUID, String thumb, String path, boolean isSquare, int errCode, FileFormat format) {
        answer(b -> real.onThumbnailGot(b, path, thumb, errCode));
    }

    @Implementation
    protected void DownloadFiles(String uuid, DownloadTask dTask, ConnDeviceInfo devInfo, FileFormat format, boolean saveRemoteLog) {
        Job j = new Job();
        j.from = uuid;
        j.dl = dTask;
        downloads.put(dTask.getTaskId(), j);
        String[] paths = new String[dTask.getFiles().length];
        for (int k = 0; k < paths.length; k++) {
            paths[k] = dTask.getFiles()[k].getPath();
        }
        browse(uuid, () -> real.onDownloadFiles(id, me(), dTask.getTaskId(), dTask.getSaveTo(), paths));
    }

    @Implementation
    protected void FinishBrowse(String devUUID) {
        run(() -> {
            if (devUUID.equals(browser)) {
                browser = null;
                real.onSmbFinishedBrowsingMe(id, OK);
            }
        });
    }

    @Implementation
    protected void StopBrowsingMe(String uuid) {
        run(() -> {
            String b = browser;
            if (b != null && uuid.equals(id)) {
                browser = null;
                real.onSmbFinishedBrowsingMe(id, CANCELED);
                real.onFinishedBrowsingSmb(b, DTError.DTERR_CANCELED_BY_REMOTE.getValue());
            }
        });
    }

    private void browse(String uuid, Runnable ask) {
        run(() -> {
            if (session(uuid)) {
                ask.run();
            }
        });
    }

    /** Opens the browse session once: the browsed side authorizes it. */
    private boolean session(String uuid) {
        if (uuid.equals(browser)) {
            return true;
        }
        ConnDeviceInfo me = me();
        if (real.IsAuthorizeWarningNeeded(id, AuthType.BROWSE.getValue())) {
            real.OnAuthorizeWarning(uuid, me);
        }
        if (real.AuthorizeRequest(id, me, AuthType.BROWSE.getValue(), false) != AuthState.AUTHORIZED.getValue()) {
            real.onFinishedBrowsingSmb(uuid, DTError.DTERR_AUTH_REJECT.getValue());
            return false;
        }
        browser = uuid;
        real.onStartedBrowsingSmb(uuid, me);
        real.onSmbStartedBrowsingMe(id, me);
        return true;
    }

    /** An answer of the browsed side reaches the browsing side while the session is open. */
    private boolean answer(Consumer<String> deliver) {
        String b = browser;
        if (b == null) {
            return false;
        }
        run(() -> deliver.accept(b));
        return true;
    }

    // ---- backup tasks, kept in memory ----

    @Implementation
    protected void CommitBackupTask(BackupTaskInfo backupTask) {
        run(() -> {
            if (real.onCommitBackupTask(backupTask) == OK) {
                backups.put(key(backupTask), backupTask);
                real.onBackupTaskAdded(backupTask);
            }
        });
    }

    @Implementation
    protected BackupTaskInfo[] GetBackupTasks() {
        synchronized (backups) {
            return backups.values().toArray(new BackupTaskInfo[0]);
        }
    }

    @Implementation
    protected BackupTaskInfo GetBackupTaskById(BackupTaskBaseInfo baseInfo) {
        return backups.get(key(baseInfo));
    }

    @Implementation
    protected void RemoveBackupTasks(BackupTaskBaseInfo[] baseInfo) {
        for (BackupTaskBaseInfo b : baseInfo) {
            if (backups.remove(key(b)) != null) {
                run(() -> {
                    real.onRemoveBackupTask(b);
                    real.onBackupTaskRemoved(b);
                });
            }
        }
    }

    @Implementation
    protected void StartBackupTask(BackupTaskBaseInfo baseInfo) {
        BackupTaskBaseInfo b = new BackupTaskBaseInfo(baseInfo.getDestinationDeviceId(), baseInfo.getSourceDeviceId(), baseInfo.getTaskId());
        Job j = new Job();
        backupRuns.put(key(b), j);
        run(() -> {
            try {
                backup(b, j);
            } finally {
                backupRuns.remove(key(b), j);
            }
        });
    }

    @Implementation
    protected void CancelBackupTask(BackupTaskBaseInfo baseInfo) {
        Job j = backupRuns.get(key(baseInfo));
        if (j != null) {
            j.cancel = true;
        }
    }

    /** Sends the files of the task's sources to its destination folder on this device. */
    private void backup(BackupTaskBaseInfo b, Job j) {
        BackupTaskInfo t = backups.get(key(b));
        if (t == null) {
            real.onBackupTaskFinished(b, DTError.DTERR_BACKUP_TASK_NOT_EXISTS.getValue());
            return;
        }
        real.onBackupTaskStarted(b);
        String[] categories = new String[t.getSources().length];
        for (int k = 0; k < categories.length; k++) {
            categories[k] = t.getSources()[k].getPath();
        }
        FTBackupList list = real.GetFileList(categories);
        FSItem[] fs = list == null || list.getBackupItems() == null ? new FSItem[0] : list.getBackupItems();
        String dst = t.getDestination() == null ? "" : t.getDestination().getPath();
        SaveTo to = new SaveTo(dst, dst, "", "", 0);
        begin(j, fs);
        int failed = 0;
        for (int k = 0; k < fs.length && !j.cancel; k++) {
            FSItem f = fs[k];
            int no = k;
            FullPathInfo fp = prep(f, id, to, b.getTaskId().hashCode(), !t.getIsOverrideOnSync());
            if (copy(j, f, fp, () -> {
                int p = pct(j.done, j.total);
                if (p != j.last) {
                    j.last = p;
                    real.onSendingBackupProgress(b, progress(j, fs.length, no, f));
                }
            }) != OK) {
                failed++;
            }
        }
        int err = j.cancel ? CANCELED : failed > 0 ? DTError.DTERR_FAILED.getValue() : OK;
        long now = System.currentTimeMillis();
        t.setLastStatus((err == OK ? BackupTaskChangingEvent.ebcSuccessFinish : j.cancel ? BackupTaskChangingEvent.ebcCanceled : BackupTaskChangingEvent.ebcFailedBackupProcess).getValue());
        t.setLastError(err);
        t.setLastTryBackupTime(now);
        if (err == OK) {
            t.setLastSuccessfulBackupTime(now);
        }
        real.onBackupTaskFinished(b, err);
        real.onBackupTaskLastStatusUpdated(b, t.getLastStatus().getValue(), err);
        real.onBackupTaskLastBackupTimeUpdated(b, t.getLastSucessfulBackupTime());
    }

    private static String key(BackupTaskBaseInfo b) {
        return b.getDestinationDeviceId() + "/" + b.getSourceDeviceId() + "/" + b.getTaskId();
    }

    // ---- this device and the callback thread ----

    private ConnDeviceInfo me() {
        ConnDeviceInfo c = new ConnDeviceInfo();
        c.setName(real.GetDeviceName());
        c.setIp("127.0.0.1");
        c.setPort(port);
        c.setDeviceTypeInt(type);
        return c;
    }

    /** Delivers on the handler's callback thread, a moment after the calling native has returned. */
    private void run(Runnable r) {
        exec.execute(later(r));
    }

    private static Runnable later(Runnable r) {
        long at = System.currentTimeMillis() + 50;
        return () -> {
            try {
                Thread.sleep(Math.max(0, at - System.currentTimeMillis()));
            } catch (InterruptedException ignored) {
            }
            r.run();
        };
    }
}
