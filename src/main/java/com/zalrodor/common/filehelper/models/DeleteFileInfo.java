package com.zalrodor.common.filehelper.models;

import android.net.Uri;

/**
 * A deleted item or one waiting for deletion; two infos are equal when their uris are.
 */
public class DeleteFileInfo {
    private final Uri uri;
    private final String name;

    public DeleteFileInfo(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeleteFileInfo && uri != null && uri.equals(((DeleteFileInfo) o).uri);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }
}
