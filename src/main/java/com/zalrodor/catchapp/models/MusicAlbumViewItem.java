/*
 * Album entry in a music list that holds its track view items and reports itself as a directory
 * whose size is never calculated. Identity is the album id alone, which replaces the base class's
 * field-by-field equality.
 */
package com.zalrodor.catchapp.models;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.common.filehelper.models.items.MusicAlbumItem;

import java.util.ArrayList;

public class MusicAlbumViewItem extends LocalListViewItem {
    private ArrayList<MusicTrackViewItem> tracks = new ArrayList<>();
    private MusicAlbumItem rawItem;

    public MusicAlbumViewItem(@NonNull MusicAlbumItem item) {
        super(item, ListViewItemType.MUSIC_ALBUM);
        rawItem = item;
    }

    public int getTrackCount() {
        // A null list set through setTracks counts as zero tracks.
        if (tracks == null)
            return 0;

        return tracks.size();
    }

    public ArrayList<MusicTrackViewItem> getTracks() {
        return tracks;
    }

    public long getId() {
        return getRawItem().getId();
    }

    public void setTracks(ArrayList<MusicTrackViewItem> tracks) {
        this.tracks = tracks;
    }

    public String getAlbumName() {
        return name;
    }

    public String getArtist() {
        return getRawItem().getArtist();
    }

    public Uri getAlbumArtUri() {
        return getRawItem().getAlbumArtUri();
    }

    @Override
    public boolean equals(Object obj) {
        // Two album items with the same id are equal regardless of name, tracks or other fields.
        return (obj instanceof MusicAlbumViewItem && getId() == ((MusicAlbumViewItem)obj).getId());
    }

    @Override
    public int hashCode() {
        long id = getId();
        // Folds the 64-bit id into an int, so hashing agrees with id-only equality.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public MusicAlbumItem getRawItem() {
        return rawItem;
    }

    @Override
    public boolean isDirectory() {
        return true;
    }

    @Override
    public boolean shouldCalculateSize() {
        return false;
    }
}
