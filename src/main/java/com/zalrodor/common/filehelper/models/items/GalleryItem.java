/*
 * Adds to BaseItem's uri, name, size and lmd the MediaStore row id, the bucket id and bucket name,
 * the MIME type and whether the item is a video. Every added field is final and set only in the
 * constructor. getIsVideo tells images and videos apart.
 */
package com.zalrodor.common.filehelper.models.items;

import android.net.Uri;

import com.zalrodor.common.filehelper.models.items.base.BaseItem;

/**
 * One MediaStore image or video.
 */
public class GalleryItem extends BaseItem {
    private final long id;
    /**
     * Matches ImageAlbumInfo.getBucketId and links the item to its album.
     */
    private final long bucketId;
    private final String bucketName;
    private final String mimeType;
    private final boolean isVideo;

    public GalleryItem(Uri uri, String name, long size, long lmd, long id, long bucketId, String bucketName, String mimeType, boolean isVideo) {
        super(uri, name, size, lmd);
        this.id = id;
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.mimeType = mimeType;
        this.isVideo = isVideo;
    }

    public long getId() {
        return id;
    }

    public long getBucketId() {
        return bucketId;
    }

    public String getBucketName() {
        return bucketName;
    }

    public boolean getIsVideo() {
        return isVideo;
    }

    public String getMimeType() {
        return mimeType;
    }
}
