/*
 * Wraps a remote FSItem together with the NetworkDevice it came from. It also holds a thumbnail
 * path that starts null and is only filled in through the setter.
 */
package com.zalrodor.catchapp.models.filemanager;

import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.RemoteListViewItem;
import com.zalrodor.connectionlib.models.FSItem;

public class FileManagerRemoteFileListViewItem extends RemoteListViewItem {
    private String thumbnailPath;
    private NetworkDevice device;

    public FileManagerRemoteFileListViewItem(NetworkDevice device, FSItem item) {
        super(item);

        this.device = device;
    }

    public String getThumbnailPath() { return thumbnailPath; }
    public void setThumbnailPath(String thumbnailPath) { this.thumbnailPath = thumbnailPath; }

    public NetworkDevice getDevice() { return device; }
}
