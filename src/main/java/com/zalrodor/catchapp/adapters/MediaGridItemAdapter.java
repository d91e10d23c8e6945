/*
 * Shows local media as a grid of checkable cells, all of one view type. Each cell's image is
 * loaded by Glide from the item's Uri. Video items show a play icon, and the fallback image on a
 * load error is a video or picture drawable depending on the type. The base class's selection
 * tracker, keyed by Uri, decides each cell's checked state. MediaItemDetailsLookup maps touches to
 * the holder's details so the selection library can select cells.
 */
package com.zalrodor.catchapp.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.adapters.base.BaseListViewItemAdapter;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.MediaGridViewItem;
import com.zalrodor.catchapp.view.CheckableGridItem;
import com.zalrodor.common.filehelper.enums.FileType;
import com.zalrodor.common.interfaces.IRVItemClickListener;
import com.zalrodor.common.viewholders.SelectableViewHolder;

public class MediaGridItemAdapter extends BaseListViewItemAdapter<MediaGridViewItem> {
    private IRVItemClickListener<LocalListViewItem> clickListener;

    public MediaGridItemAdapter(View view, IRVItemClickListener<LocalListViewItem> clickListener) {
        super(view);
        this.clickListener = clickListener;
    }

    @Override
    public ItemDetailsLookup<Uri> getItemDetailsLookup(RecyclerView recyclerView) {
        return new MediaItemDetailsLookup(recyclerView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_local_media, parent, false);

        return new MediaGridItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates MediaGridItemViewHolder, so this check always
        // passes; any other holder would be skipped without binding.
        if (holder instanceof MediaGridItemViewHolder) {
            MediaGridItemViewHolder viewHolder = (MediaGridItemViewHolder) holder;
            MediaGridViewItem item = getItem(position);
            if (item == null)
                return;
            // With no selection tracker every cell is unselected; with one, selection is looked up
            // by the item's Uri.
            boolean selected = getSelectionTracker() != null && getSelectionTracker().isSelected(item.getUri());
            viewHolder.bind(item, clickListener, selected);
        }
    }

    class MediaItemDetailsLookup extends ItemDetailsLookup<Uri> {
        private final RecyclerView recyclerView;

        public MediaItemDetailsLookup(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public ItemDetails<Uri> getItemDetails(@NonNull MotionEvent e) {
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                // The cast holds because this adapter creates no other holder type.
                return ((MediaGridItemAdapter.MediaGridItemViewHolder) recyclerView.getChildViewHolder(view)).getItemDetails();
            }
            return null;
        }
    }

    class MediaGridItemViewHolder extends SelectableViewHolder<MediaGridViewItem, LocalListViewItem> {
        private final Context context;
        private final CheckableGridItem checkableGridItem;

        public MediaGridItemViewHolder(@NonNull View itemView) {
            super(itemView);

            context = itemView.getContext();

            checkableGridItem = itemView.findViewById(R.id.checkableItem);
        }

        @Override
        public void bind(MediaGridViewItem item, IRVItemClickListener<LocalListViewItem> listener, boolean isSelected) {
            super.bind(item, listener, isSelected);

            // The image is cleared before the null check, so a recycled cell never shows the
            // previous item's picture, even when the new item is null.
            checkableGridItem.GetImageView().setImageBitmap(null);
            if (item == null)
                return;

            // Stores the selection state on the model and reflects it in the check mark.
            item.isSelected = isSelected;
            checkableGridItem.check(isSelected);

            int resID;
            // Only VIDEO shows the play icon and uses the video error drawable; every other type,
            // null included, hides the icon and uses the picture drawable. INVISIBLE keeps the
            // icon's layout space.
            if (item.getFileType() == FileType.VIDEO) {
                checkableGridItem.SetPlayIcoVisibility(View.VISIBLE);
                resID = R.drawable.ic_unknown_vid;
            } else {
                checkableGridItem.SetPlayIcoVisibility(View.INVISIBLE);
                resID = R.drawable.ic_unknown_pic;
            }

            // No placeholder is set, so the cell stays blank until the load finishes. The
            // signature keyed on the last-modified date makes Glide load the image again after the
            // file changes.
            Glide.with(context)
                    .load(item.getUri())
                    .dontAnimate()
                    .apply(new RequestOptions()
                                    .signature(new ObjectKey(String.valueOf(item.getLastModDate())))
                                    .error(resID)
                                    .centerCrop()
                    )
                    .into(checkableGridItem.GetImageView());
        }

        @Override
        public ItemDetailsLookup.ItemDetails<Uri> getItemDetails() {
            // The position is the adapter position, and the selection key is the Uri of the item
            // there, or null when no item is found.
            return new ItemDetailsLookup.ItemDetails<Uri>() {
                @Override
                public int getPosition() {
                    return getAdapterPosition();
                }

                @Override
                public Uri getSelectionKey() {
                    LocalListViewItem item = MediaGridItemAdapter.this.getItem(MediaGridItemViewHolder.this.getAdapterPosition());
                    if (item != null) {
                        return item.getUri();
                    } else {
                        return null;
                    }
                }
            };
        }
    }
}
