/*
 * Represents a file transfer task with a device. The caller supplies the exact event type. The
 * device id is taken from the task identifier, which is kept so the task can be cancelled later. A
 * repeat flag, false by default, can be set after construction.
 */
package com.zalrodor.catchapp.models.events;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.base.EventActionable;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.TaskIdent;

public class EventTransfer extends EventActionable {

    private TaskIdent taskIdent;
    private boolean repeat;


    public EventTransfer(int eventId, EventType eventType, EventState state, TaskIdent taskIdent, ConnDeviceInfo connInfo, long date, DTError error) {
        // taskIdent must be non-null, because its device id is read before the field is assigned.
        super(eventId, eventType, state, taskIdent.getDeviceId(), connInfo, date, error);

        this.taskIdent = taskIdent;
    }

    public TaskIdent getTaskIdent() {
        return taskIdent;
    }

    public void cancel() {
        // Cancels by the stored task identifier through the shared connection library handler.
        CatchApplication.getConnectionLibHandler().CancelTask(this.taskIdent);
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }
}
