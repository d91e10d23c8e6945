/*
 * Represents a folder reached through a granted tree URI. The constructor converts the tree URI
 * into the tree's root document URI for the FileItem and takes the readable name and path from
 * Utils. It checks once whether that document URI is accessible and keeps the original tree URI
 * for getPermissionUri. The displayed name gets an unavailable note when the check failed.
 */
package com.zalrodor.catchapp.models.filemanager;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.FileManagerListItemType;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.filehelper.models.items.FileItem;
import com.zalrodor.common.filehelper.tools.FilesObserver;

public class FileManagerPermissionListViewItem extends FileManagerListViewItem {
    private Uri permissionUri;
    private boolean isAvailable;
    /**
     * Stored only so getName can load the unavailable note from resources.
     */
    private Context context;

    public FileManagerPermissionListViewItem(Context context, Uri permissionUri, FileManagerListItemType type, FileManagerListViewItem parent){
        // The FileItem holds the document URI built from the tree's own document id, while
        // permissionUri keeps the tree form that the grant applies to.
        super(context, new FileItem(DocumentsContract.buildDocumentUriUsingTree(permissionUri, FilesObserver.Document.getDocumentId(permissionUri)),
                        Utils.FileSystem.GetReadableNameFromUri(context, permissionUri, false), 0, 0, true),
                Utils.FileSystem.GetReadablePathFromUri(context, permissionUri, true),
                type,
                parent);

        this.context = context;
        this.permissionUri = permissionUri;

        isAvailable = Utils.FileSystem.CheckAccessToUri(context, getUri());
    }

    public Uri getPermissionUri() { return permissionUri; }

    @Override
    public String getName() {
        // For example, an unavailable folder named "Downloads" is shown as "Downloads" plus a
        // space and the unavailable text; an available one keeps its plain name.
        return super.getName() + (isAvailable ? "" : " " + context.getString(R.string.info_permission_path_unavailable));
    }

    public boolean isAvailable() { return this.isAvailable; }
}
