/*
 * Creates the ".." entry for a current folder. It reuses that folder's raw FileItem but takes the
 * folder's parent as its own parent, which points it one level above the current folder. Its name
 * is fixed to "..".
 */
package com.zalrodor.catchapp.models.filemanager;

import android.content.Context;

import com.zalrodor.catchapp.enums.FileManagerListItemType;

public class FileManagerLocalUpListViewItem extends FileManagerListViewItem {
    public FileManagerLocalUpListViewItem(Context context, FileManagerListViewItem current){
        super(context, current.getRawItem(), "..", FileManagerListItemType.LINK_UP, current.getParent());
    }

    @Override
    public boolean canSetSelectedValue(boolean newSelectedValue) {
        return false;
    }

    @Override
    public String getName() {
        return "..";
    }
}
