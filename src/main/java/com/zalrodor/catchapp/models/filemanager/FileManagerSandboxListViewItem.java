/*
 * Creates the fixed entry for the sandbox directory from FileManager.GetSandboxDir. It has the
 * sandbox label, the default-folder description, the LINK_SANDBOX type and no parent, and it can
 * never be selected.
 */
package com.zalrodor.catchapp.models.filemanager;

import android.content.Context;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.FileManagerListItemType;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.common.filehelper.models.items.FileItem;

public class FileManagerSandboxListViewItem extends FileManagerListViewItem {
    public FileManagerSandboxListViewItem(Context context){
        super(context, new FileItem(FileManager.GetSandboxDir(), context.getString(R.string.item_sandbox), 0, 0, true),
                context.getString(R.string.info_default_app_folder),
                FileManagerListItemType.LINK_SANDBOX, null);
    }

    @Override
    public boolean canSetSelectedValue(boolean newSelectedValue) {
        return false;
    }
}
