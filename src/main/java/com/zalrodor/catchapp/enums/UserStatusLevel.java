/*
 * A user status level with ids from -1 to 3, where UNDEFINED (-1) stands for no level.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum UserStatusLevel {
    UNDEFINED(-1),
    LVL_0(0),
    LVL_1(1),
    LVL_2(2),
    LVL_3(3);
    private final int id;
    UserStatusLevel(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, UserStatusLevel> byId = new HashMap<Integer, UserStatusLevel>();
    static {
        for (UserStatusLevel s : UserStatusLevel.values()) {
            if (byId.put(s.getValue(), s) != null) {
                throw new IllegalArgumentException("duplicate id: " + s.getValue());
            }
        }
    }

    /**
     * The map is keyed by boxed Integers, so -1 is looked up like any other id; unmatched ids such
     * as 4 return UNDEFINED.
     */
    public static UserStatusLevel getById(int id) {
        UserStatusLevel s = byId.get(id);
        if (s == null) return UNDEFINED;
        return s;
    }
}
