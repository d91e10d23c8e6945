package com.zalrodor.catchapp.interfaces;

/**
 * Notified when autostart is enabled or stops; stop carries an isManual flag.
 */
public interface IAutostartLifecycleEventsListener {

    /**
     * Called when autostart enabled
     */
    void start();

    /**
     * Called when autostart stopped/disabled
     */
    void stop(boolean isManual);
}
