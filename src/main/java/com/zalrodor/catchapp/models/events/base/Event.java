/*
 * Holds the data common to all events: id, type, state, device, connection info, creation time and
 * error. Only state and error can change after construction. While the state is ONGOING, getError
 * hides the stored error and returns LastFakeDTError. Equality and hashing use only the id and the
 * type, so two events with the same id and type match even if their other fields differ.
 */
package com.zalrodor.catchapp.models.events.base;

import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import java.util.Objects;

public class Event {

    private final int eventId;
    private final EventType type;
    private EventState state;
    private final ConnDeviceInfo connInfo;
    private final String deviceId;
    /**
     * Time in milliseconds, as passed to the constructor. getDateString formats it for display.
     */
    private final long date;
    private DTError error;



    public Event(int eventId, EventType type, EventState state, String deviceId, ConnDeviceInfo connInfo, long date, DTError error) {
        this.eventId = eventId;
        this.type = type;
        this.state = state;
        this.connInfo = connInfo;
        this.deviceId = deviceId;
        this.date = date;
        this.error = error;
    }

    public int getEventId(){
        return this.eventId;
    }


    public EventType getType(){
        return this.type;
    }

    public EventState getState(){
        return this.state;
    }

    public void setState(EventState state){
        this.state = state;
    }


    public ConnDeviceInfo getConnInfo() {
        return connInfo;
    }

    public long getDate(){
        return this.date;
    }

    public String getDateString(){
        // Formatting is left to the common utility, so the output depends entirely on
        // msToReadableDate.
        return UtilsCommon.Convertor.msToReadableDate(getDate());
    }

    public String getDeviceId(){
        return this.deviceId;
    }


    public DTError getError() {
        // While ONGOING, the error passed in or set is masked. For example, after setError(x) with
        // the state still ONGOING, this returns LastFakeDTError, and it returns x only once
        // setState moves to another state.
        if (getState() == EventState.ONGOING) return DTError.LastFakeDTError;
        else return error;
    }

    public void setError(DTError error){
        this.error = error;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass instead of instanceof, so an EventTransfer and an EventBrowse with the
        // same id and type are never equal.
        if (o == null || getClass() != o.getClass()) return false;
        Event event = (Event) o;
        return eventId == event.eventId &&
                type == event.type;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so events stay consistent as keys in hash sets and
        // maps.
        return Objects.hash(eventId, type);
    }

}
