/*
 * Runs as a started service that turns intent actions into calls on the connection library and the
 * callback handler, and mirrors certain app events in one foreground notification. onStartCommand
 * passes each intent to HandleIntent, which dispatches on the action string. File sending and
 * backup execution first read their details from extras or from the library and check them, then
 * make the long library call on a new thread. The service is registered as an event listener by
 * the base class's onCreate, and it keeps one MightyNotification: it shows the notification on the
 * first event and drops foreground state once no ongoing events remain. The callback handler's
 * isMightyServiceRunning flag is set by INIT_ACTION and cleared in removeHandler.
 */
package com.zalrodor.catchapp.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.interfaces.IEventLifecycle;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.models.events.EventAuthorizeMe;
import com.zalrodor.catchapp.models.events.EventBackupCreate;
import com.zalrodor.catchapp.models.events.EventBackupExecute;
import com.zalrodor.catchapp.models.events.EventBrowse;
import com.zalrodor.catchapp.models.events.EventTransfer;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.notifications.MightyNotification;
import com.zalrodor.catchapp.notifications.base.BaseCatchNotification;
import com.zalrodor.catchapp.services.base.BaseConnectionService;
import com.zalrodor.catchapp.tools.LogHelper;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;

import java.util.List;
import java.util.Random;

public class MightyService extends BaseConnectionService implements IEventLifecycle
{

    // region actions

    public static final String INIT_ACTION = "initAction";

    // transfer
    public static final String SEND_FILES_ACTION = "sendFilesAction";
    public static final String TRANSFER_CANCEL_ACTION = "DScancelAction";
    public static final String TRANSFER_CANCEL_RESEND_ACTION = "DScleanupTaskAction";
    public static final String TRANSFER_RESEND_TASK_ACTION = "DSretryTaskAction";

    public static final String BROWSE_CANCEL_ACTION = "CatchAppBrowseCancelAction";
    public static final String BROWSE_BLOCK_ACTION = "CatchAppBrowseBlockUserAction";

    // backup create
    public static final String BACKUP_CANCEL_INIT_ACTION = "BackupCreationCancelAction";
    public static final String BACKUP_BLOCK_INIT_ACTION = "BackupCreationBlockAction";
    // backup execution
    public static final String BACKUP_START_EXEC_ACTION = "BackupStartExecutingAction";
    public static final String BACKUP_CANCEL_EXEC_ACTION = "BackupCancelExecutingAction";
    // endregion actions

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.v("MightyService", "onStartCommand");
        // The base call only logs and returns START_NOT_STICKY, so its result is ignored and the
        // same value is returned below.
        super.onStartCommand(intent, flags, startId);

