/*
 * The track list starts empty and is filled by callers through the list that getMusicTrackItems
 * returns. Size and date are summed from the tracks on each call, so they follow later changes to
 * that list.
 */
package com.zalrodor.common.filehelper.models.items;

import android.net.Uri;

import com.zalrodor.common.filehelper.models.items.base.BaseItem;

import java.util.ArrayList;

/**
 * A MediaStore audio album with its tracks; its size and date come from the tracks.
 */
public class MusicAlbumItem extends BaseItem {
    private final long id;
    private final String artist;
    private final Uri albumArtUri;
    private final ArrayList<MusicTrackItem> musicTrackItems = new ArrayList<>();

    public MusicAlbumItem(Uri uri, String name, long id, String artist, Uri albumArtUri) {
        // Zero is passed because getSize and getLmd below never read the base fields.
        super(uri, name, 0, 0);
        this.id = id;
        this.artist = artist;
        this.albumArtUri = albumArtUri;
    }

    public long getId() {
        return id;
    }

    public String getArtist() {
        return artist;
    }

    public Uri getAlbumArtUri() {
        return albumArtUri;
    }

    public ArrayList<MusicTrackItem> getMusicTrackItems() {
        return musicTrackItems;
    }

    @Override
    public long getSize() {
        long size = 0;
        // Sum of the track sizes, e.g. tracks of 3,000 and 5,000 bytes give 8,000; an album with
        // no tracks gives 0.
        for (MusicTrackItem track : musicTrackItems) size += track.getSize();
        return size;
    }

    @Override
    public long getLmd() {
        long lmd = 0;
        // The newest track date wins; an album with no tracks gives 0.
        for (MusicTrackItem track : musicTrackItems) lmd = Math.max(lmd, track.getLmd());
        return lmd;
    }
}
