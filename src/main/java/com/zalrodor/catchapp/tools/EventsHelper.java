/*
 * Keeps the app's list of transfer, browse, backup and authorization events in sync with callbacks
 * from the connection library, and reports every change to registered IEventLifecycle listeners.
 * Finished events are loaded from SQLiteController at construction and on refreshFinishedEvents;
 * ongoing ones exist only in the in-memory list until updateEvent sees them FINISHED and stores
 * them. Each callback either creates an ongoing event and passes it to addEvent, or finds the
 * matching ongoing event through one of the private lookups, changes its state, progress or action
 * items, and calls updateEvent. Transfers that belong to a remote browse session are recorded as
 * action items on that EventBrowse rather than as separate EventTransfer entries, so most transfer
 * callbacks try the browse lookup before the transfer lookup. Nearly all callback bodies run
 * inside a Runnable handed to UtilsCommon.runOnMainThreadDelayed with 1L; the two authorization
 * callbacks use runOnMainThread instead.
 */
package com.zalrodor.catchapp.tools;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.EventsActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.events.EventActionType;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.interfaces.IEventLifecycle;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.events.EventActionItem;
import com.zalrodor.catchapp.models.events.EventAuthorizeThem;
import com.zalrodor.catchapp.models.events.EventBackupCreate;
import com.zalrodor.catchapp.models.events.EventBackupExecute;
import com.zalrodor.catchapp.models.events.EventBrowse;
import com.zalrodor.catchapp.models.events.EventTransfer;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.events.base.EventActionable;
import com.zalrodor.common.filehelper.models.DeleteFileInfo;
import com.zalrodor.common.filehelper.models.items.base.BaseItem;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.AuthType;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DTWarning;
import com.zalrodor.connectionlib.interfaces.IAuthorizationListener;
import com.zalrodor.connectionlib.interfaces.IBackupActions;
import com.zalrodor.connectionlib.interfaces.IBrowseActions;
import com.zalrodor.connectionlib.interfaces.IBrowseRequestHandler;
import com.zalrodor.connectionlib.interfaces.IFileStreamResponseHandler;
import com.zalrodor.connectionlib.interfaces.global.IFileTransfer;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.zalrodor.connectionlib.models.BackupTaskInfo;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.SaveTo;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * Callbacks are matched to events by device ID, TaskIdent, auth type or BackupTaskBaseInfo
 * equality; within this class the random int IDs given to new events are used only as the owner ID
 * stored in each EventActionItem.
 */
public class EventsHelper implements IFileTransfer, IBrowseRequestHandler, IBrowseActions, IBackupActions, IAuthorizationListener, IFileStreamResponseHandler {

    /**
     * Order matters: a listener receives an event's position in this list as its index. It is a
     * plain LinkedList with no locking, unlike listeners.
     */
    private final List<Event> events = new LinkedList<>();
    /**
     * The synchronized wrapper locks single add and remove calls, but its iterator is not
     * synchronized, so every loop over listeners below holds the list's own monitor explicitly.
     */
    private final List<IEventLifecycle> listeners = Collections.synchronizedList(new LinkedList<>());
    /**
     * Snackbar last shown for an authorization request; replaced when a new request arrives, and
     * dismissed and set to null when a matching request is removed.
     */
    Snackbar authSnackbar;

    /**
     * Stored events are loaded into the list before this instance registers with the callback and
     * authorization handlers, so the history is already present by the time a handler can call
     * back.
     */
    public EventsHelper() {
        SQLiteController.getInstance().FillAllEvents(events);
        CatchApplication.getCallbackHandler().addFileTransferHandler(this);
        CatchApplication.getAuthorizationHandler().addAuthorizationListener(this);
        CatchApplication.getCallbackHandler().addBrowseRequestHandler(this);
        CatchApplication.getCallbackHandler().addFileStreamResponseHandler(this);
    }

