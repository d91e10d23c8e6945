/*
 * Shows a remote device's file browser in a RecyclerView, made of category rows for storage
 * locations, file and folder rows, and an up-navigation row, all inflated from one layout.
 * getItemViewType picks a type from the item class, onCreateViewHolder builds the matching holder,
 * and onBindViewHolder casts the item and binds it. Only file rows can be selected, keyed by Uri
 * through FileItemDetailsLookup. File rows also fetch thumbnails for images and videos: a bind may
 * queue a request on ThumbnailQueue from a worker thread, the result returns through
 * onThumbnailGot and is applied on the main thread, and recycling a row takes its item back out of
 * the queue.
 */
package com.zalrodor.catchapp.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.adapters.base.BaseListViewItemAdapter;
import com.zalrodor.catchapp.models.RemoteListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerRemoteCategoryListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerRemoteFileListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerRemoteUpListViewItem;
import com.zalrodor.catchapp.tools.ThumbnailQueue;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchapp.view.CheckableListItem;
import com.zalrodor.common.filehelper.enums.FileType;
import com.zalrodor.common.filehelper.tools.FileHelperUtils;
import com.zalrodor.common.interfaces.IRVItemClickListener;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.common.viewholders.ClickableViewHolder;
import com.zalrodor.common.viewholders.SelectableViewHolder;
import com.zalrodor.connectionlib.interfaces.IThumbnailGot;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import java.security.InvalidParameterException;

public class RemoteFileBrowserAdapter extends BaseListViewItemAdapter<RemoteListViewItem> {

    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_FILE = 1;
    public static final int TYPE_UP = 2;

    /**
     * The device the list belongs to; it is handed only to category rows when they bind.
     */
    private final ConnDeviceInfo connDeviceInfo;
    private IRVItemClickListener<RemoteListViewItem> clickListener;

