/*
 * Callback told when an event action item has been added.
 */
package com.zalrodor.catchapp.interfaces;

import com.zalrodor.catchapp.models.events.EventActionItem;

public interface IEventActions {
    void onEventActionAdded(EventActionItem item);
}