    /**
     * Ongoing events are set aside first because this class writes an event to the database only
     * once it is FINISHED, so reloading alone would lose them. They are appended after whatever
     * FillAllEvents loads, e.g. [stored A, ongoing B, stored C] becomes [reloaded stored
     * events..., B]. No listener is told, so any index a listener holds may be stale afterwards.
     */
    public void refreshFinishedEvents() {
        List<Event> ongoingEvents = new ArrayList<>();
        for (Event event : events) {
            if (event.getState() == EventState.ONGOING) {
                ongoingEvents.add(event);
            }
        }
        events.clear();
        SQLiteController.getInstance().FillAllEvents(events);
        events.addAll(ongoingEvents);
    }

    /**
     * With null, the live list is returned, so the caller sees later additions and removals; with
     * a device, a new list is built holding only events whose ConnDeviceInfo equals the device's,
     * in list order.
     */
    public List<Event> getEvents(NetworkDevice networkDevice) {
        if(networkDevice == null) {
            return events;
        }
        List<Event> filteredEvents = new ArrayList<>();
        for (Event event : events) {
            if(event.getConnInfo().equals(networkDevice.getConnDeviceInfo())) {
                filteredEvents.add(event);
            }
        }
        return filteredEvents;
    }

    /**
     * Returns a new snapshot of the ONGOING events in list order; later changes to events do not
     * show up in it.
     */
    public List<Event> getOngoingEvents() {
        List<Event> ongoingEvents = new ArrayList<>();
        for (Event event : events) {
            if (event.getState() == EventState.ONGOING) {
                ongoingEvents.add(event);
            }
        }
        return ongoingEvents;
    }

    /**
     * Matches only ONGOING authorization events with the same device ID and auth type; the first
     * in list order wins, and null means no pending request matches.
     */
    private EventAuthorizeThem getEventAuthorizeThem(String deviceId, AuthType authType) {
        for (Event event : events) {
            if (event instanceof EventAuthorizeThem && event.getDeviceId().equals(deviceId) && event.getState() == EventState.ONGOING) {
                EventAuthorizeThem eventAuthorizeThem = (EventAuthorizeThem) event;
                if(eventAuthorizeThem.getAuthType().equals(authType)) {
                    return eventAuthorizeThem;
                }
            }
        }
        return null;
    }

    /**
     * No state check here, so an already finished transfer with an equal TaskIdent still matches;
     * the first match in list order is returned, or null.
     */
    private EventTransfer getEventTransfer(TaskIdent taskIdent) {
        for (Event event : events) {
            if (event instanceof EventTransfer) {
                EventTransfer eventTransfer = (EventTransfer) event;
                if (eventTransfer.getTaskIdent().equals(taskIdent)) {
                    return eventTransfer;
                }
            }
        }
        return null;
    }

    /**
     * If a device has two ongoing browse events, the one added earlier gets every action and is
     * the one finished by onSmbFinishedBrowsingMe.
     */
    private EventBrowse getEventBrowse(String devId) {
        for (Event event : events) {
            if (event.getDeviceId().equals(devId) && event.getState() == EventState.ONGOING && event instanceof EventBrowse) {
                return (EventBrowse) event;
            }
        }
        return null;
    }

