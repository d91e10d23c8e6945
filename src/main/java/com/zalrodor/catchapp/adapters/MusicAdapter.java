/*
 * Shows a music library list in a RecyclerView, made of album rows, track rows and an
 * up-navigation row, where albums and tracks can be selected by their Uri. getItemViewType maps
 * each item's class to a type constant, and onCreateViewHolder inflates a layout for that
 * constant. onBindViewHolder then casts the item at the position and hands it to the matching
 * holder. Selection state is read from the base adapter's selection tracker at bind time and
 * copied onto the item. MusicItemDetailsLookup lets a touch resolve to an album or track key, and
 * every holder gets the one click listener given at construction.
 */
package com.zalrodor.catchapp.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.adapters.base.BaseListViewItemAdapter;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.MusicAlbumViewItem;
import com.zalrodor.catchapp.models.MusicTrackViewItem;
import com.zalrodor.catchapp.models.MusicUpViewItem;
import com.zalrodor.catchapp.view.CheckableMusicAlbumItem;
import com.zalrodor.catchapp.view.CheckableMusicTrackItem;
import com.zalrodor.common.interfaces.IRVItemClickListener;
import com.zalrodor.common.viewholders.ClickableViewHolder;
import com.zalrodor.common.viewholders.SelectableViewHolder;

import java.security.InvalidParameterException;

/**
 * Items are LocalListViewItem subclasses; an item of any other class gets TYPE_UNKNOWN, which
 * makes onCreateViewHolder throw.
 */
public class MusicAdapter extends BaseListViewItemAdapter<LocalListViewItem> {

    /**
     * TYPE_UNKNOWN has no holder, so it only ever appears as the result for an unrecognised item.
     */
    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_ALBUM = 0;
    public static final int TYPE_TRACK = 1;
    public static final int TYPE_UP = 2;

    /**
     * The single listener handed to every holder's bind, whatever the row type.
     */
    private IRVItemClickListener<LocalListViewItem> clickListener;

