/*
 * Models an outgoing authorization request to a remote device while it is still running, so the
 * user can abort it. The constructor derives the device id from the task identifier and starts the
 * event as ONGOING with the current time. Cancelling goes through the shared connection library
 * handler, using the same task identifier that was stored at construction.
 */
package com.zalrodor.catchapp.models.events;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.TaskIdent;

import java.util.Random;

public class EventAuthorizeMe extends Event {

    private TaskIdent taskIdent;

    //constructor if event is ongoing (has not finished yet)
    public EventAuthorizeMe(TaskIdent taskIdent, ConnDeviceInfo connInfo){
        // The event id is a fresh random int, so it may be negative. The error slot holds
        // LastFakeDTError, which Event.getError also returns for any ONGOING event.
        super(
                new Random().nextInt(),
                EventType.AUTHORIZE_ME,
                EventState.ONGOING,
                taskIdent.getDeviceId(),
                connInfo,                                                       //connection info
                System.currentTimeMillis(),
                DTError.LastFakeDTError                               //error
        );
        this.taskIdent = taskIdent;
    }

    public void cancelAuthorization(){
        // Cancels by the stored task identifier, which must be the one the connection library used
        // when it started the task.
        CatchApplication.getConnectionLibHandler().CancelTask(this.taskIdent);
    }
}
