/*
 * Music list entry that wraps a file item, acts as a directory and refuses selection:
 * canSetSelectedValue returns false for any value.
 */
package com.zalrodor.catchapp.models;

import androidx.annotation.NonNull;

import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.common.filehelper.models.items.FileItem;

public class MusicUpViewItem extends LocalListViewItem {
    public MusicUpViewItem(@NonNull FileItem item) {
        super(item, ListViewItemType.MUSIC);
    }

    @Override
    public boolean canSetSelectedValue(boolean selected) {
        return false;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }
}
