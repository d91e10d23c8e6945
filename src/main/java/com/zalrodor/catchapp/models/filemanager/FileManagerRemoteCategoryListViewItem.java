/*
 * Wraps an FTFSCategory as a remote list entry that can never be selected.
 */
package com.zalrodor.catchapp.models.filemanager;

import com.zalrodor.catchapp.models.RemoteListViewItem;
import com.zalrodor.connectionlib.models.FTFSCategory;

public class FileManagerRemoteCategoryListViewItem extends RemoteListViewItem {
    public FileManagerRemoteCategoryListViewItem(FTFSCategory category) { super(category); }

    @Override
    public boolean canSetSelectedValue(boolean newSelectedValue) {
        return false;
    }
}
