package com.zalrodor.common.filehelper.interfaces;

import android.net.Uri;

public interface IFileChangedHandler {
    void onFileRemoved(Uri uri);

    /**
     * After a rename or move.
     */
    void onFileChanged(Uri oldUri, Uri newUri);
}
