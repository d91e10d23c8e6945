/*
 * Callbacks for an event being added, updated or gone, each with its list position.
 */
package com.zalrodor.catchapp.interfaces;

import com.zalrodor.catchapp.models.events.base.Event;

public interface IEventLifecycle {
    void onEventAdded(Event event, int pos);
    void onEventUpdated(Event event, int pos);
    void onEventGone(Event event, int pos);
}
