package com.zalrodor.common.filehelper.models;

import android.net.Uri;

import com.zalrodor.common.filehelper.models.items.base.BaseItem;

/**
 * A file from a content provider that is neither MediaStore nor a document provider.
 */
public class UnknownProviderItem extends BaseItem {
    public UnknownProviderItem(Uri uri, String name, long size, long lmd) {
        super(uri, name, size, lmd);
    }
}
