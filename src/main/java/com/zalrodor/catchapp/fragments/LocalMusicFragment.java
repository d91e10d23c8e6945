/*
 * Shows the device's local audio library as a two-level RecyclerView list: first the albums, then,
 * after an album is tapped, an "up" row followed by that album's tracks. Loading runs through
 * GetAudioListAsyncTask. It calls GetAllMusic on a background thread, which queries the albums and
 * then posts the adapter changes to the UI thread. A MediaStore ContentObserver and the content
 * manager's file-change callbacks rebuild or refresh the list when audio changes. The fields
 * albums and openedAlbum are shared by all these paths; openedAlbum being non-null means the track
 * level is on screen. Send, delete and share read the Uri-keyed selection and expand any selected
 * album into its tracks.
 */
package com.zalrodor.catchapp.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.adapters.MusicAdapter;
import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.catchapp.enums.OpenedTab;
import com.zalrodor.catchapp.interfaces.OnBackPressedListener;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.MusicAlbumViewItem;
import com.zalrodor.catchapp.models.MusicTrackViewItem;
import com.zalrodor.catchapp.models.MusicUpViewItem;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.adapters.SelectableAdapter;
import com.zalrodor.common.filehelper.interfaces.IFileChangedHandler;
import com.zalrodor.common.filehelper.models.items.FileItem;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.interfaces.IRVItemClickListener;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.SaveTo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Music tab fragment. InitUI must run before the click, observer and selection paths, because they
 * dereference adapter and playerFragment, which are only assigned there.
 */
public class LocalMusicFragment extends LocalMediaStoreFragment<LocalListViewItem> implements SwipeRefreshLayout.OnRefreshListener, OnBackPressedListener, IFileChangedHandler {
    private RecyclerView recyclerView;
    private MusicAdapter adapter;

    /**
     * Album list from the latest query, replaced wholesale on every reload. The converter's result
     * can be null, and several paths check for that before using it.
     */
    private List<MusicAlbumViewItem> albums = new ArrayList<>();
    /**
     * Album whose tracks are currently listed, or null while the album level is shown; reload
     * paths look it up again by equals() to swap in the fresh instance.
     */
    private MusicAlbumViewItem openedAlbum = null;

    private AudioPlayerFragment playerFragment;

    private ContentObserver musicObserver;

