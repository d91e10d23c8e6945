/*
 * Pairs a FileActionResult with a Bundle of extra data; a USER_RESPONSE_REQUIRED result means the
 * outcome arrives later.
 */
package com.zalrodor.common.filehelper.models;

import android.os.Bundle;

import com.zalrodor.common.filehelper.enums.FileActionResult;

public class FileActionResultInfo {
    public FileActionResult result;
    public Bundle bundle;

    public FileActionResultInfo(FileActionResult result, Bundle bundle) {
        this.result = result;
        this.bundle = bundle;
    }
}