    /**
     * A transfer task belongs to a browse session when its ID was registered on that session by
     * onDownloadFiles or onSmbStartedGettingStream, the device matches and the session is still
     * ONGOING. A non-null result means the transfer callbacks record into the browse event instead
     * of an EventTransfer.
     */
    private EventBrowse getEventBrowseForTransferTask(TaskIdent taskIdent) {
        for (Event event : events) {
            if (event instanceof EventBrowse && event.getDeviceId().equals(taskIdent.getDeviceId()) && event.getState() == EventState.ONGOING) {
                EventBrowse eventBrowse = (EventBrowse) event;
                for (int transferTask : eventBrowse.getTransferTasks()) {
                    if (transferTask == taskIdent.getTaskId()) {
                        return eventBrowse;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Used both by onCommitBackupTask and onSmbFinishedBackupTaskCreation; because only ONGOING
     * events match, anything arriving after the creation was finished finds nothing.
     */
    private EventBackupCreate getEventBackupCreate(String deviceId) {
        for (Event event : events) {
            if (event instanceof EventBackupCreate && event.getDeviceId().equals(deviceId) && event.getState() == EventState.ONGOING) {
                return (EventBackupCreate) event;
            }
        }
        return null;
    }

    /**
     * Device ID narrows the search, then equality of the whole BackupTaskBaseInfo tells apart two
     * ongoing backups to the same destination device; null when no ongoing match exists.
     */
    public EventBackupExecute getEventBackupExecute(BackupTaskBaseInfo backupInfo) {
        for (Event event : events) {
            if (event instanceof EventBackupExecute && event.getDeviceId().equals(backupInfo.getDestinationDeviceId()) && event.getState() == EventState.ONGOING) {
                EventBackupExecute eventBackupExecute = (EventBackupExecute) event;
                if(eventBackupExecute.getBackupTaskBaseInfo().equals(backupInfo)){
                    return eventBackupExecute;
                }
            }
        }
        return null;
    }

    public void addListener(IEventLifecycle listener) {
        listeners.add(listener);
    }

    public void removeListener(IEventLifecycle listener) {
        listeners.remove(listener);
    }

    /**
     * The event is appended, so size() - 1 is its new position. Listeners are called while the
     * listeners lock is held; another thread calling addListener or removeListener waits until the
     * loop ends.
     */
    public void addEvent(Event event) {
        events.add(event);
        synchronized (listeners) {
            for (IEventLifecycle listener : listeners) {
                listener.onEventAdded(event, events.size() - 1);
            }
        }
    }

    public void removeEvent(Event event) {
        // The index is taken before removal so listeners get the position the event occupied; -1
        // means it is not in the list and nothing is reported.
        int index = events.indexOf(event);
        if(index == -1) {
            return;
        }
        if(events.remove(event)) {
            synchronized (listeners) {
                for (IEventLifecycle listener : listeners) {
                    listener.onEventGone(event, index);
                }
            }
        }
    }

    public void updateEvent(Event event) {
        // Only FINISHED events are persisted; progress and action-item updates on ongoing events
        // just notify listeners. Every call made on an event already FINISHED calls AddEvent
        // again.
        if(event.getState() == EventState.FINISHED) {
            SQLiteController.getInstance().AddEvent(event);
        }
        synchronized (listeners) {
            for (IEventLifecycle listener : listeners) {
                // indexOf yields -1 when the event is not in the list, for instance when it was
                // removed before this runnable ran; listeners receive that value unchanged.
                listener.onEventUpdated(event, events.indexOf(event));
            }
        }
    }

    // region IFileTransfer
    @Override
    public void onFileSendingStarted(TaskIdent taskIdent, String originURI) {

    }

    @Override
    public void onFileSendingUpdateProgress(TaskIdent taskIdent, String originURI, int progressPercent) {

    }

    /**
     * A file sent from here during a browse session is recorded as GRAB on that session; otherwise
     * it is THROW on the matching transfer event. With neither, the result is dropped.
     */
    @Override
    public void onFileSendingFinished(TaskIdent taskIdent, int error, int warning, FSItem origin, FSItem target) {
        // Like almost every callback below, the work runs in a Runnable handed to
        // runOnMainThreadDelayed with 1L, so the lookups happen when the runnable runs rather than
        // when the callback arrives.
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventActionType type = EventActionType.GRAB;
                EventActionable eventActionable = getEventBrowseForTransferTask(taskIdent);
                if(eventActionable == null) {
                    eventActionable = getEventTransfer(taskIdent);
                    type = EventActionType.THROW;
                }
                if(eventActionable != null) {
                    // The action item's URI comes from the origin FSItem's path and its name from
                    // the origin's name; error and warning ints are mapped to their enums by ID.
                    EventActionItem item = new EventActionItem(eventActionable.getEventId(), type, Uri.parse(origin.getPath()), origin.getName(), DTError.getById(error), DTWarning.getById(warning));
                    eventActionable.getActionItems().add(item);
                    updateEvent(eventActionable);
                }
            }
        }, 1L);
    }

    /**
     * A THROW transfer event is created only when no browse session owns the task, so files
     * fetched by a browsing device never get their own transfer entry. The new event starts with
     * DTError.LastFakeDTError, as every new ongoing event here does, and receives its real error
     * when it finishes.
     */
    @Override
    public void onSendingTaskStarted(TaskIdent taskIdent, ConnDeviceInfo connDeviceInfo, int filesQtty) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if(getEventBrowseForTransferTask(taskIdent) == null) {
                    Event event = new EventTransfer(new Random().nextInt(), EventType.THROW, EventState.ONGOING, taskIdent, connDeviceInfo, System.currentTimeMillis(), DTError.LastFakeDTError);
                    addEvent(event);
                }
            }
        }, 1L);
    }

    /**
     * The owner's progress info is replaced on each report, browse session first and transfer
     * event second; with no owner the report is dropped.
     */
    @Override
    public void onSendingTaskProgress(TaskIdent taskIdent, TaskProgressInfo progressInfo) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventActionable eventActionable = getEventBrowseForTransferTask(taskIdent);
                if(eventActionable == null) {
                    eventActionable = getEventTransfer(taskIdent);
                }
                if(eventActionable != null) {
                    eventActionable.setProgressInfo(progressInfo);
                    updateEvent(eventActionable);
                }
            }
        }, 1L);
    }

    /**
     * In the browse branch the task ID is removed and the progress cleared, but the session stays
     * ONGOING since other actions may follow. In the transfer branch the event is finished, stored
     * by updateEvent, and on DTERR_SUCCESS counted through AppRaterV2.registerEvent.
     */
    @Override
    public void onSendingTaskFinished(TaskIdent taskIdent, int error, boolean couldBeRepeated, boolean couldBeEdited) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBrowse eventBrowse = getEventBrowseForTransferTask(taskIdent);
                if(eventBrowse != null) {
                    eventBrowse.removeTransferTask(taskIdent.getTaskId());
                    eventBrowse.setProgressInfo(null);
                    updateEvent(eventBrowse);
                } else {
                    EventTransfer eventTransfer = getEventTransfer(taskIdent);
                    if(eventTransfer != null) {
                        eventTransfer.setState(EventState.FINISHED);
                        eventTransfer.setError(DTError.getById(error));
                        // The repeat flag is recorded only on the sending side;
                        // onReceivingTaskFinished has no such value.
                        eventTransfer.setRepeat(couldBeRepeated);
                        updateEvent(eventTransfer);

                        if(DTError.getById(error) == DTError.DTERR_SUCCESS) {
                            AppRaterV2.registerEvent();
                        }
                    }
                }
            }
        }, 1L);
    }
    // endregion

    @Override
    public void onFileReceivingStarted(TaskIdent taskIdent, String localURIStr, String orig) {

    }

    @Override
    public void onFileReceivingUpdateProgress(TaskIdent taskIdent, String localURIStr, int progressPercent) {

    }

    /**
     * A file received during a browse session is GIVE on that session, otherwise CATCH on the
     * transfer event; the URI recorded is the local save-to URI, not the remote SMB URL.
     */
    @Override
    public void onFileReceivingFinished(TaskIdent taskIdent, int error, int warning, String saveToURI, String origSmbURL, String fileName) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventActionType type = EventActionType.GIVE;
                EventActionable eventActionable = getEventBrowseForTransferTask(taskIdent);
                if(eventActionable == null) {
                    eventActionable = getEventTransfer(taskIdent);
                    type = EventActionType.CATCH;
                }
                if(eventActionable != null) {
                    EventActionItem item = new EventActionItem(eventActionable.getEventId(), type, Uri.parse(saveToURI), fileName, DTError.getById(error), DTWarning.getById(warning));
                    eventActionable.getActionItems().add(item);
                    updateEvent(eventActionable);
                }
            }
        }, 1L);
    }

    /**
     * Unlike onSendingTaskStarted, this always creates a CATCH event without checking for an
     * owning browse session. Its TaskIdent is built from the sender ID and the sending task's ID,
     * so later receiving callbacks find it when their TaskIdent is equal.
     */
    @Override
    public void onReceivingTaskStarted(String from, ConnDeviceInfo connDeviceInfo, SendingTask sendingTask) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Event event = new EventTransfer(new Random().nextInt(), EventType.CATCH, EventState.ONGOING, new TaskIdent(from, sendingTask.getTaskId()), connDeviceInfo, System.currentTimeMillis(), DTError.LastFakeDTError);
                addEvent(event);
            }
        }, 1L);

    }

    /**
     * Same lookup order as the sending progress callback: browse session first, then transfer
     * event, otherwise dropped.
     */
    @Override
    public void onReceivingTaskProgress(TaskIdent taskIdent, TaskProgressInfo progressInfo) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventActionable eventActionable = getEventBrowseForTransferTask(taskIdent);
                if(eventActionable == null) {
                    eventActionable = getEventTransfer(taskIdent);
                }
                if(eventActionable != null) {
                    eventActionable.setProgressInfo(progressInfo);
                    updateEvent(eventActionable);
                }
            }
        }, 1L);
    }

    /**
     * Mirrors onSendingTaskFinished: browse sessions only lose the task ID and progress, transfer
     * events are finished and stored, and success is counted for AppRaterV2.
     */
    @Override
    public void onReceivingTaskFinished(TaskIdent taskIdent, int error) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBrowse eventBrowse = getEventBrowseForTransferTask(taskIdent);
                if(eventBrowse != null) {
                    eventBrowse.removeTransferTask(taskIdent.getTaskId());
                    eventBrowse.setProgressInfo(null);
                    updateEvent(eventBrowse);
                } else {
                    EventTransfer eventTransfer = getEventTransfer(taskIdent);
                    if(eventTransfer != null) {
                        eventTransfer.setState(EventState.FINISHED);
                        eventTransfer.setError(DTError.getById(error));
                        updateEvent(eventTransfer);

                        if(DTError.getById(error) == DTError.DTERR_SUCCESS) {
                            AppRaterV2.registerEvent();
                        }
                    }
                }
            }
        }, 1L);
    }

    // region IBrowseRequestHandler
    @Override
    public void onSmbStartedBrowsingMe(String devID, ConnDeviceInfo connDeviceInfo) {
        // Every start creates a new ONGOING EventBrowse, even when one for the same device is
        // still ongoing.
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Event event = new EventBrowse(new Random().nextInt(), false, EventState.ONGOING, devID, connDeviceInfo, System.currentTimeMillis(), DTError.LastFakeDTError);
                addEvent(event);
            }
        }, 1L);
    }

    /**
     * Finishes the first ongoing browse event for the device; setting FINISHED before updateEvent
     * is what makes it persisted, and success is counted for AppRaterV2.
     */
    @Override
    public void onSmbFinishedBrowsingMe(String devID, int error) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBrowse event = getEventBrowse(devID);
                if(event != null) {
                    event.setState(EventState.FINISHED);
                    event.setError(DTError.getById(error));
                    updateEvent(event);

                    if(DTError.getById(error) == DTError.DTERR_SUCCESS) {
                        AppRaterV2.registerEvent();
                    }
                }
            }
        }, 1L);
    }
    // endregion

    // region IBrowseActions
    @Override
    public void onFolderCreated(String devId, Uri uriCreated, String name, DTError error) {
        // Each browse-action callback in this region appends one action item to the device's
        // ongoing browse event, with the reported error and DTWARN_SUCCESS as warning; when no
        // ongoing session exists, the action is not recorded.
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBrowse eventBrowse = getEventBrowse(devId);
                if (eventBrowse != null) {
                    EventActionItem item = new EventActionItem(eventBrowse.getEventId(), EventActionType.CREATE_FOLDER, uriCreated, name, error, DTWarning.DTWARN_SUCCESS);
                    eventBrowse.getActionItems().add(item);
                    updateEvent(eventBrowse);
                }
            }
        }, 1L);
    }

    @Override
    public void onFileRemoved(String devId, DeleteFileInfo fileDeleted, DTError error) {
        // A deletion still waiting for confirmation is ignored before anything is scheduled; only
        // the outcome reported after confirmation becomes an action item.
        if(error == DTError.FSERR_CONFIRMATION_NEEDED) {
            return;
        }
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBrowse eventBrowse = getEventBrowse(devId);
                if (eventBrowse != null) {
                    EventActionItem item = new EventActionItem(eventBrowse.getEventId(), EventActionType.DELETE, fileDeleted.getUri(), fileDeleted.getName(), error, DTWarning.DTWARN_SUCCESS);
                    eventBrowse.getActionItems().add(item);
                    updateEvent(eventBrowse);
                }
            }
        }, 1L);
    }

    @Override
    public void onFileRenamed(String devId, Uri newUri, String newName, DTError error) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBrowse eventBrowse = getEventBrowse(devId);
                if (eventBrowse != null) {
                    // The item stores the new URI and new name, so the previous name of the file
                    // is not kept in the history.
                    EventActionItem item = new EventActionItem(eventBrowse.getEventId(), EventActionType.RENAME, newUri, newName, error, DTWarning.DTWARN_SUCCESS);
                    eventBrowse.getActionItems().add(item);
                    updateEvent(eventBrowse);
                }
            }
        }, 1L);
    }

    /**
     * The task ID is added to every EventBrowse from this device, whatever its state;
     * getEventBrowseForTransferTask later considers only the ONGOING ones. No listener is notified
     * here.
     */
    @Override
    public void onDownloadFiles(String devID, ConnDeviceInfo device, int taskID, SaveTo saveTo, String[] fileNames) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                for (Event event : events) {
                    if(event instanceof EventBrowse) {
                        EventBrowse eventBrowse = (EventBrowse) event;
                        if(devID.equals(eventBrowse.getDeviceId())) {
                            eventBrowse.addTransferTask(taskID);
                        }
                    }
                }
            }
        }, 1L);
    }

    @Override
    public void onFileGrabbed(String devId, Uri uriGrabbed, String filePathThem, DTError error) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBrowse eventBrowse = getEventBrowse(devId);
                if (eventBrowse != null) {
                    // The remote-side path is stored as the item's name.
                    EventActionItem item = new EventActionItem(eventBrowse.getEventId(), EventActionType.GRAB, uriGrabbed, filePathThem, error, DTWarning.DTWARN_SUCCESS);
                    eventBrowse.getActionItems().add(item);
                    updateEvent(eventBrowse);
                }
            }
        }, 1L);
    }

    @Override
    public void onFileThrown(String devId, Uri uriSource, Uri uriThrown, String filePathThem, DTError error) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBrowse eventBrowse = getEventBrowse(devId);
                if (eventBrowse != null) {
                    // Stored as GIVE with the thrown URI; uriSource is not recorded.
                    EventActionItem item = new EventActionItem(eventBrowse.getEventId(), EventActionType.GIVE, uriThrown, filePathThem, error, DTWarning.DTWARN_SUCCESS);
                    eventBrowse.getActionItems().add(item);
                    updateEvent(eventBrowse);
                }
            }
        }, 1L);
    }
    // endregion

    // region IBackupActions
    @Override
    public void onSmbStartedBackupTaskCreation(String devID, ConnDeviceInfo connDeviceInfo) {
        // Each creation start adds a new ONGOING EventBackupCreate for the device.
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                Event event = new EventBackupCreate(new Random().nextInt(), EventState.ONGOING, devID, connDeviceInfo, System.currentTimeMillis(), DTError.LastFakeDTError);
                addEvent(event);
            }
        }, 1L);
    }

    /**
     * Sets the final error and FINISHED, so updateEvent stores it; a commit reported after this no
     * longer finds the event.
     */
    @Override
    public void onSmbFinishedBackupTaskCreation(String devID, DTError error) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBackupCreate eventBackupCreate = getEventBackupCreate(devID);
                if(eventBackupCreate != null) {
                    eventBackupCreate.setState(EventState.FINISHED);
                    eventBackupCreate.setError(error);
                    updateEvent(eventBackupCreate);
                }
            }
        }, 1L);
    }

    /**
     * The task's name and info are attached and the error updated while the event stays ONGOING;
     * the commit has to arrive before onSmbFinishedBackupTaskCreation to be attached at all.
     */
    @Override
    public void onCommitBackupTask(BackupTaskInfo backupTaskInfo, DTError dtError) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBackupCreate eventBackupCreate = getEventBackupCreate(backupTaskInfo.getDestinationDeviceId());
                if(eventBackupCreate != null) {
                    eventBackupCreate.setError(dtError);
                    eventBackupCreate.setBackupTaskBaseInfo(backupTaskInfo.getName(), backupTaskInfo);
                    updateEvent(eventBackupCreate);
                }
            }
        }, 1L);
    }

    /**
     * The full BackupTaskInfo supplies the name and ConnDeviceInfo for the event. If it cannot be
     * found, no event is created, progress reports for this backup are dropped, and
     * onBackupTaskFinished repeats the lookup.
     */
    @Override
    public void onBackupTaskStarted(BackupTaskBaseInfo backupTaskBaseInfo) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                BackupTaskInfo backupTaskInfo = CatchApplication.getConnectionLibHandler().GetBackupTaskById(backupTaskBaseInfo);
                if(backupTaskInfo == null) {
                    return;
                }
                Event event = new EventBackupExecute(new Random().nextInt(), EventState.ONGOING, backupTaskBaseInfo.getDestinationDeviceId(), backupTaskInfo.getConnDeviceInfo(), System.currentTimeMillis(), DTError.LastFakeDTError, backupTaskInfo.getName(), backupTaskBaseInfo);
                addEvent(event);
            }
        }, 1L);
    }

    /**
     * Progress is applied only to an ongoing execute event matching the whole BackupTaskBaseInfo.
     */
    @Override
    public void onSendingBackupProgress(BackupTaskBaseInfo backupTaskBaseInfo, TaskProgressInfo progressInfo) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBackupExecute eventBackupExecute = getEventBackupExecute(backupTaskBaseInfo);
                if(eventBackupExecute != null) {
                    eventBackupExecute.setProgressInfo(progressInfo);
                    updateEvent(eventBackupExecute);
                }
            }
        }, 1L);
    }

    /**
     * When no ongoing execute event exists, for example because the start lookup failed, one is
     * created and added first so the history still gets an entry; listeners then see an add
     * followed by an update.
     */
    @Override
    public void onBackupTaskFinished(BackupTaskBaseInfo backupTaskBaseInfo, DTError error) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                EventBackupExecute eventBackupExecute = getEventBackupExecute(backupTaskBaseInfo);
                if(eventBackupExecute == null) {
                    BackupTaskInfo backupTaskInfo = CatchApplication.getConnectionLibHandler().GetBackupTaskById(backupTaskBaseInfo);
                    if(backupTaskInfo == null) {
                        return;
                    }
                    eventBackupExecute = new EventBackupExecute(new Random().nextInt(), EventState.ONGOING, backupTaskBaseInfo.getDestinationDeviceId(), backupTaskInfo.getConnDeviceInfo(), System.currentTimeMillis(), DTError.LastFakeDTError, backupTaskInfo.getName(), backupTaskBaseInfo);
                    addEvent(eventBackupExecute);
                }
                // Progress is cleared and the error set before FINISHED, so the stored event
                // carries its final values.
                eventBackupExecute.setProgressInfo(null);
                eventBackupExecute.setError(error);
                eventBackupExecute.setState(EventState.FINISHED);
                updateEvent(eventBackupExecute);
            }
        }, 1L);
    }
    // endregion

    // region IAuthorizationListener
    @Override
    public void onAuthorizeRequestAdded(String deviceId, ConnDeviceInfo connDeviceInfo, AuthType authType) {
        // The event is built on the calling thread; adding it and showing the snackbar run through
        // runOnMainThread, without the delay used by the other callbacks.
        final EventAuthorizeThem event = new EventAuthorizeThem(deviceId, connDeviceInfo, authType);
        UtilsCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                CatchApplication.getEventsHelper().addEvent(event);
                // The snackbar appears only when checkActivity accepts the current activity and
                // that activity is not EventsActivity.
                if(UtilsCommon.checkActivity(CatchApplication.getCurrentActivity()) && !(CatchApplication.getCurrentActivity() instanceof EventsActivity)) {
                    // The earlier snackbar is dismissed first, so the field never holds more than
                    // the one most recently shown.
                    if(authSnackbar != null) {
                        authSnackbar.dismiss();
                    }
                    // Snackbar.make throws IllegalArgumentException when the given view has no
                    // suitable parent; it is caught so the event stays added and simply no
                    // snackbar is shown, with authSnackbar keeping its previous value.
                    try {
                        // LENGTH_INDEFINITE keeps it visible until dismissed; the action starts
                        // EventsActivity from whichever activity is current at click time.
                        authSnackbar = Snackbar.make(CatchApplication.getCurrentActivity().getContextViewForSnackbar(), CatchApplication.getAppContext().getString(R.string.event_some_important_events), Snackbar.LENGTH_INDEFINITE)
                                .setAction(CatchApplication.getAppContext().getString(R.string.info_tutorial_show_me), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        CatchApplication.getCurrentActivity().startActivity(new Intent(CatchApplication.getCurrentActivity(), EventsActivity.class));
                                    }
                                })
                                .setActionTextColor(ContextCompat.getColor(CatchApplication.getCurrentActivity(), R.color.colorSecondaryDark));
                        authSnackbar.show();
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        });
    }

    @Override
    public void onAuthorizeRequestRemoved(String deviceId, ConnDeviceInfo connDeviceInfo, AuthType authType) {
        UtilsCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The snackbar is dismissed and cleared only when a matching ongoing request was
                // found and removed, even if the snackbar was shown for a different request.
                EventAuthorizeThem event = getEventAuthorizeThem(deviceId, authType);
                if(event != null) {
                    CatchApplication.getEventsHelper().removeEvent(event);
                    if(authSnackbar != null) {
                        authSnackbar.dismiss();
                        authSnackbar = null;
                    }
                }
            }
        });
    }
    // endregion

    // region IFileStreamResponseHandler
    @Override
    public void onSmbStartedGettingStream(TaskIdent taskIdent, String fileURI, ConnDeviceInfo connDeviceInfo) {
        // Registers the stream's task ID on every browse event from the device, whatever its
        // state, so later transfer callbacks for this task resolve to the ongoing session;
        // listeners are not notified.
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                for (Event event : events) {
                    if(event instanceof EventBrowse) {
                        EventBrowse eventBrowse = (EventBrowse) event;
                        if(taskIdent.getDeviceId().equals(eventBrowse.getDeviceId())) {
                            eventBrowse.addTransferTask(taskIdent.getTaskId());
                        }
                    }
                }
            }
        }, 1L);
    }

    @Override
    public void onSmbFinishedGettingStream(TaskIdent taskIdent, String fileURI, int error) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                DTError err = DTError.getById(error);
                // A lost connection or a cancel by the remote side is recorded as success for a
                // stream, so these endings do not show as failed items.
                if(err == DTError.DTERR_CONN_LOST || err == DTError.DTERR_CANCELED_BY_REMOTE) {
                    err = DTError.DTERR_SUCCESS;
                }
                Uri uri = Uri.parse(fileURI);
                // The file's display name comes from FilesObserver; when the URI resolves to no
                // item, nothing is recorded.
                BaseItem item = FilesObserver.getItem(CatchApplication.getAppContext(), uri);
                if(item == null) {
                    return;
                }
                EventBrowse eventBrowse = getEventBrowse(taskIdent.getDeviceId());
                if (eventBrowse != null) {
                    EventActionItem eventActionItem = new EventActionItem(eventBrowse.getEventId(), EventActionType.STREAM_OUT, uri, item.getName(), err, DTWarning.DTWARN_SUCCESS);
                    List<EventActionItem> actionItems = eventBrowse.getActionItems();
                    // skip a repeated stream of the same file as the last item
                    if(actionItems.size() == 0 || !Objects.equals(actionItems.get(actionItems.size() - 1).getUri(), uri)) {
                        eventBrowse.getActionItems().add(eventActionItem);
                        updateEvent(eventBrowse);
                    }
                }
            }
        }, 1L);
    }
    // endregion
}
