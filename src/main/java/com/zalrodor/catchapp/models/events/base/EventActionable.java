package com.zalrodor.catchapp.models.events.base;

import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.EventActionItem;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

import java.util.ArrayList;
import java.util.List;

//has list of EventActionItem
public class EventActionable extends EventExpandable {

    /**
     * Starts as an empty list, so getActionItems returns a non-empty-safe list until
     * setActionItems replaces it.
     */
    private List<EventActionItem> actionItems = new ArrayList<>();
    private TaskProgressInfo progressInfo;

    /**
     * Adds no checks of its own and passes every argument straight up to EventExpandable.
     */
    public EventActionable(int eventId, EventType type, EventState state, String deviceId, ConnDeviceInfo connInfo, long date, DTError error) {
        super(eventId, type, state, deviceId, connInfo, date, error);
    }

    public List<EventActionItem> getActionItems() {
        // Returns the live list, so callers add or remove items in place.
        return actionItems;
    }

    public void setActionItems(List<EventActionItem> actionItems) {
        // Replaces the reference rather than copying the items, so later changes to the caller's
        // list show up here.
        this.actionItems = actionItems;
    }

    public TaskProgressInfo getProgressInfo() {
        // Null until setProgressInfo is first called.
        return progressInfo;
    }

    public void setProgressInfo(TaskProgressInfo progressInfo) {
        this.progressInfo = progressInfo;
    }

}
