package com.zalrodor.catchapp.models.events;

import android.net.Uri;

import com.zalrodor.catchapp.enums.events.EventActionType;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DTWarning;

//item of action log in progress
public class EventActionItem {
    //id of the event to which it belongs
    private int eventId;
    //action type
    private EventActionType type;
    //Uri path
    private Uri uri;
    //relative path
    private String relativePath;
    //if error occurs during action, then what error
    private DTError error;
    //if warning occurs during action, then what warning
    private DTWarning warning;



    /**
     * Every field is set only here and the class has no setters, so an item never changes after it
     * is created.
     */
    public EventActionItem(int eventId, EventActionType type, Uri uri, String relativePath, DTError error, DTWarning warning) {
        this.eventId = eventId;
        this.type = type;
        this.uri = uri;
        this.relativePath = relativePath;
        this.error = error;
        this.warning = warning;
    }

    public int getEventId(){
        return this.eventId;
    }

    public EventActionType getType(){
        return this.type;
    }

    public Uri getUri(){
        return this.uri;
    }

    /**
     * The relative path is kept next to the Uri, so an item carries both forms of the location as
     * given.
     */
    public String getRelativePath() {
        return relativePath;
    }

    public DTError getError() {
        return error;
    }

    public DTWarning getWarning() {
        return warning;
    }
}