    public RemoteFileBrowserAdapter(ConnDeviceInfo connDeviceInfo, IRVItemClickListener<RemoteListViewItem> clickListener) {
        // Passes null as the empty view to the base adapter.
        super(null);
        this.connDeviceInfo = connDeviceInfo;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All three types inflate listview_item_file_browser, but each holder hides or fills those
        // views differently; separate view types keep recycled views of one kind from being
        // rebound as another.
        if (viewType == TYPE_CATEGORY) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_file_browser, parent, false);
            return new RemoteCategoryViewHolder(layoutView);
        } else if (viewType == TYPE_FILE) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_file_browser, parent, false);
            return new RemoteFileViewHolder(layoutView);
        } else if (viewType == TYPE_UP) {
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_file_browser, parent, false);
            return new RemoteFileUpViewHolder(layoutView);
        } else {
            // An item of an unlisted class reaches here through TYPE_UNKNOWN from getItemViewType.
            throw new InvalidParameterException("Invalid view type: " + viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Category and up rows bind without a selection flag; the tracker is consulted only for
        // file rows.
        if (holder instanceof RemoteCategoryViewHolder) {
            RemoteCategoryViewHolder viewHolder = (RemoteCategoryViewHolder) holder;
            FileManagerRemoteCategoryListViewItem item = (FileManagerRemoteCategoryListViewItem) this.getItem(position);
            if (item == null)
                return;

            viewHolder.bind(connDeviceInfo, item, clickListener);
        } else if (holder instanceof RemoteFileViewHolder) {
            RemoteFileViewHolder viewHolder = (RemoteFileViewHolder) holder;
            FileManagerRemoteFileListViewItem item = (FileManagerRemoteFileListViewItem) this.getItem(position);
            if (item == null)
                return;

            // With no tracker attached, every file row binds as unselected.
            boolean isSelected = getSelectionTracker() != null && getSelectionTracker().isSelected(item.getUri());
            viewHolder.bind(item, clickListener, isSelected);
        } else if (holder instanceof RemoteFileUpViewHolder) {
            RemoteFileUpViewHolder viewHolder = (RemoteFileUpViewHolder) holder;
            FileManagerRemoteUpListViewItem item = (FileManagerRemoteUpListViewItem) this.getItem(position);
            if (item == null)
                return;

            viewHolder.bind(item, clickListener);
        }
    }

    /**
     * super runs first, then recycled file rows drop their thumbnail image and their item is taken
     * back out of the thumbnail queue.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof RemoteFileViewHolder) {
            ((RemoteFileViewHolder) holder).cleanupUi();
        }
    }

    @Override
    public int getItemViewType(int position) {
        RemoteListViewItem item = getItem(position);

        if (item instanceof FileManagerRemoteCategoryListViewItem) {
            return TYPE_CATEGORY;
        } else if (item instanceof FileManagerRemoteFileListViewItem) {
            return TYPE_FILE;
        } else if (item instanceof FileManagerRemoteUpListViewItem) {
            return TYPE_UP;
        }

        return TYPE_UNKNOWN;
    }

    @Override
    public ItemDetailsLookup<Uri> getItemDetailsLookup(RecyclerView recyclerView) {
        // A new lookup tied to the given RecyclerView is made on each call.
        return new FileItemDetailsLookup(recyclerView);
    }

    /**
     * Category row: a storage location with its name, an optional readable path and a type icon;
     * it never shows progress.
     */
    private class RemoteCategoryViewHolder extends ClickableViewHolder<FileManagerRemoteCategoryListViewItem, RemoteListViewItem> {

        private final TextView name;
        private final TextView info;
        private final ImageView icon;

        public RemoteCategoryViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            info = view.findViewById(R.id.info);
            // The progress bar is hidden once, at construction, and nothing in this holder shows
            // it again.
            ProgressBar progressBar = view.findViewById(R.id.progress);
            progressBar.setVisibility(View.GONE);
        }

        protected void bind(ConnDeviceInfo deviceInfo, FileManagerRemoteCategoryListViewItem item, IRVItemClickListener<RemoteListViewItem> clickItem) {
            super.bind(item, clickItem);

            //name
            name.setText(item.getCategory().getName());

            //path
            info.setVisibility(View.GONE);
            // info starts hidden on each bind and is shown only when the item has a Uri and the
            // readable form of the category path differs from the item's name; a path that reads
            // the same as the name stays hidden.
            if (item.getUri() != null) {
                String dispPath = Utils.FileSystem.GetReadablePathFromUri(CatchApplication.getAppContext(), Uri.parse(item.getCategory().getPath()), false);
                if (dispPath != null && !dispPath.equals(item.getName())) {
                    info.setVisibility(View.VISIBLE);
                    info.setText(dispPath);
                }
            }

            //icon
            switch (item.getCategory().getType()) {
                // Downloads, albums and gallery rows hide the path whatever the check above
                // decided, while primary and other storage rows keep it.
                case PRIMARY:
                    icon.setImageResource(R.drawable.ic_primary_storage);
                    break;
                case OTHER:
                    icon.setImageResource(R.drawable.ic_folder);
                    break;
                case DOWNLOADS:
                    icon.setImageResource(R.drawable.ic_downloads);
                    info.setVisibility(View.GONE);
                    break;
                case ALBUMS:
                    icon.setImageResource(R.drawable.ic_album_picture);
                    info.setVisibility(View.GONE);
                    break;
                case GALLERY:
                    icon.setImageResource(R.drawable.ic_picture);
                    info.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Up row: arrow icon and the item's name, with no info line, no progress and no selection.
     */
    private static class RemoteFileUpViewHolder extends ClickableViewHolder<FileManagerRemoteUpListViewItem, RemoteListViewItem> {

        private final TextView name;
        private final TextView info;
        private final ImageView icon;

        public RemoteFileUpViewHolder(View view) {
            super(view);

            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            info = view.findViewById(R.id.info);
            ProgressBar progressBar = view.findViewById(R.id.progress);
            // The progress bar is hidden once, here, and bind never shows it.
            progressBar.setVisibility(View.GONE);
        }

        @Override
        protected void bind(FileManagerRemoteUpListViewItem item, IRVItemClickListener<RemoteListViewItem> clickItem) {
            super.bind(item, clickItem);

            //icon
            icon.setImageResource(R.drawable.ic_arrow_upward);

            //info
            info.setVisibility(View.GONE);

            //name
            name.setText(item.getName());
        }
    }

    /**
     * File or folder row showing name, size for files, a type icon or thumbnail, download progress
     * and a selection check; it also receives thumbnail results from ThumbnailQueue.
     */
    private class RemoteFileViewHolder extends SelectableViewHolder<FileManagerRemoteFileListViewItem, RemoteListViewItem> implements IThumbnailGot {

        private final Context context;
        private final CheckableListItem checkableItem;
        private final TextView info;
        private final TextView name;
        private final ImageView icon;
        private final ProgressBar progressBar;
        /**
         * The item bound most recently; thumbnail callbacks and recycle cleanup both read it, so
         * it changes whenever the holder is rebound.
         */
        FileManagerRemoteFileListViewItem item;
        /**
         * Type icon chosen at the last bind; it serves as Glide's placeholder and error image and
         * is restored on recycle.
         */
        private int iconRes;

        public RemoteFileViewHolder(View view) {
            super(view);

            this.context = view.getContext();
            checkableItem = view.findViewById(R.id.checkableItem);
            icon = view.findViewById(R.id.icon);
            name = view.findViewById(R.id.name);
            info = view.findViewById(R.id.info);
            progressBar = view.findViewById(R.id.progress);
        }

        @Override
        public void bind(FileManagerRemoteFileListViewItem item, IRVItemClickListener<RemoteListViewItem> clickItem, boolean isSelected) {
            super.bind(item, clickItem, isSelected);

            this.item = item;
            // An item with download info shows its progress; otherwise the bar is INVISIBLE, which
            // keeps its space in the layout.
            if (item.getFileDownloadInfo() == null) {
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(item.getFileDownloadInfo().getProgress());
            }

            //name
            name.setText(item.getFsItem().getName());

            //info
            info.setVisibility(View.GONE);

            //icon
            iconRes = R.drawable.ic_unknown;
            // Folders show no size. Files show their size from humanReadableByteCount and get an
            // icon chosen from the extension of the item name, and any type not listed gets
            // ic_unknown.
            if (item.getFsItem().isFolder()) {
                iconRes = R.drawable.ic_folder;
                info.setVisibility(View.GONE);
            } else {
                info.setVisibility(View.VISIBLE);

                info.setText(UtilsCommon.Convertor.humanReadableByteCount(item.getFsItem().getSize(), false));
                switch (FileHelperUtils.getFileTypeForExtension(FileHelperUtils.getFileExtension(item.getName()))) {
                    case IMAGE:
                        iconRes = R.drawable.ic_picture;
                        break;
                    case VIDEO:
                        iconRes = R.drawable.ic_video;
                        break;
                    case MUSIC:
                        iconRes = R.drawable.ic_music;
                        break;
                    case TEXT:
                        iconRes = R.drawable.ic_text;
                        break;
                    default:
                        iconRes = R.drawable.ic_unknown;
                        break;
                }
            }

            // Any thumbnail path already known is drawn first. A fetch on a new thread starts only
            // for image or video items with no path yet, and its result arrives in onThumbnailGot.
            // canHaveThumbnail reads the item's file type, not the extension used for the icon
            // above.
            loadThumbnail();
            if (canHaveThumbnail() && item.getThumbnailPath() == null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ThumbnailQueue.getInstance().getThumbnail(item, RemoteFileViewHolder.this);
                    }
                }).start();
            }

            name.setSelected(true);
            // Copies the tracker's state onto the item so both agree.
            item.isSelected = isSelected;
            checkableItem.check(isSelected);
        }

        /**
         * With a known path for an image or video, Glide loads it into a square sized to the
         * icon's height and keeps the type icon while loading or on failure; otherwise the type
         * icon is set directly.
         */
        private void loadThumbnail() {
            if (canHaveThumbnail() && item.getThumbnailPath() != null) {
                // The signature adds the file's last modification date to Glide's cache key, so a
                // changed file gets a new thumbnail instead of the cached one.
                Glide.with(context)
                        .load(item.getThumbnailPath())
                        .apply(new RequestOptions()
                                .placeholder(iconRes)
                                .error(iconRes)
                                .override(icon.getHeight(), icon.getHeight())
                                .signature(new ObjectKey(String.valueOf(item.getFsItem().getLastModDate())))
                                .centerCrop()
                                .dontAnimate())
                        .into(icon);
            } else {
                icon.setImageResource(iconRes);
            }
        }

        /**
         * Called from onViewRecycled; only rows that can have thumbnails need resetting, since
         * other rows already show just the type icon.
         */
        public void cleanupUi() {
            if (!canHaveThumbnail())
                return;

            icon.setImageResource(iconRes);
            removeFromThumbnailQueueAsync();
        }

        private void removeFromThumbnailQueueAsync() {
            if (!canHaveThumbnail())
                return;

            // The item is copied to a final local before the thread starts, so a rebind that
            // replaces this.item in the meantime does not change which item leaves the queue.
            final FileManagerRemoteFileListViewItem itemToRemove = item;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ThumbnailQueue.getInstance().removeFromQueue(itemToRemove);
                }
            }).start();
        }

        /**
         * False when no item is bound; otherwise true only for the IMAGE and VIDEO file types.
         */
        private boolean canHaveThumbnail() {
            if (item == null)
                return false;

            return item.getFileType() == FileType.IMAGE || item.getFileType() == FileType.VIDEO;
        }

        @Override
        public void onThumbnailGot(String filePath, String pathThumb, String thumbnailPath, int height) {
            // The result can arrive after the holder has been rebound to another item, so a path
            // that doesn't match the current item's path is dropped and the thumbnail never lands
            // on the wrong row.
            if (!item.getFsItem().getPath().equals(pathThumb))
                return;

            // The path is stored on the item and the image reloaded on the main thread, since
            // views must be updated there.
            UtilsCommon.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    item.setThumbnailPath(thumbnailPath);
                    loadThumbnail();
                }
            });
        }

        /**
         * Position and key come from the holder's adapter position when the selection library
         * asks.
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
                    RemoteListViewItem item = getItem(RemoteFileViewHolder.this.getAdapterPosition());
                    if (item != null)
                        return item.getUri();
                    else
                        return null;
                }
            };
        }
    }

    /**
     * Only file rows resolve to item details; category rows, the up row and empty space return
     * null, so the selection library finds no item there.
     */
    class FileItemDetailsLookup extends ItemDetailsLookup<Uri> {
        private final RecyclerView recyclerView;

        public FileItemDetailsLookup(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        public ItemDetails<Uri> getItemDetails(@NonNull MotionEvent event) {
            View view = recyclerView.findChildViewUnder(event.getX(), event.getY());
            if (view != null) {
                RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(view);
                if (viewHolder instanceof RemoteFileViewHolder) {
                    return ((RemoteFileViewHolder) recyclerView.getChildViewHolder(view)).getItemDetails();
                }
            }
            return null;
        }
    }
}
