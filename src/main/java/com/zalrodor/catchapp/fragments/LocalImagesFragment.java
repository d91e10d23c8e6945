/*
 * Shows the device's images in a grid that loads more as the user scrolls, and sends the user's
 * chosen images to a network device. The base class calls InitUI once access is granted. InitUI
 * builds the adapter from the content manager's image list, attaches the grid and the selection
 * tracker, and asks for the first page. The scroll listener asks for the next page when the last
 * cell comes into view, and lastOffset drops a repeat of the same nonzero offset.
 * SendSelectedFiles maps the selected Uri keys back to items, converts them to FSItems, registers
 * a task and passes its id to SendOrSearch.
 */
package com.zalrodor.catchapp.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.selection.SelectionPredicates;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.ShowMediaFileActivity;
import com.zalrodor.catchapp.adapters.MediaGridItemAdapter;
import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.catchapp.enums.OpenedTab;
import com.zalrodor.catchapp.interfaces.IRefreshableScrollingList;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.MediaGridViewItem;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.adapters.SelectableAdapter;
import com.zalrodor.common.interfaces.IRVItemClickListener;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.SaveTo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LocalImagesFragment extends LocalMediaStoreFragment<MediaGridViewItem> implements IRefreshableScrollingList {

    /**
     * This field, adapter and gridLayoutManager are null until InitUI first runs, which happens
     * only after access is granted.
     */
    private RecyclerView recyclerView;
    private MediaGridItemAdapter adapter;
    private GridLayoutManager gridLayoutManager;
    /**
     * Offset of the latest page request, e.g. if the adapter stays at 60 items while the user
     * keeps hitting the end, only the first request for 60 goes out.
     */
    private int lastOffset = 0;

    public LocalImagesFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The null check covers configuration changes while the no-permission view is shown. The
        // span count is read again so a configuration-specific column count takes effect.
        if (gridLayoutManager != null) gridLayoutManager.setSpanCount(getResources().getInteger(R.integer.gridColumnCount));
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void DestroyObservers() {
        // Counterpart of PrepareObservers: this fragment stops receiving image-change callbacks.
        CatchApplication.getContentManager().removeImageChangedHandler(this);
    }

    @Override
    protected void PrepareObservers() {
        // The base class calls this right after InitUI, so the adapter already exists when change
        // callbacks start calling getAdapter().
        CatchApplication.getContentManager().registerImagesObserver();
        CatchApplication.getContentManager().addImageChangedHandler(LocalImagesFragment.this);
    }

    @Override
    public OpenedTab getTabType() {
        return OpenedTab.IMAGES;
    }

    @Override
    protected List<MediaGridViewItem> GetAllListItems() {
        return adapter.getItems();
    }

    @Override
    protected int getMenuResource() {
        // Exactly one selected item picks the single-item menu; zero or several pick the
        // multi-item menu.
        if (getSelectionTracker().getSelection().size() == 1)
            return R.menu.popup_menu_selected_local_listitem;
        else
            return R.menu.popup_menu_selected_local_listitems;
    }

    @Override
    protected SelectionTracker.SelectionPredicate<Uri> getSelectionPredicate() {
        // Every item may be selected; keys are the items' Uris.
        return SelectionPredicates.createSelectAnything();
    }

    @Override
    protected StorageStrategy<Uri> createParcelableStorage() {
        // Selection keys are saved as Parcelable Uris so the tracker can keep the selection across
        // saved state.
        return StorageStrategy.createParcelableStorage(Uri.class);
    }

    @Override
    protected void DeleteView(MediaGridViewItem item) {
        adapter.delete(item);
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected SelectableAdapter<MediaGridViewItem, Uri> getAdapter() {
        return adapter;
    }

    @Override
    protected View InitUI() {
        // PutContent fills the same content slot that the base class uses for the no-permission
        // layout, replacing whatever was there.
        View localView = PutContent(R.layout.view_media_grid);

        recyclerView = localView.findViewById(R.id.recyclerView);
        View emptyView = localView.findViewById(R.id.empty);
        adapter = new MediaGridItemAdapter(emptyView, getOnRecyclerViewItemClickListener());
        // The base class's change callbacks pass only indices, never items, so the grid shows
        // whatever this list holds.
        adapter.setItems(CatchApplication.getContentManager().getImages());
        recyclerView.setAdapter(adapter);
        // Assigned inline so onConfigurationChanged and the scroll listener use this same manager.
        recyclerView.setLayoutManager(gridLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.gridColumnCount)));

        // Runs after recyclerView and adapter are set, because getRecyclerView and getAdapter
        // return those fields.
        prepareSelectionTracker();
        PrepareSwipeRefreshLayout(LocalImagesFragment.this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // load the next page once the last item becomes visible
                if (gridLayoutManager.findLastVisibleItemPosition() >= 0 && gridLayoutManager.findLastVisibleItemPosition() == gridLayoutManager.getItemCount() - 1) {
                    // The offset is the number of items already loaded. With 40 items and index 39
                    // visible, this asks for items from 40 on. The >= 0 test skips the case where
                    // nothing is laid out (position -1).
                    ShowLocalMedia(adapter.getItemCount());
                }
            }
        });

        // Initial load from offset 0.
        RefreshLocalMedia();

        return localView;
    }

    @Override
    protected void RefreshLocalMedia() {
        // Offset 0 always passes the repeat check in ShowLocalMedia, so a refresh reloads even if
        // the last request was also 0.
        ShowLocalMedia(0);
    }

    private void ShowLocalMedia(int offset) {
        // Without a context (fragment detached) no load is started.
        if (getContext() == null) return;

        // Example: two requests for 40 in a row send only one; 0 always goes through and resets
        // lastOffset, so 40 can be asked again after a refresh.
        if (offset != 0 && lastOffset == offset) return;

        lastOffset = offset;

        CatchApplication.getContentManager().tryLoadImagesAsync(getContext(), offset);
    }

    @Override
    protected ListViewItemType getListItemType() {
        return ListViewItemType.IMAGES;
    }

    @Override
    protected IRVItemClickListener<LocalListViewItem> getOnItemClickListener(final NetworkDevice deviceToSend, final SaveTo pathToSet) {
        return new IRVItemClickListener<LocalListViewItem>() {
            @Override
            public void onItemClick(LocalListViewItem item) {
                // In multiselect mode a tap toggles the item's Uri in the tracker instead of
                // opening it.
                if (isInMultiselectMode) {
                    if (getSelectionTracker().isSelected(item.getUri())) getSelectionTracker().deselect(item.getUri());
                    else getSelectionTracker().select(item.getUri());
                } else {
                    Intent intent = new Intent(getActivity(), ShowMediaFileActivity.class);
                    intent.putExtra("isVideo", false);
                    // The tapped item is handed to the viewer through the application object, not
                    // the intent, so it must be stored before startActivity.
                    CatchApplication.getApplication().setLastOpenedGalleryItem(item);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(LocalListViewItem item) {
            }
        };
    }

    @Override
    protected void SendSelectedFiles(final NetworkDevice deviceToSend, final SaveTo saveTo, boolean deleteAfterSend) {
        final FragmentActivity activity = getActivity();
        // Stops if the activity is not usable.
        if (!UtilsCommon.checkActivity(activity)) return;

        final ArrayList<MediaGridViewItem> items = new ArrayList<>();

        // An empty selection shows an error and sends nothing.
        if (getSelectionTracker().getSelection().size() == 0) {
            Toast.makeText(activity, R.string.err_unexpected, Toast.LENGTH_SHORT).show();
            return;
        }

        Iterator<Uri> iterator = getSelectionTracker().getSelection().iterator();
        while (iterator.hasNext()) {
            Uri current = iterator.next();
            // Each selection key is mapped back to its adapter item.
            items.add(adapter.getItem(adapter.getPositionForSelectionKey(current)));
        }

        if (items.size() == 0) {
            Toast.makeText(activity, R.string.err_folder_is_empty, Toast.LENGTH_SHORT).show();
            HideFabButton();
            return;
        }

        List<FSItem> listForSend = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            MediaGridViewItem item = items.get(i);
            // Items without a Uri are dropped, so listForSend may be shorter than items, or empty.
            if (item.getUri() == null) continue;
            listForSend.add(Utils.Convertor.GalleryItemToFSItem(item.getRawItem(), false, false));
        }

        // The task is registered on the application before SendOrSearch runs, since SendOrSearch
        // receives only the task id.
        int taskId = CoreUtils.GenerateTaskId();
        TaskToThrow taskToThrow = new TaskToThrow(listForSend, taskId, saveTo, deleteAfterSend);
        CatchApplication.getApplication().addTaskToThrow(taskToThrow);
        SendOrSearch(deviceToSend, taskId);
    }

    /**
     * Does nothing here, so a swipe refresh only reloads from offset 0 through RefreshLocalMedia.
     */
    @Override
    public void Clear() {

    }

    @Override
    protected String getApi33Permission() {
        // Used on API 33 and above; below that the base class checks WRITE_EXTERNAL_STORAGE
        // instead.
        return Manifest.permission.READ_MEDIA_IMAGES;
    }
}
