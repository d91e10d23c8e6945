/*
 * The kind of task recorded in history, sending or backup, stored as an int id.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum HistoryTaskType {
    SENDING(0),
    BACKUP(1);

    private final int id;
    HistoryTaskType(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, HistoryTaskType> byId = new HashMap<Integer, HistoryTaskType>();
    static {
        for (HistoryTaskType t : HistoryTaskType.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Unknown ids fall back to SENDING, so getById never returns null.
     */
    public static HistoryTaskType getById(int id) {
        HistoryTaskType t = byId.get(id);
        if (t == null) return SENDING;
        return t;
    }
    
}
