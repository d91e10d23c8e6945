package com.zalrodor.catchapp.tools;

/**
 * Whether the connection library has been inited in this process.
 */
public class ConnectionLibStatus {
    private static final ConnectionLibStatus instance = new ConnectionLibStatus();
    private volatile boolean inited;

    public static ConnectionLibStatus getInstance() {
        return instance;
    }

    public boolean isInited() {
        return inited;
    }

    public void setInited(boolean inited) {
        this.inited = inited;
    }
}
