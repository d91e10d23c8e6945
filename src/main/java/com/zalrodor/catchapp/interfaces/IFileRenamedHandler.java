/*
 * Callbacks for a rename prompt: go ahead with a new name for a URI, or cancel.
 */
package com.zalrodor.catchapp.interfaces;

import android.net.Uri;

public interface IFileRenamedHandler {
    void onCanRename(Uri uri, String newName);
    void onCancel(Uri uri);
}
