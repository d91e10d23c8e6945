/*
 * A device's trust group as an integer id, with BLACKLISTED at 100, apart from the 0–2 run;
 * getById maps stored ids back.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum DeviceTrustGroup {
    FOUND(0),
    KNOWN(1),
    FAVORITE(2),
    BLACKLISTED(100);
    private final int id;
    DeviceTrustGroup(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, DeviceTrustGroup> byId = new HashMap<Integer, DeviceTrustGroup>();
    static {
        for (DeviceTrustGroup t : DeviceTrustGroup.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Ids with no constant, such as 3 or 99, resolve to FOUND (id 0).
     */
    public static DeviceTrustGroup getById(int id) {
        DeviceTrustGroup t = byId.get(id);
        if (t == null) return FOUND;
        return t;
    }
}
