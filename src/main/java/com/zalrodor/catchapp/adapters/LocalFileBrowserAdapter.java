/*
 * Feeds a RecyclerView file browser with two row kinds. Footer items
 * (FileManagerLocalFooterListViewItem) get a helper layout with a button, and every other item
 * gets a file or folder row. getItemViewType picks the kind from the item's class and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder then asks the base class's
 * selection tracker whether the item's Uri is selected. Folder-like entries get fixed icons by
 * list item type. Image and video files get Glide thumbnails, other files get static icons, and
 * all files show a readable size. FileItemDetailsLookup maps touches to each holder's details so
 * selection works by Uri; the footer returns no details and so cannot be selected.
 */
package com.zalrodor.catchapp.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.ObjectKey;
import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.adapters.base.BaseListViewItemAdapter;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerCaughtFilesListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerLocalFooterListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerPermissionListViewItem;
import com.zalrodor.catchapp.view.CheckableListItem;
import com.zalrodor.common.interfaces.IRVItemClickListener;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.common.viewholders.SelectableViewHolder;

import java.security.InvalidParameterException;

public class LocalFileBrowserAdapter extends BaseListViewItemAdapter<FileManagerListViewItem> {
    /**
     * These two constants must agree between getItemViewType, which produces them, and
     * onCreateViewHolder, which consumes them.
     */
    private final static int TYPE_FOOTER = 0;
    private final static int TYPE_ITEM = 1;
    private IRVItemClickListener<LocalListViewItem> clickListener;

