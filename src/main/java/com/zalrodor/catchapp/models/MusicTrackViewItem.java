/*
 * Track entry in a music list, linked to the album view item it belongs to. Artist and album name
 * come from the raw track's own parent album, while album art comes through the parentAlbum view
 * item, so the constructor needs a non-null album.
 */
package com.zalrodor.catchapp.models;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.common.filehelper.models.items.MusicTrackItem;
import com.zalrodor.common.tools.UtilsCommon;

public class MusicTrackViewItem extends LocalListViewItem {
    private MusicAlbumViewItem parentAlbum;
    private MusicTrackItem rawItem;

    public MusicTrackViewItem(@NonNull MusicTrackItem item, @NonNull MusicAlbumViewItem parentAlbum) {
        super(item, ListViewItemType.MUSIC);

        rawItem = item;
        this.parentAlbum = parentAlbum;
    }

    public String getArtist() {
        return getRawItem().getParentAlbum().getArtist();
    }

    public String getAlbumName() {
        return getRawItem().getParentAlbum().getName();
    }

    public String getTrackTime() {
        // Formats the raw track duration into readable text through UtilsCommon.
        return UtilsCommon.Convertor.msToReadableTime(getRawItem().getDuration());
    }

    public Uri getAlbumArtUri() {
        return getParentAlbum().getAlbumArtUri();
    }

    @Override
    public MusicTrackItem getRawItem() {
        return rawItem;
    }

    public MusicAlbumViewItem getParentAlbum() {
        return parentAlbum;
    }

    @Override
    public boolean isDirectory() {
        return false;
    }
}
