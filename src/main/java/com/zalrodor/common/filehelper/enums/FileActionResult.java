package com.zalrodor.common.filehelper.enums;

/**
 * USER_RESPONSE_REQUIRED: Android asked the user to allow the action; the answer arrives later
 * through FileActionHelper.
 */
public enum FileActionResult {
    SUCCESS,
    FAIL,
    USER_RESPONSE_REQUIRED
}
