/*
 * A three-level menu setting stored as an integer id, with getById turning a stored id back into a
 * constant.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum BrowseMenuType {
    NONE(0),
    PARTIAL(1),
    FULL(2);
    private final int id;
    BrowseMenuType(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, BrowseMenuType> byId = new HashMap<Integer, BrowseMenuType>();
    static {
        for (BrowseMenuType t : BrowseMenuType.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Any id outside 0–2 falls back to NONE, so this method never returns null.
     */
    public static BrowseMenuType getById(int id) {
        BrowseMenuType t = byId.get(id);
        if (t == null) return NONE;
        return t;
    }
}