    public LocalFileBrowserAdapter(IRVItemClickListener<LocalListViewItem> clickListener) {
        super(null);
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public SelectableViewHolder<? extends FileManagerListViewItem, LocalListViewItem> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType; any value other than these two throws
        // InvalidParameterException.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_item_file_browser, parent, false);
            return new FileBrowserViewHolder(view);
        } else if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listview_file_browser_helper_view, parent, false);
            return new FileBrowserFooterViewHolder(view);
        }
        throw new InvalidParameterException("Unknown viewType: " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof FileBrowserViewHolder) {
            FileBrowserViewHolder viewHolder = (FileBrowserViewHolder) holder;

            FileManagerListViewItem item = getItem(position);
            if (item == null)
                return;

            // Without a selection tracker no row counts as selected; with one, the lookup is keyed
            // by the item's Uri.
            boolean selected = getSelectionTracker() != null && getSelectionTracker().isSelected(item.getUri());
            viewHolder.bind(item, clickListener, selected);
        } else if (holder instanceof FileBrowserFooterViewHolder) {
            FileBrowserFooterViewHolder viewHolder = (FileBrowserFooterViewHolder) holder;

            // The cast holds because this holder is created only for TYPE_FOOTER, which is
            // returned only for footer instances; false is passed since the footer is never
            // selectable.
            viewHolder.bind((FileManagerLocalFooterListViewItem) getItem(position), clickListener, false);
        } else {
            throw new InvalidParameterException("Unknown ViewHolder type: " + holder);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // A null item fails the instanceof check and is reported as TYPE_ITEM, so it gets a file
        // row whose bind returns early.
        FileManagerListViewItem item = getItem(position);

        if (item instanceof FileManagerLocalFooterListViewItem) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    @Override
    public ItemDetailsLookup<Uri> getItemDetailsLookup(RecyclerView recyclerView) {
        return new FileItemDetailsLookup(recyclerView);
    }

    class FileItemDetailsLookup extends ItemDetailsLookup<Uri> {
        private final RecyclerView recyclerView;

        public FileItemDetailsLookup(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public ItemDetails<Uri> getItemDetails(@NonNull MotionEvent e) {
            // With no child under the touch point this returns null, meaning no item. The cast
            // covers both holder kinds, since both extend SelectableViewHolder.
            View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (view != null) {
                return ((SelectableViewHolder<? extends FileManagerListViewItem, LocalListViewItem>) recyclerView.getChildViewHolder(view)).getItemDetails();
            }
            return null;
        }
    }

    class FileBrowserViewHolder extends SelectableViewHolder<FileManagerListViewItem, LocalListViewItem> {
        private final Context context;
        private final ImageView icon;
        private final TextView name;
        private final TextView info;
        private CheckableListItem checkableListItem;

        public FileBrowserViewHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();

            icon = itemView.findViewById(R.id.icon);
            name = itemView.findViewById(R.id.name);
            info = itemView.findViewById(R.id.info);
            checkableListItem = itemView.findViewById(R.id.checkableItem);
        }

        @Override
        protected void bind(FileManagerListViewItem item, IRVItemClickListener<LocalListViewItem> listener, boolean isSelected) {
            // The base bind runs first, even for a null item, before this method returns early.
            super.bind(item, listener, isSelected);
            if (item == null)
                return;

            // Copies the selection state into the model so the item itself reflects what the
            // tracker reports.
            item.isSelected = isSelected;

            name.setText(item.getName());
            name.setSelected(true); //enable ellipsizing with "marquee" effect
            // The text color is reset on every bind, because the caught-files case below switches
            // it to the error color and a recycled row would keep it.
            info.setTextColor(UtilsCommon.getColorByAttributeId(context, android.R.attr.textColorSecondary));

            // Rows start fully opaque; only an unavailable permission item drops to 0.5, which is
            // applied to the icon, name and info at the end.
            float alpha = 1f;
            if (item.isDirectory()) {
                // Cancels any Glide load still aimed at this icon, so a thumbnail requested for a
                // recycled file row cannot later replace the folder icon.
                Glide.with(context).clear(icon);

                info.setVisibility(View.GONE);
                info.setVisibility(View.VISIBLE);
                // Together these three lines leave the description visible; the FOLDER, LINK_UP
                // and ADD_MORE_FOLDERS cases hide it again.
                info.setText(item.getDescription());

                switch (item.getFileManagerListItemType()) {
                    case FILE: // we really shouldn't arrive here...
                        // In this case the icon is left as it was after the Glide clear, with no
                        // resource set.
                        Log.e("!!!!!!!!", "You're doing something very wrong! Treating directory as file!");
                        break;
                    case FOLDER:
                        icon.setImageResource(R.drawable.ic_folder);
                        info.setVisibility(View.GONE);
                        break;
                    case LINK_UP:
                        icon.setImageResource(R.drawable.ic_arrow_upward);
                        info.setVisibility(View.GONE);
                        break;
                    case LINK_PRIMARY_STORAGE:
                        icon.setImageResource(R.drawable.ic_root);
                        break;
                    case LINK_CAUGHT_FILES:
                        icon.setImageResource(R.drawable.ic_caught);
                        break;
                    case LINK_DCIM:
                        icon.setImageResource(R.drawable.ic_dcim);
                        break;
                    case LINK_DOWNLOADS:
                        icon.setImageResource(R.drawable.ic_downloads);
                        break;
                    case LINK_FILETYPE:
                        icon.setImageResource(R.drawable.ic_folder);
                        break;
                    case LINK_FSROOT:
                        icon.setImageResource(R.drawable.ic_root);
                        break;
                    case LINK_REMOVABLE_STORAGE:
                        icon.setImageResource(R.drawable.ic_sdcard);
                        break;
                    case LINK_ROOT_FOLDER:
                        icon.setImageResource(R.drawable.ic_folder);
                        break;
                    case ADD_MORE_FOLDERS:
                        icon.setImageResource(R.drawable.ic_add_folder);
                        info.setVisibility(View.GONE);
                        break;
                    case LINK_SANDBOX:
                        icon.setImageResource(R.drawable.ic_sandbox);
                        break;
                    // FOOTER_INFO sets no icon, so the image view keeps whatever it last held.
                    case FOOTER_INFO:
                        break;
                    default:
                        icon.setImageResource(R.drawable.ic_folder);
                }

                if (item instanceof FileManagerPermissionListViewItem && !((FileManagerPermissionListViewItem) item).isAvailable()) {
                    alpha = 0.5f;
                }

                if (item instanceof FileManagerCaughtFilesListViewItem && !((FileManagerCaughtFilesListViewItem) item).isAccessible()) {
                    // Appends the localized permission error in parentheses to the description,
                    // for example "Caught" becomes "Caught (<error text>)", and colors the text
                    // with the theme's error color.
                    info.setText(String.format("%s (%s)", info.getText(), CatchApplication.getAppContext().getString(R.string.err_permissions)));
                    info.setTextColor(UtilsCommon.getColorByAttributeId(context, R.attr.colorError));
                }
            } else if (item.getFileType() != null) {
                switch (item.getFileType()) {
                    case IMAGE:
                        // The thumbnail is requested as a square sized to the icon's current
                        // height, and the signature keyed on the last-modified date makes Glide
                        // load it again after the file changes.
                        Glide.with(context)
                                .load(item.getUri())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.ic_picture)
                                        .error(R.drawable.ic_picture)
                                        .override(icon.getHeight(), icon.getHeight())
                                        .signature(new ObjectKey(String.valueOf(item.getLastModDate())))
                                        .centerCrop()
                                        .dontAnimate()
                                )
                                .into(icon);
                        break;
                    case VIDEO:
                        // Same request as for images, with the video drawable as placeholder and
                        // error image.
                        Glide.with(context)
                                .load(item.getUri())
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.ic_video)
                                        .error(R.drawable.ic_video)
                                        .override(icon.getHeight(), icon.getHeight())
                                        .signature(new ObjectKey(String.valueOf(item.getLastModDate())))
                                        .centerCrop()
                                        .dontAnimate()
                                )
                                .into(icon);
                        break;
                    case MUSIC:
                        // Types without thumbnails first clear any pending Glide request so it
                        // cannot overwrite the static icon.
                        Glide.with(context)
                                .clear(icon);

                        icon.setImageResource(R.drawable.ic_music);
                        break;
                    case TEXT:
                        Glide.with(context)
                                .clear(icon);

                        icon.setImageResource(R.drawable.ic_text);
                        break;
                    default:
                        Glide.with(context)
                                .clear(icon);

                        icon.setImageResource(R.drawable.ic_unknown);
                }
                info.setVisibility(View.VISIBLE);
                // The info line shows the file size as formatted by
                // UtilsCommon.Convertor.humanReadableByteCount.
                info.setText(UtilsCommon.Convertor.humanReadableByteCount(item.getFullFileSize(), false));
            } else {
                return;
            }

            // Reached by both directories and typed files; files always keep alpha 1.
            icon.setAlpha(alpha);
            name.setAlpha(alpha);
            info.setAlpha(alpha);

            // The checkable widget mirrors the selection state passed into bind.
            checkableListItem.check(isSelected);
        }

        @Override
        public ItemDetailsLookup.ItemDetails<Uri> getItemDetails() {
            // The position is the adapter position, and the key is the Uri of the item at that
            // position, or null when no item is found there.
            return new ItemDetailsLookup.ItemDetails<Uri>() {
                @Override
                public int getPosition() {
                    return getAdapterPosition();
                }

                @Override
                public Uri getSelectionKey() {
                    LocalListViewItem item = LocalFileBrowserAdapter.this.getItem(FileBrowserViewHolder.this.getAdapterPosition());
                    if (item != null) {
                        return item.getUri();
                    } else {
                        return null;
                    }
                }
            };
        }
    }

    class FileBrowserFooterViewHolder extends SelectableViewHolder<FileManagerLocalFooterListViewItem, LocalListViewItem> {

        public FileBrowserFooterViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        @Override
        protected void bind(FileManagerLocalFooterListViewItem item, IRVItemClickListener<LocalListViewItem> listener, boolean isSelected) {
            super.bind(item, listener, isSelected);

            // The row itself does not take clicks; only the helper button forwards a click,
            // passing the footer item to the listener.
            itemView.setClickable(false);
            Button button = itemView.findViewById(R.id.helperViewBnt);

            button.setClickable(true);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }

        @Override
        public ItemDetailsLookup.ItemDetails<? extends Parcelable> getItemDetails() {
            // Returning null details keeps the footer out of touch selection.
            return null;
        }
    }
}
