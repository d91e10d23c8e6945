/*
 * Fixed once built: bucketId is the value a GalleryItem reports from getBucketId for its album,
 * name is the bucket's name, and lastModDate is stored as given.
 */
package com.zalrodor.common.filehelper.models;

/**
 * One MediaStore bucket of images and videos.
 */
public class ImageAlbumInfo {
    private final long bucketId;
    private final String name;
    private final long lastModDate;

    public ImageAlbumInfo(long bucketId, String name, long lastModDate) {
        this.bucketId = bucketId;
        this.name = name;
        this.lastModDate = lastModDate;
    }

    public long getBucketId() {
        return bucketId;
    }

    public String getName() {
        return name;
    }

    public long getLastModDate() {
        return lastModDate;
    }
}
