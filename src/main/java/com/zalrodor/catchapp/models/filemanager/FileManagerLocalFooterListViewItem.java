/*
 * Creates a footer entry with an empty name and description, a null-URI FileItem, the FOOTER_INFO
 * type and no parent. Selection is always refused, and no type detection runs because its type is
 * not FILE.
 */
package com.zalrodor.catchapp.models.filemanager;

import android.content.Context;

import com.zalrodor.catchapp.enums.FileManagerListItemType;
import com.zalrodor.common.filehelper.models.items.FileItem;

public class FileManagerLocalFooterListViewItem extends FileManagerListViewItem {
    public FileManagerLocalFooterListViewItem(Context context){
        super(context, new FileItem(null, "", 0, 0, false),
                "",
                FileManagerListItemType.FOOTER_INFO,
                null);
    }

    @Override
    public boolean canSetSelectedValue(boolean newSelectedValue) {
        return false;
    }
}
