/*
 * Holds a parsed URI and a display path, built either from a filesystem item or from a category.
 */
package com.zalrodor.catchcore.models;

import android.net.Uri;

import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTFSCategory;

public class Target {

    public String formattedPath;
    public Uri uri;

    public Target(final FSItem item) {
        // A null item leaves both fields null instead of throwing.
        if (item == null)
            return;

        uri = Uri.parse(item.getPath());
        formattedPath = item.getFullFormattedPath();
    }

    public Target(final FTFSCategory category) {
        uri = Uri.parse(category.getPath());
        formattedPath = category.getFormattedPath();
    }
}
