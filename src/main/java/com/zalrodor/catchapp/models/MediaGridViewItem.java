/*
 * List entry for a gallery image or video. Its list item type is VIDEOS or IMAGES depending on the
 * item's video flag, and its file type comes from the item's MIME type at construction. It is
 * never a directory, so the inherited rule always calculates its size.
 */
package com.zalrodor.catchapp.models;

import android.content.Context;

import androidx.annotation.NonNull;

import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.common.filehelper.models.items.GalleryItem;
import com.zalrodor.common.filehelper.tools.FileHelperUtils;

import java.io.Serializable;

public class MediaGridViewItem extends LocalListViewItem implements Serializable {
    private GalleryItem galleryItem;

    public MediaGridViewItem(@NonNull Context context, @NonNull GalleryItem item) {
        super(item, item.getIsVideo() ? ListViewItemType.VIDEOS : ListViewItemType.IMAGES);
        galleryItem = item;

        setFileType(FileHelperUtils.getFileTypeForMimeType(item.getMimeType()));
    }

    @Override
    public GalleryItem getRawItem() {
        return galleryItem;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
}
