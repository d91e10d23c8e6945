/*
 * Maps each weekday to a single-bit integer flag, so a set of days fits in one int and can be
 * expanded back into a list of days.
 */
package com.zalrodor.catchapp.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum BackupDaysBitMask {
    None(0),
    Monday(1),
    Tuesday(2),
    Wednesday(4),
    Thursday(8),
    Friday(16),
    Saturday(32),
    Sunday(64);
    private final int id;
    BackupDaysBitMask(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, BackupDaysBitMask> byId = new HashMap<Integer, BackupDaysBitMask>();
    static {
        for (BackupDaysBitMask t : BackupDaysBitMask.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Only 0 and single-day values have an entry, so a combined mask such as 3 returns None here;
     * use fromBitMask for those.
     */
    public static BackupDaysBitMask getById(int id) {
        BackupDaysBitMask t = byId.get(id);
        if (t == null) return None;
        return t;
    }
    /**
     * Tests every constant's bit against the mask in declaration order, so 5 yields [Monday,
     * Wednesday]; None (0) never matches because 0 & anything is 0, and a mask of 0 gives an empty
     * list.
     */
    public static List<BackupDaysBitMask> fromBitMask(int bitMask) {
        List<BackupDaysBitMask> values = new ArrayList<BackupDaysBitMask>();

        for (BackupDaysBitMask t : BackupDaysBitMask.values()) {
            int value = t.getValue();
            if ((value & bitMask) != 0) {
                values.add(t);
            }
        }

        return values;
    }
}
