/*
 * Creates the "add another folder" entry: a null-URI FileItem labelled from resources, described
 * as granting access, typed ADD_MORE_FOLDERS, with no parent and never selectable. Because its
 * type is not FILE, no type detection runs for it.
 */
package com.zalrodor.catchapp.models.filemanager;

import android.content.Context;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.FileManagerListItemType;
import com.zalrodor.common.filehelper.models.items.FileItem;

public class FileManagerLocalAddListViewItem extends FileManagerListViewItem {
    public FileManagerLocalAddListViewItem(Context context){
        super(context, new FileItem(null, context.getString(R.string.item_add_another_folder),0, 0, true),
                context.getString(R.string.item_grant_access_desc),
                FileManagerListItemType.ADD_MORE_FOLDERS,
                null);
    }

    @Override
    public boolean canSetSelectedValue(boolean newSelectedValue) {
        return false;
    }
}
