package com.zalrodor.catchapp.models.filemanager;

import android.net.Uri;

/**
 * Base of every list row: a display name and the Uri that is its selection key.
 */
public abstract class BaseListViewItem {
    protected String name;
    private Uri uri;
    public boolean isSelected;

    public BaseListViewItem(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public abstract boolean shouldCalculateSize();

    public boolean canSetSelectedValue(boolean newSelectedValue) {
        return true;
    }
}
