package com.zalrodor.common.filehelper.models.items;

import android.net.Uri;

import com.zalrodor.common.filehelper.models.items.base.BaseItem;

/**
 * A file or folder on a file:// path or in a document tree.
 */
public class FileItem extends BaseItem {
    private final boolean isFolder;

    public FileItem(Uri uri, String name, long lmd, long size, boolean isFolder) {
        super(uri, name, size, lmd);
        this.isFolder = isFolder;
    }

    public boolean isFolder() {
        return isFolder;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}
