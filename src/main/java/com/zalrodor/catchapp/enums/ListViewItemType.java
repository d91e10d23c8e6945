/*
 * The content type of a list view as an int id, with getById for stored ids and isMedia to pick
 * out media kinds.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum ListViewItemType {
    IMAGES(0),
    VIDEOS(1),
    MUSIC_ALBUM(2),
    MUSIC(3),
    FILE(4),
    NOT_SPECIFIED(99);
    private final int id;
    ListViewItemType(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, ListViewItemType> byId = new HashMap<Integer, ListViewItemType>();
    static {
        for (ListViewItemType t : ListViewItemType.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Ids other than 0–4 fall back to NOT_SPECIFIED (99).
     */
    public static ListViewItemType getById(int id) {
        ListViewItemType t = byId.get(id);
        if (t == null) return NOT_SPECIFIED;
        return t;
    }

    /**
     * MUSIC_ALBUM, FILE and NOT_SPECIFIED are left out, so only IMAGES, VIDEOS and MUSIC count as
     * media.
     */
    public boolean isMedia() {
        return (this == IMAGES || this == VIDEOS || this == MUSIC);
    }
}
