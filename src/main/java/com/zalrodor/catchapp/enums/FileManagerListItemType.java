/*
 * Kinds of rows in a file manager list (files, folders, navigation links and a footer), each with
 * a fixed integer id that getById resolves back to a constant.
 */
package com.zalrodor.catchapp.enums;

import java.util.HashMap;
import java.util.Map;

public enum FileManagerListItemType {
    FILE(0),
    FOLDER(1),
    LINK_UP(2),
    LINK_PRIMARY_STORAGE(3),
    LINK_CAUGHT_FILES(4),
    /**
     * Deprecated constants stay in the lookup, so stored ids 5, 6 and 8 still resolve to them.
     */
    @Deprecated LINK_DCIM(5),
    @Deprecated LINK_DOWNLOADS(6),
    LINK_FILETYPE(7),
    @Deprecated LINK_FSROOT(8),
    LINK_REMOVABLE_STORAGE(9),
    LINK_ROOT_FOLDER(10),
    ADD_MORE_FOLDERS(11),
    LINK_SANDBOX(12),
    FOOTER_INFO(13),
    LastFakeType(9999);

    private final int id;
    FileManagerListItemType(int id) { this.id = id; }
    public int getValue() { return id; }

    private static final Map<Integer, FileManagerListItemType> byId = new HashMap<Integer, FileManagerListItemType>();
    static {
        for (FileManagerListItemType t : FileManagerListItemType.values()) {
            if (byId.put(t.getValue(), t) != null) {
                throw new IllegalArgumentException("duplicate id: " + t.getValue());
            }
        }
    }

    /**
     * Ids without a constant resolve to LastFakeType (9999) instead of null.
     */
    public static FileManagerListItemType getById(int id) {
        FileManagerListItemType t = byId.get(id);
        if (t == null) return LastFakeType;
        return t;
    }
}
