/*
 * Shows the device's videos in a grid that loads page by page as the user scrolls. The grid starts
 * from the content manager's current video list and asks for more when the last cell comes into
 * view. Selection keys are item Uris. A tap toggles selection in multiselect mode; otherwise it
 * opens the media viewer. Sending turns the selected items into FSItems inside a TaskToThrow,
 * registers it with the application under a new task id, and passes that id to SendOrSearch.
 */
package com.zalrodor.catchapp.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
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
import java.util.List;

public class LocalVideosFragment extends LocalMediaStoreFragment<MediaGridViewItem> implements IRefreshableScrollingList {
    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private MediaGridItemAdapter adapter;

    private ContentObserver videosObserver;

    private long initialMediaContentId = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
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
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Re-reads the column count from resources, so the grid follows any configuration-specific
        // value after rotation or resize.
        if(gridLayoutManager != null) {
            gridLayoutManager.setSpanCount(getResources().getInteger(R.integer.gridColumnCount));
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void PrepareObservers() {
        // Registers the video observer with the content manager and subscribes this fragment to
        // video changes.
        CatchApplication.getContentManager().registerVideosObserver();
        CatchApplication.getContentManager().addVideoChangedHandler(this);
    }

    @Override
    protected void DestroyObservers() {
        // Unsubscribes this fragment so the content manager stops calling back into it after
        // destroy.
        CatchApplication.getContentManager().removeVideoChangedHandler(this);
    }

    @Override
    public OpenedTab getTabType() {
        return OpenedTab.VIDEO;
    }

    @Override
    protected List<MediaGridViewItem> GetAllListItems() {
        // Returns only what the adapter holds, which is the pages loaded so far rather than every
        // video on the device.
        return adapter.getItems();
    }

    @Override
    protected int getMenuResource() {
        // Exactly one selected item gets the single-item menu; zero or several get the multi-item
        // menu.
        if(getSelectionTracker().getSelection().size() == 1) {
            return R.menu.popup_menu_selected_local_listitem;
        } else {
            return R.menu.popup_menu_selected_local_listitems;
        }
    }

    @Override
    protected SelectionTracker.SelectionPredicate<Uri> getSelectionPredicate() {
        return SelectionPredicates.createSelectAnything();
    }

    @Override
    protected StorageStrategy<Uri> createParcelableStorage() {
        // Stores Uri keys as parcelables, so the selection can be saved and restored with the
        // fragment state.
        return StorageStrategy.createParcelableStorage(Uri.class);
    }

    @Override
    protected void DeleteView(MediaGridViewItem v) {
        adapter.delete(v);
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
        View view = PutContent(R.layout.view_media_grid);

        recyclerView = view.findViewById(R.id.recyclerView);

        View emptyView = view.findViewById(R.id.empty);
        adapter = new MediaGridItemAdapter(emptyView, getOnRecyclerViewItemClickListener());
        // Seeds the grid with whatever videos the content manager already holds, before the first
        // load below.
        adapter.setItems(CatchApplication.getContentManager().getVideos());


        recyclerView.setAdapter(adapter);
        gridLayoutManager = new GridLayoutManager(getContext(), getResources().getInteger(R.integer.gridColumnCount));
        recyclerView.setLayoutManager(gridLayoutManager);

        // Runs after recyclerView and adapter are assigned, because getRecyclerView and getAdapter
        // just return these fields.
        prepareSelectionTracker();

        PrepareSwipeRefreshLayout(this);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // findLastVisibleItemPosition gives -1 when no cell is laid out, hence the >= 0
                // test. For example, with 60 items loaded and position 59 visible, this requests
                // ShowLocalMedia(60). Further scroll events at the bottom repeat that offset and
                // are dropped.
                if (gridLayoutManager.findLastVisibleItemPosition() >= 0 && gridLayoutManager.findLastVisibleItemPosition() == gridLayoutManager.getItemCount() - 1) {
                    ShowLocalMedia(adapter.getItemCount());
                }
            }
        });

        // Starts the first load from offset 0.
        RefreshLocalMedia();

        return view;
    }

    /**
     * Offset of the last page requested; 0 after a refresh.
     */
    private int lastOffset = 0;
    @Override
    protected void RefreshLocalMedia() {
        ShowLocalMedia(0);
    }

    private void ShowLocalMedia(int offset) {
        if(getContext() == null) {
            return;
        }

        // Offset 0 always passes, so a refresh is never skipped, and it resets lastOffset. A
        // nonzero offset equal to the previous one is ignored. Trace: refresh, then 60, then 60
        // again (dropped), then 120 once the adapter has grown.
        if(offset == 0) {
        } else if(lastOffset == offset) {
            return;
        }
        lastOffset = offset;

        // Only starts an asynchronous load; nothing is added to the adapter here.
        CatchApplication.getContentManager().tryLoadVideosAsync(getContext(), offset);
    }

    @Override
    public void Clear() {

    }

    @Override
    protected ListViewItemType getListItemType() {
        return ListViewItemType.VIDEOS;
    }

    @Override
    protected String getApi33Permission() {
        // Runtime permission used for reading videos on API level 33 and above.
        return Manifest.permission.READ_MEDIA_VIDEO;
    }

    @Override
    protected IRVItemClickListener<LocalListViewItem> getOnItemClickListener(NetworkDevice targetDevice, SaveTo saveTo) {
        return new IRVItemClickListener<LocalListViewItem>() {
            @Override
            public void onItemClick(LocalListViewItem item) {
            // In multiselect mode a tap toggles the item's Uri in the tracker instead of opening
            // it.
            if(isInMultiselectMode) {
                if(getSelectionTracker().isSelected(item.getUri())) {
                    getSelectionTracker().deselect(item.getUri());
                } else {
                    getSelectionTracker().select(item.getUri());
                }
            } else {
                Intent intent = new Intent(getActivity(), ShowMediaFileActivity.class);
                intent.putExtra("isVideo", true);

                // The tapped item is handed over through the application object. The intent
                // carries only the isVideo flag.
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
    protected void SendSelectedFiles(NetworkDevice targetDevice, SaveTo saveTo, boolean deleteAfterSend) {
        FragmentActivity activity = getActivity();
        // Returns without a message when the activity check fails.
        if(!UtilsCommon.checkActivity(activity)) {
            return;
        }

        ArrayList<MediaGridViewItem> items = new ArrayList<>();

        // An empty selection is reported as an unexpected error rather than sending an empty task.
        if(getSelectionTracker().getSelection().size() == 0) {
            Toast.makeText(activity, R.string.err_unexpected, Toast.LENGTH_SHORT).show();
            return;
        }

        for(Uri u : getSelectionTracker().getSelection()) {
            MediaGridViewItem rawItem = getAdapter().getItem(adapter.getPositionForSelectionKey(u));
            items.add(rawItem);
        }

        if(items.size() == 0) {
            Toast.makeText(activity, R.string.err_folder_is_empty, Toast.LENGTH_SHORT).show();
            HideFabButton();
            return;
        }

        List<FSItem> selected = new ArrayList<>();

        for(int i=0;i<items.size();i++) {
                MediaGridViewItem lvi = items.get(i);

                // Items without a Uri are left out of the task, so it can hold fewer files than
                // were selected.
                if(lvi.getUri() == null) {
                    continue;
                }

                FSItem fsItem = Utils.Convertor.GalleryItemToFSItem(lvi.getRawItem(), false, false);
                selected.add(fsItem);
        }

        int newTaskId = CoreUtils.GenerateTaskId();
        TaskToThrow taskToThrow = new TaskToThrow(selected, newTaskId, saveTo, deleteAfterSend);

        // The task is registered before SendOrSearch, which passes on only its id. Both the direct
        // send and the discovery path look the task up from that id.
        CatchApplication.getApplication().addTaskToThrow(taskToThrow);

        SendOrSearch(targetDevice, newTaskId);
    }
}
