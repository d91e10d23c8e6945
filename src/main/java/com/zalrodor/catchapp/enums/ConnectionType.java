/*
 * The direction of a connection, send or receive, kept as an int id and restored with getById.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum ConnectionType {
    SEND(0),
    RECEIVE(1);
    private final int id;
    ConnectionType(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, ConnectionType> byId = new HashMap<Integer, ConnectionType>();
    static {
        for (ConnectionType t : ConnectionType.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Unknown ids, including negative ones, resolve to SEND, so an unexpected stored value reads
     * as the send direction.
     */
    public static ConnectionType getById(int id) {
        ConnectionType t = byId.get(id);
        if (t == null) return SEND;
        return t;
    }
}
