/*
 * Provides the ".." entry for remote browsing, with a fixed name, and it cannot be selected. One
 * constructor wraps the current FSItem. The other wraps an FSItem built from empty strings and
 * zeros and marks the entry empty, so getUri then returns null.
 */
package com.zalrodor.catchapp.models.filemanager;

import android.net.Uri;

import com.zalrodor.catchapp.models.RemoteListViewItem;
import com.zalrodor.connectionlib.models.FSItem;

public class FileManagerRemoteUpListViewItem extends RemoteListViewItem {
    private boolean isEmpty;

    public FileManagerRemoteUpListViewItem(FSItem current){
        super(current);
        isEmpty = false;
    }

    public FileManagerRemoteUpListViewItem(){
        super(new FSItem("", "", "", "", 0, 0, false));
        this.isEmpty = true;
    }

    /**
     * An empty entry reports no URI instead of the one derived from its blank FSItem.
     */
    @Override
    public Uri getUri() { return !isEmpty ? super.getUri() : null; }

    @Override
    public boolean canSetSelectedValue(boolean newSelectedValue) {
        return false;
    }

    @Override
    public String getName() {
        return "..";
    }
}