    /**
     * emptyView is passed straight to the base adapter; this class never reads it again.
     */
    public MusicAdapter(View emptyView, IRVItemClickListener<LocalListViewItem> clickListener) {
        super(emptyView);
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The up row reuses the track layout, so MusicUpViewHolder finds the same trackIcon,
        // trackName and trackTime views that a track row uses.
        if (viewType == TYPE_ALBUM) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_music_group, parent, false);
            return new MusicAlbumViewHolder(layoutView);
        } else if (viewType == TYPE_TRACK) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_music_track, parent, false);
            return new MusicTrackViewHolder(layoutView);
        } else if (viewType == TYPE_UP) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_music_track, parent, false);
            return new MusicUpViewHolder(layoutView);
        } else {
            // For example, an item of an unlisted class gets -1 from getItemViewType and ends
            // here, so each new item class needs a branch in both that method and this one.
            throw new InvalidParameterException("Invalid view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Dispatch is on the holder's class, and the casts below hold only because getItemViewType
        // and onCreateViewHolder pair each item class with exactly one holder class; a mismatched
        // item would throw ClassCastException.
        if (holder instanceof MusicAlbumViewHolder) {
            MusicAlbumViewHolder viewHolder = (MusicAlbumViewHolder) holder;
            MusicAlbumViewItem item = (MusicAlbumViewItem) this.getItem(position);
            if (item == null)
                return;

            // Selection is keyed by the item's Uri; with no tracker attached, every row binds as
            // unselected.
            boolean isSelected = getSelectionTracker() != null && getSelectionTracker().isSelected(item.getUri());
            viewHolder.bind(item, clickListener, isSelected);
        } else if (holder instanceof MusicTrackViewHolder) {
            MusicTrackViewHolder viewHolder = (MusicTrackViewHolder) holder;
            MusicTrackViewItem item = (MusicTrackViewItem) this.getItem(position);
            if (item == null)
                return;

            boolean isSelected = getSelectionTracker() != null && getSelectionTracker().isSelected(item.getUri());
            viewHolder.bind(item, clickListener, isSelected);

        } else if (holder instanceof MusicUpViewHolder) {
            MusicUpViewHolder viewHolder = (MusicUpViewHolder) holder;
            // Up rows skip the null check and the selection lookup; they only carry the click
            // listener.
            MusicUpViewItem item = (MusicUpViewItem) this.getItem(position);
            viewHolder.bind(item, clickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        LocalListViewItem item = getItem(position);

        if (item instanceof MusicAlbumViewItem) {
            return TYPE_ALBUM;
        } else if (item instanceof MusicTrackViewItem) {
            return TYPE_TRACK;
        } else if (item instanceof MusicUpViewItem) {
            return TYPE_UP;
        }

        return TYPE_UNKNOWN;
    }

    @Override
    public ItemDetailsLookup<Uri> getItemDetailsLookup(RecyclerView recyclerView) {
        // A new lookup bound to the given RecyclerView is made on each call; touches are resolved
        // against that view's children.
        return new MusicItemDetailsLookup(recyclerView);
    }

    /**
     * Album row: cover art, album name, artist and track count, plus a checkable marker that
     * follows the selection.
     */
    private class MusicAlbumViewHolder extends SelectableViewHolder<MusicAlbumViewItem, LocalListViewItem> {

        private final Context context;
        private final CheckableMusicAlbumItem checkableItem;
        private final TextView artist;
        private final TextView albumName;
        private final TextView trackCount;
        private final ImageView albumCover;

        public MusicAlbumViewHolder(View view) {
            super(view);
            this.context = view.getContext();
            checkableItem = view.findViewById(R.id.checkableItem);
            albumCover = view.findViewById(R.id.albumCover);
            albumName = view.findViewById(R.id.albumName);
            trackCount = view.findViewById(R.id.trackCount);
            artist = view.findViewById(R.id.artist);
        }

        @Override
        protected void bind(MusicAlbumViewItem item, IRVItemClickListener<LocalListViewItem> clickItem, boolean isSelected) {
            super.bind(item, clickItem, isSelected);

            // The item's own flag is overwritten to agree with the tracker, so the item and the
            // row show the same state.
            item.isSelected = isSelected;
            checkableItem.check(isSelected);

            //get album cover
            Uri cover = item.getAlbumArtUri();
            // With no art Uri, the placeholder drawable is still loaded through Glide rather than
            // set directly, which also replaces any Glide request still pending on this recycled
            // ImageView.
            if (cover != null) {
                Glide.with(context)
                        .load(cover)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.ic_album_unknown)
                                .error(R.drawable.ic_album_unknown)
                                .dontAnimate()
                                .centerCrop())
                        .into(albumCover);
            } else {
                Glide.with(context)
                        .load(R.drawable.ic_album_unknown)
                        .into(albumCover);
            }

            //album name
            albumName.setText(item.getAlbumName());

            //artist
            artist.setText(item.getArtist());

            //track count
            trackCount.setText(String.valueOf(item.getTrackCount()));
        }

        /**
         * Called by MusicItemDetailsLookup for a touch; both position and key come from the
         * holder's adapter position when the selection library asks, not from the position at bind
         * time.
         */
        public ItemDetailsLookup.ItemDetails<Uri> getItemDetails() {
            return new ItemDetailsLookup.ItemDetails<Uri>() {
                @Override
                public int getPosition() {
                    return getAdapterPosition();
                }

                @Nullable
                @Override
                public Uri getSelectionKey() {
                    // A null key is returned when getItem yields nothing for the current position.
                    LocalListViewItem item = getItem(MusicAlbumViewHolder.this.getAdapterPosition());
                    if (item != null)
                        return item.getUri();
                    else
                        return null;
                }
            };
        }
    }

    /**
     * Track row: artwork, title and play time, with the same selection handling as album rows.
     */
    private class MusicTrackViewHolder extends SelectableViewHolder<MusicTrackViewItem, LocalListViewItem> {

        private final Context context;
        private final CheckableMusicTrackItem checkableItem;
        private final TextView trackName;
        private final TextView trackTime;
        private final ImageView trackIcon;

        public MusicTrackViewHolder(View view) {
            super(view);
            this.context = view.getContext();
            checkableItem = view.findViewById(R.id.checkableItem);
            trackIcon = view.findViewById(R.id.trackIcon);
            trackName = view.findViewById(R.id.trackName);
            trackTime = view.findViewById(R.id.trackTime);
        }

        @Override
        public void bind(MusicTrackViewItem item, IRVItemClickListener<LocalListViewItem> clickItem, boolean isSelected) {
            super.bind(item, clickItem, isSelected);

            item.isSelected = isSelected;
            checkableItem.setChecked(isSelected);

            //get album cover
            Uri cover = item.getAlbumArtUri();
            // The generic music icon is shown both when there is no art Uri and when loading the
            // art fails.
            if (cover != null) {
                Glide.with(context)
                        .load(cover)
                        .apply(new RequestOptions()
                                .placeholder(R.drawable.ic_music)
                                .error(R.drawable.ic_music)
                                .dontAnimate()
                                .centerCrop())
                        .into(trackIcon);
            } else {
                Glide.with(context)
                        .load(R.drawable.ic_music)
                        .into(trackIcon);
            }

            //track name
            String name = item.getRawItem().getTrackTitle();
            // A null or empty title falls back to the raw item's name; for example, a title of ""
            // shows getName(), while a non-empty title is shown as is.
            if (name == null || name.isEmpty()) {
                trackName.setText(item.getRawItem().getName());
            } else {
                trackName.setText(name);
            }

            //track time
            trackTime.setText(item.getTrackTime());
        }


        /**
         * Same details as the album holder, keyed by the track's Uri.
         */
        public ItemDetailsLookup.ItemDetails<Uri> getItemDetails() {
            return new ItemDetailsLookup.ItemDetails<Uri>() {
                @Override
                public int getPosition() {
                    return getAdapterPosition();
                }

                @Nullable
                @Override
                public Uri getSelectionKey() {
                    LocalListViewItem item = getItem(MusicTrackViewHolder.this.getAdapterPosition());
                    if (item != null)
                        return item.getUri();
                    else
                        return null;
                }
            };
        }
    }

    /**
     * Static because it uses nothing from the adapter; the up row is clickable but never
     * selectable, so it exposes no item details.
     */
    private static class MusicUpViewHolder extends ClickableViewHolder<MusicUpViewItem, LocalListViewItem> {

        private final TextView trackName;
        private final TextView trackTime;
        private final ImageView trackIcon;

        public MusicUpViewHolder(View view) {
            super(view);
            trackIcon = view.findViewById(R.id.trackIcon);
            trackName = view.findViewById(R.id.trackName);
            trackTime = view.findViewById(R.id.trackTime);
        }

        @Override
        public void bind(MusicUpViewItem item, IRVItemClickListener<LocalListViewItem> clickItem) {
            // The time view is made INVISIBLE rather than GONE, so it keeps the space it takes in
            // the shared track layout.
            super.bind(item, clickItem);

            //icon
            trackIcon.setImageResource(R.drawable.ic_arrow_upward);

            //name
            trackName.setText("..");

            //time
            trackTime.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resolves a touch to the row under it: album and track rows return their details, while the
     * up row or empty space returns null, so no item is found.
     */
    class MusicItemDetailsLookup extends ItemDetailsLookup<Uri> {
        private final RecyclerView recyclerView;

        public MusicItemDetailsLookup(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public ItemDetails<Uri> getItemDetails(@NonNull MotionEvent event) {
            View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
            if (view != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                // getChildViewHolder is called again for the cast and returns the same holder that
                // was just tested.
                if (viewHolder instanceof MusicAlbumViewHolder) {
                    return ((MusicAlbumViewHolder) recyclerView.getChildViewHolder(view)).getItemDetails();
                } else if (viewHolder instanceof MusicTrackViewHolder) {
                    return ((MusicTrackViewHolder) recyclerView.getChildViewHolder(view)).getItemDetails();
                }
            }
            return null;
        }
    }
}
