/*
 * A per-item outcome with an integer id: not yet handled, succeeded or failed.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum ItemThrowStatus {
    NOT_HANDLED(0),
    SUCCESS(1),
    FAILED(2);
    private final int id;
    ItemThrowStatus(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, ItemThrowStatus> byId = new HashMap<Integer, ItemThrowStatus>();
    static {
        for (ItemThrowStatus s : ItemThrowStatus.values()) {
            if (byId.put(s.getValue(), s) != null) {
                throw new IllegalArgumentException("duplicate id: " + s.getValue());
            }
        }
    }

    /**
     * Unrecognized ids map to NOT_HANDLED, so a bad stored value reads as an unhandled item rather
     * than as a success or a failure.
     */
    public static ItemThrowStatus getById(int id) {
        ItemThrowStatus s = byId.get(id);
        if (s == null) return NOT_HANDLED;
        return s;
    }
}
