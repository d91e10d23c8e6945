/*
 * Builds a fixed file-manager entry for the folder configured for saving other formats. If that
 * folder equals the sandbox directory, the entry takes the sandbox label, the default-folder
 * description and the LINK_SANDBOX type. Otherwise it takes the caught-files label, a readable
 * path and the LINK_CAUGHT_FILES type. Access to the folder is checked once at construction, and
 * the entry can never be selected.
 */
package com.zalrodor.catchapp.models.filemanager;

import android.content.Context;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.FileManagerListItemType;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.filehelper.models.items.FileItem;

public class FileManagerCaughtFilesListViewItem extends FileManagerListViewItem {
    private boolean isAccessible;

    public FileManagerCaughtFilesListViewItem(Context context){
        super(context, new FileItem(Settings.getOtherFormatsSavingPath(context),
                        context.getString(Settings.getOtherFormatsSavingPath(context).equals(FileManager.GetSandboxDir())
                                ? R.string.item_sandbox
                                : R.string.item_caught_files), 0, 0, true),
                Settings.getOtherFormatsSavingPath(context).equals(FileManager.GetSandboxDir())
                        ? context.getString(R.string.info_default_app_folder)
                        : Utils.FileSystem.GetReadablePathFromUri(context, Settings.getOtherFormatsSavingPath(context), true),
                Settings.getOtherFormatsSavingPath(context).equals(FileManager.GetSandboxDir())
                        ? FileManagerListItemType.LINK_SANDBOX
                        : FileManagerListItemType.LINK_CAUGHT_FILES, null);

        // This field is assigned only here, so it holds whether the URI from the FileItem was
        // reachable when the entry was created.
        isAccessible = Utils.FileSystem.CheckAccessToUri(context, getUri());
    }

    /**
     * Returning false for either requested value keeps this link entry out of any selection.
     */
    @Override
    public boolean canSetSelectedValue(boolean newSelectedValue) {
        return false;
    }

    public boolean isAccessible() { return isAccessible; }
}
