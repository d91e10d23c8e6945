/*
 * Represents a storage volume entry built like a permission entry from a root URI, with no parent.
 * It also stores the external-storage tree URI expected for that volume. setUri updates both this
 * entry and its raw FileItem, so the two report the same URI.
 */
package com.zalrodor.catchapp.models.filemanager;

import android.content.Context;
import android.net.Uri;

import com.zalrodor.catchapp.enums.FileManagerListItemType;

public class FileManagerStorageListViewItem extends FileManagerPermissionListViewItem {
    private Uri theoreticalTreeUri;

    public FileManagerStorageListViewItem(Context context, Uri rootUri, String volumeId, FileManagerListItemType type) {
        super(context, rootUri, type, null);

        // The primary volume uses "primary". Other volumes use the upper-cased, encoded volume id
        // followed by an encoded colon, so "abcd-1234" gives ".../tree/ABCD-1234%3A"; volumeId
        // must be non-null for those types.
        if(type == FileManagerListItemType.LINK_PRIMARY_STORAGE)
            this.theoreticalTreeUri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        else
            this.theoreticalTreeUri = Uri.parse("content://com.android.externalstorage.documents/tree/" + Uri.encode(volumeId.toUpperCase()) + "%3A");
    }

    public Uri getTheoreticalTreeUri() { return this.theoreticalTreeUri; }

    public void setUri(Uri newUri){
        super.setUri(newUri);
        getRawItem().setUri(newUri);
    }

    @Override
    public boolean canSetSelectedValue(boolean newSelectedValue) {
        return false;
    }
}
