/*
 * Names the button combinations a notification can show, with no numeric id.
 */
package com.zalrodor.catchapp.enums;

public enum NotificationButtonType {
    CANCEL,
    OK_CANCEL,
    BLOCK_CANCEL,
    OK_NOTNOW,
    NONE
}
