/*
 * A setting for multi-selection in local files (on, off, or off only at the root), each with an
 * int id.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum LocalFilesMultiselectBehavior {
    ENABLED(0),
    DISABLED(1),
    DISABLED_FOR_ROOT(2),
    UNKNOWN(9999);

    private final int id;
    LocalFilesMultiselectBehavior(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, LocalFilesMultiselectBehavior> byId = new HashMap<Integer, LocalFilesMultiselectBehavior>();
    static {
        for (LocalFilesMultiselectBehavior t : LocalFilesMultiselectBehavior.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Ids with no constant resolve to UNKNOWN (9999), which differs from ENABLED and both disabled
     * modes, so callers can tell that a stored setting was not recognized.
     */
    public static LocalFilesMultiselectBehavior getById(int id) {
        LocalFilesMultiselectBehavior t = byId.get(id);
        if (t == null) return UNKNOWN;
        return t;
    }
}
