/*
 * Identifies the open tab by an int id from 0 to 4; getById restores a constant from a stored id.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum OpenedTab {
    IMAGES(0),
    VIDEO(1),
    MUSIC(2),
    FILES(3),
    REMOTE(4);
    private final int id;
    OpenedTab(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, OpenedTab> byId = new HashMap<Integer, OpenedTab>();
    static {
        for (OpenedTab t : OpenedTab.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Ids outside 0–4 fall back to IMAGES, the tab with id 0.
     */
    public static OpenedTab getById(int id) {
        OpenedTab t = byId.get(id);
        if (t == null) return IMAGES;
        return t;
    }
}
