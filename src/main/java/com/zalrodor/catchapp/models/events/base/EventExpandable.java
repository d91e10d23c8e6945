package com.zalrodor.catchapp.models.events.base;

import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

/**
 * An event whose card can be expanded. The flag is kept only in memory and starts collapsed.
 */
public class EventExpandable extends Event {
    private boolean expanded;

    public EventExpandable(int eventId, EventType type, EventState state, String deviceId, ConnDeviceInfo connInfo, long date, DTError error) {
        super(eventId, type, state, deviceId, connInfo, date, error);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
