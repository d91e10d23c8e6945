package com.zalrodor.common.filehelper.models.items.base;

import android.net.Uri;

/**
 * A local file of any kind; lmd is the last-modified time in milliseconds.
 */
public abstract class BaseItem {
    protected Uri uri;
    protected String name;
    protected long size;
    protected long lmd;

    protected BaseItem(Uri uri, String name, long size, long lmd) {
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.lmd = lmd;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    public long getLmd() {
        return lmd;
    }
}
