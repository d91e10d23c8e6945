/*
 * Represents a browsing session between this device and another one. The direction flag passed to
 * the constructor chooses the event type. cancel uses that type to decide which connection library
 * call ends the session. The class also records the ids of transfer tasks started inside the
 * session, in a mutable list.
 */
package com.zalrodor.catchapp.models.events;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.base.EventActionable;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import java.util.ArrayList;
import java.util.List;

public class EventBrowse extends EventActionable {

    //IDs of transfer tasks
    private List<Integer> transferTasks = new ArrayList<>();

    public EventBrowse(int eventId, boolean browsingThem,  EventState state, String deviceId, ConnDeviceInfo connInfo, long date, DTError error) {
        super(
                eventId,
                browsingThem ? EventType.BROWSING_THEM : EventType.BROWSING_ME,
                state,
                deviceId,
                connInfo,
                date,
                error
        );
    }


    //stops browsing, depending on the browse direction
    public void cancel() {
        // BROWSING_THEM ends our own browse of the other device. BROWSING_ME stops the other
        // device from browsing us. Any other type does nothing.
        if (this.getType() == EventType.BROWSING_THEM) {
            CatchApplication.getConnectionLibHandler().FinishBrowse(this.getDeviceId());
        } else if (this.getType() == EventType.BROWSING_ME) {
            CatchApplication.getConnectionLibHandler().StopBrowsingMe(this.getDeviceId());
        }
    }

    public void addTransferTask(int taskId){
        // Duplicate ids are not checked, so one id can be added twice.
        transferTasks.add(taskId);
    }

    public void removeTransferTask(int taskId){
        // The cast to Integer calls List.remove(Object), which removes the first matching value.
        // Without it the int would be taken as an index, so removing task 3 would drop the fourth
        // element instead.
        transferTasks.remove((Integer) taskId);
    }

    public List<Integer> getTransferTasks(){
        // Returns the live list, so changes made by callers change this event's state.
        return this.transferTasks;
    }

}
