package com.zalrodor.common.filehelper.models.items;

import android.net.Uri;

import com.zalrodor.common.filehelper.models.items.base.BaseItem;

/**
 * One MediaStore audio track; the name is the file name, the track title may be empty.
 */
public class MusicTrackItem extends BaseItem {
    private final String trackTitle;
    private final long duration;
    private final MusicAlbumItem parentAlbum;

    public MusicTrackItem(Uri uri, String name, long size, long lmd, String trackTitle, long duration, MusicAlbumItem parentAlbum) {
        super(uri, name, size, lmd);
        this.trackTitle = trackTitle;
        this.duration = duration;
        this.parentAlbum = parentAlbum;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    /**
     * In milliseconds.
     */
    public long getDuration() {
        return duration;
    }

    public MusicAlbumItem getParentAlbum() {
        return parentAlbum;
    }
}
