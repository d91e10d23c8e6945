/*
 * The category of a user status, with ids spaced by tens (0–30, then 90) and ROOKIE at 9999, plus
 * a lowercase string key for each category.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum UserStatusType {
    PHOTO(0),
    VIDEO(10),
    MUSIC(20),
    TEXT(30),
    OTHER(90),
    ROOKIE(9999);
    private final int id;
    UserStatusType(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, UserStatusType> byId = new HashMap<Integer, UserStatusType>();
    static {
        // Builds the id map once at class load; a repeated id throws and the enum fails to
        // initialize.
        for (UserStatusType t : UserStatusType.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Ids with no constant, such as 5 or 40, resolve to ROOKIE.
     */
    public static UserStatusType getById(int id) {
        UserStatusType t = byId.get(id);
        if (t == null) return ROOKIE;
        return t;
    }

    /**
     * Checks this constant's id against each category in turn, so OTHER (90) gives "other"; ROOKIE
     * matches no branch and gets an empty string.
     */
    public String getResString() {
        if (id == PHOTO.getValue()) {
            return "photo";
        } else if (id == VIDEO.getValue()) {
            return "video";
        } else if (id  == MUSIC.getValue()) {
            return "music";
        } else if (id == TEXT.getValue()) {
            return "text";
        } else if (id == OTHER.getValue()) {
            return "other";
        } else {
            return "";
        }
    }
}