        HandleIntent(intent);
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    void HandleIntent(Intent intent)
    {
        // A null intent carries no action, so the only work is to initialise the library again
        // before returning.
        if (intent == null)
        {
            // INIT LIB
            CatchApplication.getCallbackHandler().InitLib();
            return;
        }
        // An intent without an action is dropped without logging.
        if (intent.getAction() == null)
        {
            return;
        }

        Log.v("MightyService", "intent.getAction() -- " + intent.getAction());

        // The library init and listener registration already ran in onCreate, so this action only
        // raises the running flag.
        if (intent.getAction().equals(INIT_ACTION))
        {
            CatchApplication.getCallbackHandler().isMightyServiceRunning = true;
        }
        // TRANSFER
        else if (intent.getAction().equals(SEND_FILES_ACTION))
        {
            HandleSendFilesIntent(intent);
        }
        else if (intent.getAction().equals(TRANSFER_CANCEL_ACTION))
        {
            int taskId = intent.getIntExtra("taskId", -1);
            // A missing "taskId" extra falls back to -1, so only positive ids reach the library.
            // For example, an absent extra gives -1, and 0 is skipped as well.
            if (taskId > 0)
            {
                // devId is not checked and may be null if the extra is absent.
                String devId = intent.getStringExtra("devId");
                CatchApplication.getConnectionLibHandler().CancelTask(new TaskIdent(devId, taskId));
            }
        }
        else if (intent.getAction().equals(TRANSFER_RESEND_TASK_ACTION))
        {
            int taskId = intent.getIntExtra("taskId", -1);
            if (taskId > 0)
            {
                CatchApplication.getConnectionLibHandler().ResendTask(taskId);
            }
        }
        else if (intent.getAction().equals(TRANSFER_CANCEL_RESEND_ACTION))
        {
            int taskId = intent.getIntExtra("taskId", -1);
            if (taskId > 0)
            {
                CatchApplication.getConnectionLibHandler().CancelResend(taskId);
            }
        }
        // BROWSE
        else if (intent.getAction().equals(BROWSE_CANCEL_ACTION))
        {
            String devId = intent.getStringExtra("devId");

            // Browsing is stopped without looking up the device, unlike the block action below.
            CatchApplication.getConnectionLibHandler().StopBrowsingMe(devId);
        }
        else if (intent.getAction().equals(BROWSE_BLOCK_ACTION))
        {
            String devId = intent.getStringExtra("devId");

            // If the device is not stored, nothing happens, and browsing is not stopped either.
            NetworkDevice device = SQLiteController.getInstance().GetDevice(devId);
            if (device != null)
            {
                // The device is marked BLOCKED before its browsing session is stopped.
                device.setBrowseAuthState(AuthState.BLOCKED);
                CatchApplication.getConnectionLibHandler().StopBrowsingMe(devId);
            }
        }
        // BACKUP CREATION
        else if (intent.getAction().equals(BACKUP_CANCEL_INIT_ACTION))
        {
            String sourceDeviceId = intent.getStringExtra("sourceDeviceId");

            CatchApplication.getConnectionLibHandler().StopThisBackupTaskCreator(sourceDeviceId);
        }
        else if (intent.getAction().equals(BACKUP_BLOCK_INIT_ACTION))
        {
            String sourceDeviceId = intent.getStringExtra("sourceDeviceId");

            // Unlike the browse block, the creator is stopped and the cancel result is reported
            // even when the device is unknown.
            NetworkDevice device = SQLiteController.getInstance().GetDevice(sourceDeviceId);
            if (device != null)
            {
                device.setBrowseAuthState(AuthState.BLOCKED);
            }

            CatchApplication.getConnectionLibHandler().StopThisBackupTaskCreator(sourceDeviceId);
            // The finish callback is sent straight away with the cancelled-by-user code, without
            // waiting for the library to confirm the stop.
            CatchApplication.getCallbackHandler().onSmbFinishedBackupTaskCreation(sourceDeviceId,
                    DTError.DTERR_CANCELED_BY_USER.getValue());
        }
        // BACKUP EXECUTION
        else if (intent.getAction().equals(BACKUP_START_EXEC_ACTION))
        {
            // get id to retrieve info in lib
            String destinationDeviceId = intent.getStringExtra("destinationDeviceId");
            String sourceDeviceId = intent.getStringExtra("sourceDeviceId");
            String taskId = intent.getStringExtra("taskId");
            BackupTaskBaseInfo baseInfo = new BackupTaskBaseInfo(destinationDeviceId, sourceDeviceId, taskId);

            // The result is logged before the null check, so lookups for unknown tasks still show
            // up in the log.
            final BackupTaskInfo backupTaskInfo = CatchApplication.getConnectionLibHandler().GetBackupTaskById(baseInfo);
            Log.v("MightyService", "HandleStartExecAction: " + LogHelper.Format(backupTaskInfo));
            if (backupTaskInfo == null)
            {
                return;
            }
            // All three identifiers must be present before the backup is started.
            if (backupTaskInfo.getTaskId() == null
                    || backupTaskInfo.getDestinationDeviceId() == null
                    || backupTaskInfo.getSourceDeviceId() == null)
            {
                return;
            }
            // BackupTaskInfo is passed where a BackupTaskBaseInfo is expected, so InitBackup looks
            // the task up again by the same ids and requires connection info.
            if (!InitBackup(backupTaskInfo))
            {
                return;
            }
            // false is the value BaseConnectionService passes when notifyGuiOnInit() returns
            // false. StartBackupTask then runs on its own thread, so onStartCommand, which runs on
            // the main thread, returns promptly.
            CatchApplication.getCallbackHandler().InitLib(false);
            // run in background
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    CatchApplication.getConnectionLibHandler().StartBackupTask(backupTaskInfo);
                }
            }).start();
        }
        else if (intent.getAction().equals(BACKUP_CANCEL_EXEC_ACTION))
        {
            // get id to retrieve info in lib
            String destinationDeviceId = intent.getStringExtra("destinationDeviceId");
            String sourceDeviceId = intent.getStringExtra("sourceDeviceId");
            String taskId = intent.getStringExtra("taskId");
            BackupTaskBaseInfo baseInfo = new BackupTaskBaseInfo(destinationDeviceId, sourceDeviceId, taskId);

            // Cancellation is requested with only the three ids, and the task is not looked up
            // first.
            CatchApplication.getConnectionLibHandler().CancelBackupTask(baseInfo);

            // Completion is reported right away with the cancelled-by-user code, as for backup
            // creation.
            CatchApplication.getCallbackHandler().onBackupTaskFinished(baseInfo,
                    DTError.DTERR_CANCELED_BY_USER.getValue());
        }
    }

    /**
     * Reads the "sendInfo" bundle, with taskId defaulting to 0 and isInitiator to true, and builds
     * a SendingTask from the TaskToThrow stored in the application. On each failure path, a
     * non-initiator reports DTERR_FAILED for the task through RouteDownloadTaskError, while an
     * initiator just returns.
     */
    private void HandleSendFilesIntent(Intent intent)
    {
        Bundle sendInfo = intent.getBundleExtra("sendInfo");
        // Without the bundle no ids are known, so even a non-initiator returns without reporting
        // an error.
        if (sendInfo == null) return;

        final String _deviceId = sendInfo.getString("devId");
        final ConnDeviceInfo _connDeviceInfo = (ConnDeviceInfo) sendInfo.getParcelable("connInfo");
        final int _taskId = sendInfo.getInt("taskId", 0);
        final boolean _isInitiator = sendInfo.getBoolean("isInitiator", true);

        CatchApplication app = (CatchApplication) getApplication();
        if (app == null)
        {
            if (!_isInitiator)
            {
                CatchApplication.getConnectionLibHandler().RouteDownloadTaskError(new TaskIdent(_deviceId, _taskId), DTError.DTERR_FAILED.getValue());
            }
            return;
        }

        // The task must be registered with the application under this id before the intent
        // arrives, or the send fails here.
        TaskToThrow taskToThrow = app.getTaskToThrowById(_taskId);
        if (taskToThrow == null)
        {
            if (!_isInitiator)
            {
                CatchApplication.getConnectionLibHandler().RouteDownloadTaskError(new TaskIdent(_deviceId, _taskId), DTError.DTERR_FAILED.getValue());
            }
            return;
        }

        List<FSItem> items = taskToThrow.getAllFSItems();
        if (items == null || items.size() == 0)
        {
            // Only the empty-items case also broadcasts "connectionResultAction" with the DTError
            // enum as a serializable "error" extra.
            DTError error = DTError.DTERR_FAILED;

            String action = "connectionResultAction";
            Intent broadcastIntent = new Intent(action);
            broadcastIntent.putExtra("error", error);
            sendBroadcast(broadcastIntent);

            if (!_isInitiator)
            {
                CatchApplication.getConnectionLibHandler().RouteDownloadTaskError(new TaskIdent(_deviceId, _taskId), DTError.DTERR_FAILED.getValue());
            }
            return;
        }

        // Sizes are summed as a long. For example, items of 100, 200 and 300 bytes give a
        // filesSize of 600.
        long size = 0;
        for (FSItem item : items)
        {
            size += item.getSize();
        }

        final SendingTask sendingTask = new SendingTask();
        sendingTask.setTaskId(_taskId);
        sendingTask.setFilesSize(size);
        sendingTask.setSaveTo(taskToThrow.getSaveTo());
        // The zero-length array argument makes toArray allocate an FSItem array of the list's
        // size.
        sendingTask.setFiles(items.toArray(new FSItem[0]));

        // run in background
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The captured final locals let the anonymous Runnable pass the bundle values into
                // SendFiles on the worker thread.
                CatchApplication.getConnectionLibHandler().SendFiles(CatchApplication.getCallbackHandler(), _deviceId, sendingTask, _connDeviceInfo, _isInitiator);
            }
        }).start();
    }

    /**
     * Returns true only when the ids are all present, the library finds the task, and the task has
     * connection info. Any other case returns false and the caller aborts.
     */
    private boolean InitBackup(BackupTaskBaseInfo backupTaskBaseInfo)
    {
        if (backupTaskBaseInfo.getTaskId() == null
                || backupTaskBaseInfo.getDestinationDeviceId() == null
                || backupTaskBaseInfo.getSourceDeviceId() == null)
        {
            return false;
        }

        BackupTaskInfo backupTaskInfo = CatchApplication.getConnectionLibHandler().GetBackupTaskById(backupTaskBaseInfo);
        if (backupTaskInfo == null)
        {
            return false;
        }

        return backupTaskInfo.getConnDeviceInfo() != null;
    }


    // ##################################################
    // ##################################################
    // LISTENER
    // ##################################################
    // ##################################################

    @Override
    public void setHandler()
    {
        // Called from BaseConnectionService.onCreate, so event callbacks start as soon as the
        // service exists.
        CatchApplication.getEventsHelper().addListener(this);
    }

    @Override
    public void removeHandler()
    {
        // Called from BaseConnectionService.onDestroy, which clears the running flag set by
        // INIT_ACTION.
        CatchApplication.getEventsHelper().removeListener(this);
        CatchApplication.getCallbackHandler().isMightyServiceRunning = false;
    }

    @Override
    public void onEventAdded(Event event, int pos)
    {
        // Only the five event types checked in isEventValid affect the notification, and all
        // others are ignored.
        if (!isEventValid(event)) return;

        MightyNotification mightyNotification = getMightyNotification();
        // Emptiness is read before adding, so only the first event calls setNotification and
        // starts foreground. Later events are added without calling it again.
        boolean isShouldBeShown = !mightyNotification.hasEvents();
        mightyNotification.addEvent(event);
        if (isShouldBeShown)
        {
            setNotification(mightyNotification);
        }
    }

    @Override
    public void onEventGone(Event event, int pos)
    {
        if (!isEventValid(event)) return;

        MightyNotification mightyNotification = getMightyNotification();
        // removeNotification leaves foreground and stops the service once no ongoing events
        // remain.
        mightyNotification.removeEvent(event);
        if (!mightyNotification.hasOngoingEvents())
        {
            removeNotification();
        }
    }

    @Override
    public void onEventUpdated(Event event, int pos)
    {
        if (!isEventValid(event)) return;

        MightyNotification mightyNotification = getMightyNotification();
        // An update can end the last ongoing event, so the same removal check as onEventGone
        // applies.
        mightyNotification.updateEvent(event);
        if (!mightyNotification.hasOngoingEvents())
        {
            removeNotification();
        }
    }

    private boolean isEventValid(Event event)
    {
        return event instanceof EventBackupCreate ||
                event instanceof EventBackupExecute ||
                event instanceof EventBrowse ||
                event instanceof EventTransfer ||
                event instanceof EventAuthorizeMe;
    }

    /**
     * Reuses the current notification when it is a MightyNotification, and otherwise builds one
     * with a random id from 0 to Integer.MAX_VALUE - 1. A new instance is not stored until
     * setNotification, so onEventGone on it calls removeNotification, which does nothing while the
     * stored notification is null.
     */
    private MightyNotification getMightyNotification()
    {
        BaseCatchNotification baseNotification = getNotification();

        MightyNotification mn;
        if (baseNotification instanceof MightyNotification)
        {
            mn = (MightyNotification) baseNotification;
        }
        else
        {
            Random random = new Random();
            mn = new MightyNotification(this, random.nextInt(Integer.MAX_VALUE));
        }

        return mn;
    }

}
