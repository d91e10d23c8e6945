/*
 * The kind of action a FileActionInfo holds: delete or rename.
 */
package com.zalrodor.common.filehelper.enums;

public enum FileActionType {
    DELETE,
    RENAME
}
