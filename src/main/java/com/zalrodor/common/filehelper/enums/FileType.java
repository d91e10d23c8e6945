package com.zalrodor.common.filehelper.enums;

/**
 * The values are stored in the statistics table and match connectionlib's EFileType.
 */
public enum FileType {
    IMAGE(0),
    VIDEO(1),
    MUSIC(2),
    TEXT(3),
    OTHER(1000);

    private final int value;

    FileType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