    /**
     * Lets the SelectionTracker change a row's state only if the key or position maps to a real
     * adapter item and that item's canSetSelectedValue allows the new state; -1 means the key is
     * not in the adapter.
     */
    private final SelectionTracker.SelectionPredicate<Uri> selectionPredicate = new SelectionTracker.SelectionPredicate<Uri>() {
        @Override
        public boolean canSetStateForKey(Uri key, boolean nextState) {
            int position = adapter.getPositionForSelectionKey(key);
            if (position == -1)
                return false;
            LocalListViewItem item = adapter.getItem(position);
            if (item == null)
                return false;
            return item.canSetSelectedValue(nextState);
        }

        @Override
        public boolean canSetStateAtPosition(int position, boolean nextState) {
            if (position == -1)
                return false;
            LocalListViewItem item = adapter.getItem(position);
            if (item == null)
                return false;
            return item.canSetSelectedValue(nextState);
        }

        @Override
        public boolean canSelectMultiple() {
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The handler is registered only while resumed, so onFileRemoved and onFileChanged are
     * delivered only between onResume and onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        CatchApplication.getContentManager().addMusicChangedHandler(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        CatchApplication.getContentManager().removeMusicChangedHandler(this);
    }

    @Override
    protected void PrepareObservers() {
        // The Handler is created on the thread that calls PrepareObservers, so onChange callbacks
        // run on that thread's looper.
        musicObserver = new ContentObserver(new Handler()) {
            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                Log.i("!!!!!!!!!!", "MUSIC onChange: " + uri);
                // While multiselect is active, change notifications are ignored so the list and
                // its selection keys are not rebuilt under the user.
                if (isInMultiselectMode) {
                    super.onChange(selfChange, uri);
                    return;
                }
                final Handler handler;
                if (adapter == null)
                    return;
                // a single track uri (".../<id>") means a track itself was changed
                String trackUriPattern = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "/[0-9]+";
                if (uri.toString().matches(trackUriPattern)) {
                    Clear();

                    // Albums are requeried synchronously on this callback's thread before the list
                    // is refilled.
                    albums = Utils.Convertor.MusicAlbumItemsToMusicAlbumViewItems(FilesObserver.Media.getAllMusicAlbums(getContext()));

                    // With an album open, its fresh copy is found by equals(). If the album
                    // vanished or now has zero tracks, a full refresh runs; otherwise
                    // HandleItemClick reopens it so the new track list is shown.
                    if (openedAlbum != null) {
                        if (albums != null) {
                            boolean updatedOpenedAlbum = false;
                            for (MusicAlbumViewItem ai : albums) {
                                if (openedAlbum.equals(ai)) {
                                    updatedOpenedAlbum = true;
                                    UpdateOpenedAlbum(ai);
                                    break;
                                }
                            }
                            if (!updatedOpenedAlbum || openedAlbum.getTrackCount() == 0)
                                onRefresh();
                            else
                                HandleItemClick(openedAlbum);
                        }
                    } else {
                        if (albums == null) {
                            Clear();
                        } else {
                            adapter.addAll(albums);
                        }
                    }
                } else {
                    // Other URIs are handled after a 500 ms delay. The albums are requeried and
                    // compared with a copy of the previous list, and a refresh runs only if
                    // something differs.
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            boolean needRefresh = false;
                            ArrayList<MusicAlbumViewItem> oldAlbums = new ArrayList<>();
                            if (albums != null)
                                oldAlbums = new ArrayList<>(albums);

                            albums = Utils.Convertor.MusicAlbumItemsToMusicAlbumViewItems(FilesObserver.Media.getAllMusicAlbums(getContext()));
                            if (albums == null) {
                                Clear();
                            } else {
                                // Example: 5 old albums and 4 new ones give a count mismatch and a
                                // refresh. With 5 and 5, a refresh still runs if any album equal
                                // to an old one has a different track count, such as 3 becoming 2.
                                int newCnt = albums.size();
                                int oldCnt = oldAlbums.size();

                                if (newCnt == oldCnt) {
                                    for (MusicAlbumViewItem nai : albums) {
                                        for (MusicAlbumViewItem oai : oldAlbums) {
                                            if (nai.equals(oai) && nai.getTrackCount() != oai.getTrackCount()) {
                                                needRefresh = true;
                                                // This break leaves only the inner loop; the outer
                                                // loop keeps scanning, but needRefresh stays true
                                                // once set.
                                                break;
                                            }
                                        }
                                    }
                                } else
                                    needRefresh = true;
                            }
                            if (needRefresh)
                                onRefresh();
                        }
                    }, 500);
                }

                super.onChange(selfChange, uri);
            }
        };

        if (getContext() == null)
            return;
        // notifyForDescendants is true, so changes to individual track URIs under the audio
        // collection are reported too, which the track pattern above depends on.
        getContext().getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, musicObserver);
    }

    @Override
    protected void DestroyObservers() {
        if (getContext() == null)
            return;
        if (musicObserver != null)
            getContext().getContentResolver().unregisterContentObserver(musicObserver);
    }

    @Override
    public OpenedTab getTabType() {
        return OpenedTab.MUSIC;
    }

    @Override
    protected List<LocalListViewItem> GetAllListItems() {
        // Returns whatever the adapter holds at the current level: albums, or the up row plus
        // tracks.
        return adapter.getItems();
    }

    @Override
    protected int getMenuResource() {
        // A single selected track gets the singular menu. A single selected album gets the plural
        // menu, since it stands for several files, and so does any larger selection.
        if (getSelectionTracker().getSelection().size() == 1) {
            LocalListViewItem item = adapter.getItem(adapter.getPositionForSelectionKey(getSelectionTracker().getSelection().iterator().next()));
            if (item instanceof MusicAlbumViewItem)
                return R.menu.popup_menu_selected_local_listitems;
            return R.menu.popup_menu_selected_local_listitem;
        } else
            return R.menu.popup_menu_selected_local_listitems;
    }

    @Override
    protected SelectionTracker.SelectionPredicate<Uri> getSelectionPredicate() {
        return selectionPredicate;
    }

    @Override
    protected StorageStrategy<Uri> createParcelableStorage() {
        return StorageStrategy.createParcelableStorage(Uri.class);
    }

    /**
     * In multiselect mode a click only toggles the item's Uri in the tracker. Otherwise the player
     * is stopped and hidden, and the action depends on the item type: an album opens, a track
     * plays, and the up row returns to the album list.
     */
    private void HandleItemClick(LocalListViewItem item) {
        if (isInMultiselectMode) {
            if (getSelectionTracker().isSelected(item.getUri())) {
                getSelectionTracker().deselect(item.getUri());
            } else {
                getSelectionTracker().select(item.getUri());
            }
            return;
        }

        playerFragment.Stop();
        playerFragment.view.setVisibility(View.GONE);

        if (item instanceof MusicAlbumViewItem) {
            MusicAlbumViewItem ai = (MusicAlbumViewItem) item;
            Clear();

            // The up row is added first, so it sits at adapter position 0; onBackPressed relies on
            // that position to navigate back.
            FileItem fi = new FileItem(null, null, 0, 0, true);
            MusicUpViewItem upItem = new MusicUpViewItem(fi);
            adapter.add(upItem);
            adapter.addAll(ai.getTracks());

            TextView curAlbumName = view.findViewById(R.id.curAlbumName);
            curAlbumName.setText(ai.getAlbumName());

            openedAlbum = ai;
        } else if (item instanceof MusicTrackViewItem) {
            PlayTrack((MusicTrackViewItem) item);
        } else if (item instanceof MusicUpViewItem) {
            // Going back refills the adapter from the cached albums without requerying MediaStore.
            Clear();
            adapter.addAll(albums);
            TextView curAlbumName = view.findViewById(R.id.curAlbumName);
            curAlbumName.setText("");

            openedAlbum = null;
        }
    }

    /**
     * Removes the row at once. Half a second later, if the list is empty, or holds only the up row
     * of an emptied album, a full refresh reloads the library.
     */
    @Override
    protected void DeleteView(LocalListViewItem item) {
        adapter.delete(item);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter.getItemCount() == 0) {
                    onRefresh();
                } else if (adapter.getItemCount() == 1 && adapter.getItem(0) instanceof MusicUpViewItem) {
                    onRefresh();
                }
            }
        }, 500);

    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected SelectableAdapter<LocalListViewItem, Uri> getAdapter() {
        return adapter;
    }

    @Override
    protected View InitUI() {
        // Setup order matters here. The adapter must be set on the RecyclerView before
        // prepareSelectionTracker, and the player fragment is looked up in the child fragment
        // manager from the inflated layout. The cast on the next line requires the host activity
        // to be MainActivity.
        View curView = PutContent(R.layout.view_music_list);

        recyclerView = curView.findViewById(R.id.recyclerView);

        View emptyView = curView.findViewById(R.id.empty);
        adapter = new MusicAdapter(emptyView, getOnRecyclerViewItemClickListener());

        recyclerView.setAdapter(adapter);
        prepareSelectionTracker();

        playerFragment = (AudioPlayerFragment) getChildFragmentManager().findFragmentById(R.id.fragment_audio_player);
        ((MainActivity) getActivity()).AddOnBackPressedListener(OpenedTab.MUSIC, this);

        // Starts the first asynchronous load once the views exist.
        RefreshLocalMedia();
        return curView;
    }

    @Override
    protected void RefreshLocalMedia() {
        new GetAudioListAsyncTask(this).execute();
    }

    /**
     * Runs in doInBackground, so the MediaStore query happens off the UI thread. Only the adapter
     * and TextView work is posted to runOnUiThread, and it returns early if the fragment has no
     * context or activity.
     */
    private void GetAllMusic() {
        if (getContext() == null)
            return;
        ContentResolver cr = getContext().getContentResolver();
        if (cr == null)
            return;

        albums = Utils.Convertor.MusicAlbumItemsToMusicAlbumViewItems(FilesObserver.Media.getAllMusicAlbums(getContext()));

        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Returns early if the album title view cannot be found in the fragment view.
                TextView curAlbumName = view.findViewById(R.id.curAlbumName);
                if (curAlbumName == null)
                    return;
                curAlbumName.setText("");

                // If an album was open before the reload, it is reopened with fresh data when it
                // still exists. If it was removed, the view falls back to the album level with
                // openedAlbum cleared.
                if (openedAlbum != null) {
                    boolean updatedOpenedAlbum = false;
                    for (MusicAlbumViewItem ai : albums) {
                        if (ai.equals(openedAlbum)) {
                            updatedOpenedAlbum = true;
                            UpdateOpenedAlbum(ai);
                            break;
                        }
                    }
                    if (!updatedOpenedAlbum) {
                        openedAlbum = null;
                        adapter.addAll(albums);
                    } else
                        HandleItemClick(openedAlbum);

                } else {
                    if (albums == null)
                        return;
                    // Null entries in the album list are skipped when filling the adapter.
                    for (MusicAlbumViewItem ai : albums) {
                        if (ai != null)
                            adapter.add(ai);
                    }
                }
            }
        });
    }

    private void UpdateOpenedAlbum(MusicAlbumViewItem newAlbum) {
        openedAlbum = newAlbum;
    }

    private void PlayTrack(MusicTrackViewItem track) {
        playerFragment.Play(track);
    }

    /**
     * Each refresh also hides the audio player.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        playerFragment.Hide();
    }

    @Override
    protected ListViewItemType getListItemType() {
        return ListViewItemType.MUSIC;
    }

    @Override
    protected IRVItemClickListener<LocalListViewItem> getOnItemClickListener(final NetworkDevice forDevice, final SaveTo sendTo) {
        return new IRVItemClickListener<LocalListViewItem>() {
            @Override
            public void onItemClick(LocalListViewItem item) {
                HandleItemClick(item);
            }

            @Override
            public void onItemLongClick(LocalListViewItem item) {
            }
        };
    }

    /**
     * Builds the transfer list from the selection; a selected album contributes all of its tracks.
     * Example: two selected albums with 3 and 4 tracks produce 7 FSItems. The task is registered
     * with the application under a new id before SendOrSearch receives that id.
     */
    @Override
    protected void SendSelectedFiles(NetworkDevice forDevice, SaveTo sendTo, boolean deleteAfterSend) {

        FragmentActivity act = getActivity();
        if (!UtilsCommon.checkActivity(act))
            return;

        ArrayList<MusicTrackViewItem> selectedItems = new ArrayList<>();

        // An empty selection shows the generic error toast and sends nothing.
        if (getSelectionTracker().getSelection().size() == 0) {
            Toast.makeText(act, R.string.err_unexpected, Toast.LENGTH_SHORT).show();
            return;
        }

        for (Uri i : getSelectionTracker().getSelection()) {
            LocalListViewItem vi = adapter.getItem(adapter.getPositionForSelectionKey(i));
            if (vi instanceof MusicAlbumViewItem) {
                MusicAlbumViewItem ai = (MusicAlbumViewItem) vi;
                selectedItems.addAll(ai.getTracks());
            } else if (vi instanceof MusicTrackViewItem) {
                MusicTrackViewItem ti = (MusicTrackViewItem) vi;
                selectedItems.add(ti);
            }
        }

        // If nothing selected resolves to an album or track, the toast is shown and the floating
        // button is hidden.
        if (selectedItems.size() == 0) {
            Toast.makeText(act, R.string.err_unexpected, Toast.LENGTH_SHORT).show();
            HideFabButton();
            return;
        }

        List<FSItem> itemsToSend = new ArrayList<>();

        for (int i = 0; i < selectedItems.size(); i++) {
            FSItem fsItem = Utils.Convertor.MusicItemToFSItem(selectedItems.get(i).getRawItem());
            itemsToSend.add(fsItem);
        }

        int taskId = CoreUtils.GenerateTaskId();
        TaskToThrow task = new TaskToThrow(itemsToSend, taskId, sendTo, deleteAfterSend);
        CatchApplication.getApplication().addTaskToThrow(task);

        SendOrSearch(forDevice, taskId);
    }

    /**
     * Albums are expanded into their tracks, and any other selected item is taken as is. On API 30
     * and later all Uris go to deleteMediaApi30 in one call; older versions delete them one at a
     * time.
     */
    @Override
    protected void DeleteSelectedFiles() {
        if (getContext() == null)
            return;

        ArrayList<LocalListViewItem> selectedItems = new ArrayList<>();

        for (Uri i : getSelectionTracker().getSelection()) {
            LocalListViewItem vi = adapter.getItem(adapter.getPositionForSelectionKey(i));
            if (vi instanceof MusicAlbumViewItem) {
                MusicAlbumViewItem ai = (MusicAlbumViewItem) vi;
                selectedItems.addAll(ai.getTracks());
            } else {
                selectedItems.add(vi);
            }
        }

        List<Uri> uris = new ArrayList<>();

        for (LocalListViewItem item : selectedItems) {
            uris.add(item.getUri());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            FilesObserver.deleteMediaApi30(getContext(), getActivity(), uris);
        else {
            for (Uri uri : uris)
                FilesObserver.delete(getContext(), getActivity(), uri);
        }
    }

    /**
     * Expands albums into their tracks, the same way as deletion, and hands the collected Uris to
     * the shared share helper; it does nothing when nothing is selected.
     */
    @Override
    protected void ShareSelectedFiles() {
        if (getContext() == null)
            return;
        if (getSelectionTracker().getSelection().size() == 0)
            return;

        ArrayList<LocalListViewItem> selectedItems = new ArrayList<>();

        for (Uri i : getSelectionTracker().getSelection()) {
            LocalListViewItem vi = adapter.getItem(adapter.getPositionForSelectionKey(i));
            if (vi instanceof MusicAlbumViewItem) {
                MusicAlbumViewItem ai = (MusicAlbumViewItem) vi;
                selectedItems.addAll(ai.getTracks());
            } else {
                selectedItems.add(vi);
            }
        }

        ArrayList<Uri> uris = new ArrayList<>();

        for (LocalListViewItem item : selectedItems) {
            uris.add(item.getUri());
        }

        UtilsCommon.shareFiles(getContext(), uris);
    }

    /**
     * At the track level, position 0 holds the up row, so handling it as a click returns to the
     * albums. At the album level, back closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (openedAlbum != null) {
            HandleItemClick(adapter.getItem(0));
        } else {

            Activity activity = getActivity();
            if (activity != null)
                activity.finish();
        }
    }

    /**
     * Removals are ignored during multiselect so the selection survives; otherwise the whole list
     * is refreshed.
     */
    @Override
    public void onFileRemoved(Uri path) {
        if (isInMultiselectMode) {
            return;
        }
        onRefresh();
    }

    /**
     * Handled the same way as a removal: skipped in multiselect, otherwise a full refresh.
     */
    @Override
    public void onFileChanged(Uri oldPath, Uri newPath) {
        if (isInMultiselectMode) {
            return;
        }
        onRefresh();
    }

    @Override
    protected String getApi33Permission() {
        // Audio read permission requested on API 33 and later.
        return "android.permission.READ_MEDIA_AUDIO";
    }

    /**
     * Holds the fragment through a WeakReference, so a pending load does not keep the fragment
     * reachable. Both callbacks skip their work when the fragment has been collected or detached.
     */
    private static class GetAudioListAsyncTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<LocalMusicFragment> fragmentRef;

        GetAudioListAsyncTask(LocalMusicFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            LocalMusicFragment fragment = fragmentRef.get();

            if (fragment != null && !fragment.isDetached())
                fragment.GetAllMusic();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            LocalMusicFragment fragment = fragmentRef.get();

            if (fragment != null && !fragment.isDetached()) {
                // onPostExecute runs on the UI thread after the background query. It sets up
                // pull-to-refresh and stops its spinner, although the adapter updates posted by
                // GetAllMusic may still be queued.
                fragment.PrepareSwipeRefreshLayout(fragment);
                fragment.swipeRefreshLayout.setRefreshing(false);
            }
        }
    }

}
