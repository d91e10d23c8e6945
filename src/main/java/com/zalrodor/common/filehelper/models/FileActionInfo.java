/*
 * Registered with FileActionHelper under a request code and taken back by extract when the consent
 * answer arrives; all fields are public and can be changed.
 */
package com.zalrodor.common.filehelper.models;

import android.net.Uri;
import android.os.Bundle;

import com.zalrodor.common.filehelper.enums.FileActionType;

/**
 * A file action waiting for the user's consent.
 */
public class FileActionInfo {
    public FileActionType type;
    public Uri uri;
    public Bundle bundle;

    public FileActionInfo(FileActionType type, Uri uri, Bundle bundle) {
        this.type = type;
        this.uri = uri;
        this.bundle = bundle;
    }
}
