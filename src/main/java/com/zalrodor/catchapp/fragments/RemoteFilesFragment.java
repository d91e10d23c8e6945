/*
 * Browses a remote device's files through the connection library, first as a list of categories
 * and then as the folders and files inside the chosen category, with actions to download, open,
 * rename, delete, create folders and upload. Navigation goes through RequestContent, which sets
 * isBusy, unsubscribes from progress for the rows on screen, and asks for either the categories
 * (null target) or a folder's content (on a new thread). The results arrive later through the
 * IBrowseResponseHandler callbacks. These drop events for other device ids, clear isBusy and
 * rebuild the adapter on the UI thread. openedCategory, wantedTarget, currentParent and
 * currentVisiblePathArray together record where the user is. Handlers are registered in
 * onCreateView and removed in onDestroy, while device and adapter are only assigned in
 * onActivityCreated.
 */
package com.zalrodor.catchapp.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.BrowseDeviceActivity;
import com.zalrodor.catchapp.adapters.RemoteFileBrowserAdapter;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.BrowseMenuType;
import com.zalrodor.catchapp.enums.OpenedTab;
import com.zalrodor.catchapp.interfaces.IFileRenamedHandler;
import com.zalrodor.catchapp.interfaces.IRefreshableScrollingList;
import com.zalrodor.catchapp.interfaces.OnBackPressedListener;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.RemoteListViewItem;
import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerRemoteCategoryListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerRemoteFileListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerRemoteUpListViewItem;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchcore.models.FileDownloadInfo;
import com.zalrodor.catchcore.models.Target;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.adapters.SelectableAdapter;
import com.zalrodor.common.filehelper.models.items.FileItem;
import com.zalrodor.common.filehelper.tools.FileHelperUtils;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.interfaces.IRVItemClickListener;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.BrowseCategoryType;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.enums.EPostAction;
import com.zalrodor.connectionlib.interfaces.IBrowseResponseHandler;
import com.zalrodor.connectionlib.interfaces.IOpenRemoteFile;
import com.zalrodor.connectionlib.interfaces.global.ITaskSendingFinished;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;
import com.zalrodor.connectionlib.models.DownloadTask;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.FTFSCategory;
import com.zalrodor.connectionlib.models.FTFSList;
import com.zalrodor.connectionlib.models.FileFormat;
import com.zalrodor.connectionlib.models.SaveTo;
import com.zalrodor.connectionlib.models.SendingTask;
import com.zalrodor.connectionlib.models.TaskIdent;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * List rows are RemoteListViewItem and selection keys are Uri, which matches the parcelable Uri
 * storage and the Uri-based selection predicate below.
 */
public class RemoteFilesFragment extends RefreshableListFragment<RemoteListViewItem, Uri>
        implements OnBackPressedListener, IRefreshableScrollingList, IBrowseResponseHandler, ITaskSendingFinished,
        IOpenRemoteFile {

    private RemoteFileBrowserAdapter adapter;
    private NetworkDevice device;
    /**
     * The category the user is inside, or null while the category list is shown. Menus, downloads,
     * renames, sorting and folder creation all dereference it, so they assume a category is open.
     */
    private FTFSCategory openedCategory;
    /**
     * Where back navigation goes. addUpItem sets it from the listing's parent, and it is null when
     * the up row leads to the category list.
     */
    private Target currentParent;
    /**
     * True from RequestContent or DeleteSelectedFiles until the matching finished callback. While
     * it is set, new listing and delete requests return without doing anything, and
     * onCategoryFound drops categories when it is false.
     */
    private boolean isBusy;
    /**
     * The folder or category most recently requested. onRefresh re-requests it, and it is the
     * destination for CreateFolder and uploads; null stands for the category list.
     */
    private Target wantedTarget;
    /**
     * Pixel height of the theme's listPreferredItemHeight, filled in by onCreateView and left at 0
     * if the activity check fails.
     */
    private int iconHeight;
    private TextView curFullPathTextView;
    /**
     * One display name per level entered, joined with '/' for the path bar. Category and folder
     * clicks append to it, going up pops one name, and returning to the categories clears it.
     */
    private List<String> currentVisiblePathArray = new ArrayList<>();

    /**
     * Picks the action-mode menu in a fixed order: no category open, then iOS devices outside
     * DOWNLOADS, then a single selection, then several. Returns 0 when the single selected row
     * cannot be found.
     */
    @Override
    protected int getMenuResource() {
        // With no category open the selected rows are categories, so the partial menu resource is
        // used.
        if (openedCategory == null) {
            return R.menu.popup_menu_selected_remote_listitems_partial;
        }

        // On iOS devices every category except DOWNLOADS uses the plural menu, whatever the
        // selection size.
        if (device.getConnDeviceInfo().getDeviceType() == DeviceType.eIOSDevType &&
                openedCategory.getType() != BrowseCategoryType.DOWNLOADS) {
            return R.menu.popup_menu_selected_remote_listitems;
        }

        // One selected row: a folder inside ALBUMS or a failed lookup gets the plural menu.
        // Otherwise the single-item menu is used, or its downloading variant when the row carries
        // FileDownloadInfo.
        if (getSelectionTracker().getSelection().size() == 1) {
            final FSItem[] items = getSelectedRemoteListItems();
            if (items != null) {
                if (openedCategory.getType() == BrowseCategoryType.ALBUMS && items[0].isFolder()) {
                    return R.menu.popup_menu_selected_remote_listitems;
                }
            } else {
                return R.menu.popup_menu_selected_remote_listitems;
            }

            Uri uri = getSelectionTracker().getSelection().iterator().next();
            final RemoteFileBrowserAdapter fileBrowserAdapter = adapter;
            final RemoteListViewItem item = fileBrowserAdapter.getItem(fileBrowserAdapter.getPositionForSelectionKey(uri));
            if (item == null) {
                Toast.makeText(getContext(), R.string.err_unexpected, Toast.LENGTH_SHORT).show();
                return 0;
            }

            if (item.getFileDownloadInfo() == null) {
                return R.menu.popup_menu_selected_remote_listitem;
            } else {
                return R.menu.popup_menu_selected_remote_listitem_downloading;
            }
        }

        // Several selected rows: one downloading row is enough to switch to the downloading menu.
        // Rows that cannot be looked up count as not downloading.
        boolean hasDownloadingItems = false;
        for (Uri uri : getSelectionTracker().getSelection()) {
            final RemoteFileBrowserAdapter fileBrowserAdapter = adapter;
            final RemoteListViewItem item = fileBrowserAdapter.getItem(fileBrowserAdapter.getPositionForSelectionKey(uri));
            if (item == null || item.getFileDownloadInfo() == null) {
                continue;
            }

            hasDownloadingItems = true;
            break;
        }

        if (hasDownloadingItems) {
            return R.menu.popup_menu_selected_remote_listitems_downloading;
        }

        return R.menu.popup_menu_selected_remote_listitems;
    }

    /**
     * Plain clicks go to HandleItemClick, which also toggles selection in multi-select mode. Long
     * clicks do nothing here.
     */
    @Override
    protected IRVItemClickListener<RemoteListViewItem> getOnRecyclerViewItemClickListener() {
        return new IRVItemClickListener<RemoteListViewItem>() {
            @Override
            public void onItemClick(RemoteListViewItem item) {
                HandleItemClick(item);
            }

            @Override
            public void onItemLongClick(RemoteListViewItem item) {

            }
        };
    }

    private RecyclerView recyclerView;

    @Override
    protected SelectionTracker.SelectionPredicate<Uri> getSelectionPredicate() {
        return selectionPredicate;
    }

    /**
     * Each row decides through canSetSelectedValue. A key with no position (-1) or a position with
     * no row cannot change state, so stale keys from a replaced listing are refused.
     */
    private final SelectionTracker.SelectionPredicate<Uri> selectionPredicate = new SelectionTracker.SelectionPredicate<Uri>() {
        @Override
        public boolean canSetStateForKey(Uri key, boolean nextState) {
            final int position = adapter.getPositionForSelectionKey(key);
            if (position == -1) {
                return false;
            }

            final RemoteListViewItem item = adapter.getItem(position);
            if (item == null) {
                return false;
            }

            return item.canSetSelectedValue(nextState);
        }

        @Override
        public boolean canSetStateAtPosition(int position, boolean nextState) {
            if (position == -1) {
                return false;
            }

            final RemoteListViewItem item = adapter.getItem(position);
            if (item == null) {
                return false;
            }

            return item.canSetSelectedValue(nextState);
        }

        @Override
        public boolean canSelectMultiple() {
            return true;
        }
    };

    /**
     * Uri is Parcelable, so the tracker can save selected keys in the instance state.
     */
    @Override
    protected StorageStrategy<Uri> createParcelableStorage() {
        return StorageStrategy.createParcelableStorage(Uri.class);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = super.onCreateView(inflater, container, savedInstanceState);
        // PutContent supplies the container with view_file_browser in it, and the list and path
        // bar are looked up there.
        View mainContainer = PutContent(R.layout.view_file_browser);

        recyclerView = mainContainer.findViewById(R.id.recyclerView);
        curFullPathTextView = mainContainer.findViewById(R.id.curFullPath);
        curFullPathTextView.setSelected(true); // to enable marquee feature

        PrepareSwipeRefreshLayout(this);

        // Browse and open-file callbacks are registered here and removed in onDestroy. Callbacks
        // arriving before onActivityCreated would find device still null.
        CatchApplication.getCallbackHandler().addBrowseResponseHandler(this);
        CatchApplication.getCallbackHandler().addOpenRemoteFileHandler(this);

        if (UtilsCommon.checkActivity(getActivity())) {
            // Resolves the theme's preferred list item height and converts the dimension to pixels
            // with the default display's metrics.
            final TypedValue typedValue = new TypedValue();
            getActivity().getTheme().resolveAttribute(android.R.attr.listPreferredItemHeight, typedValue, true);
            TypedValue.coerceToString(typedValue.type, typedValue.data);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            iconHeight = (int) typedValue.getDimension(displayMetrics);
        }

        return res;
    }

    @Override
    public void onDestroy() {
        // Ends the device's browse session and unregisters all three handler kinds, including the
        // sending-finished handler that UploadToSelectedDirectory may have added.
        super.onDestroy();

        if (device != null) {
            CatchApplication.getConnectionLibHandler().FinishBrowse(device.getDeviceId());
        }
        CatchApplication.getCallbackHandler().removeBrowseResponseHandler(this);
        CatchApplication.getCallbackHandler().removeOpenRemoteFileHandler(this);
        CatchApplication.getCallbackHandler().removeTaskSendingFinishedHandler(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // Only a BrowseDeviceActivity supplies the device; with any other host nothing is set up.
        // A null device closes the activity before an adapter exists.
        if (activity instanceof BrowseDeviceActivity && UtilsCommon.checkActivity(activity)) {
            final BrowseDeviceActivity browseDeviceActivity = (BrowseDeviceActivity) activity;
            device = browseDeviceActivity.GetDevice();
            if (device == null) {
                browseDeviceActivity.finish();
                return;
            }

            PrepareRecyclerView();
            // A null target asks for the category list, the first screen.
            RequestContent(null);

            // The toolbar's create-folder and upload buttons call back into this fragment. Both
            // need an open folder in wantedTarget.
            browseDeviceActivity.SetToolbarCreateFolderClickListener(new Runnable() {
                @Override
                public void run() {
                    CreateFolder();
                }
            });

            browseDeviceActivity.SetToolbarUploadClickListener(new Runnable() {
                @Override
                public void run() {
                    UploadToSelectedDirectory();
                }
            });
        }
    }

    /**
     * The adapter needs the device's connection info, so it can only be built once device is
     * known. The selection tracker is then built on top of it.
     */
    private void PrepareRecyclerView() {
        adapter = new RemoteFileBrowserAdapter(device.getConnDeviceInfo(), getOnRecyclerViewItemClickListener());
        recyclerView.setAdapter(adapter);
        prepareSelectionTracker();
    }

    private void HandleItemClick(BaseListViewItem item) {
        // In multi-select mode a tap only toggles the row's selection and never navigates.
        if (isInMultiselectMode) {
            if (getSelectionTracker().isSelected(item.getUri())) {
                getSelectionTracker().deselect(item.getUri());
            } else {
                getSelectionTracker().select(item.getUri());
            }
            return;
        }

        // Opening a category clears the list and pushes the category name onto the path bar before
        // the request. The category itself becomes wantedTarget.
        if (item instanceof FileManagerRemoteCategoryListViewItem) {
            final FileManagerRemoteCategoryListViewItem categoryItem = (FileManagerRemoteCategoryListViewItem) item;
            openedCategory = categoryItem.getCategory();
            adapter.clear();
            wantedTarget = new Target(categoryItem.getCategory());
            addOpenedPath(categoryItem.getCategory().getName());
            RequestContent(wantedTarget);
        } else if (item instanceof FileManagerRemoteFileListViewItem) {
            final FileManagerRemoteFileListViewItem fileItem = (FileManagerRemoteFileListViewItem) item;
            // A folder becomes the new wantedTarget and its name is pushed onto the path bar once
            // the request has been sent.
            if (fileItem.getFsItem().isFolder()) {
                wantedTarget = new Target(fileItem.getFsItem());
                RequestContent(wantedTarget);
                addOpenedPath(fileItem.getFsItem().getName());
            } else {
                // The row is already downloading, so a repeat tap does nothing.
                if (fileItem.getFileDownloadInfo() != null) {
                    return;
                }

                // A file counts as cached when a file with the same name exists in the cache dir
                // and its size matches the remote size. For example, a 2048-byte remote file with
                // a 2048-byte copy opens straight away, but a 1024-byte copy is downloaded again.
                boolean isCached = false;
                Uri cachedUri = FilesObserver.appendPath(FileManager.GetCacheDir(), fileItem.getName());
                if (FilesObserver.FileProvider.isExists(cachedUri)) {
                    FileItem cachedFileItem = FilesObserver.FileProvider.getFileItem(cachedUri);
                    if (cachedFileItem != null) {
                        if (cachedFileItem.getSize() == fileItem.getFsItem().getSize()) {
                            isCached = true;
                        }
                    }
                }

                if (isCached) {
                    Log.i("RemoteFilesFragment", "File exists in cache, using it: " + cachedUri);
                    UtilsCommon.openWithDefaultApp(getContext(), cachedUri);
                    return;
                }

                // Marks the row as downloading at once, so the check above stops a second tap and
                // the row redraws. onFileReceivingUpdateProgress later replaces this info with one
                // carrying the real task ident, and onFileReceivingFinished clears it.
                fileItem.setFileDownloadInfo(new FileDownloadInfo(new TaskIdent("dummy", 1)));
                adapter.notifyDataSetChanged();
                // OpenFull makes DownloadRemoteListItems save into the cache dir, the same place
                // the cache check above looks.
                DownloadRemoteListItems(new FSItem[]{fileItem.getFsItem()}, EPostAction.OpenFull);
            }
        } else if (item instanceof FileManagerRemoteUpListViewItem) {
            final FileManagerRemoteUpListViewItem upItem = (FileManagerRemoteUpListViewItem) item;
            // An up row without a Uri leads back to the category list. Otherwise it leads to the
            // parent folder it was built from.
            if (upItem.getUri() == null) {
                goUp(null);
            } else {
                goUp(new Target(upItem.getFsItem()));
            }
        }
    }

    private void RequestContent(Target target) {
        // When offline no request is made: isBusy is cleared and the GUI unblocked. When online, a
        // request already running makes this call a no-op.
        if (NetworkStateReceiver.getInstance().isConnected(getContext())) {
            if (isBusy) {
                return;
            }

            isBusy = true;
        } else {
            isBusy = false;
            UnblockGui();
            return;
        }

        // Stops progress updates for the rows about to be replaced. Up rows, category rows and
        // rows without an FSItem have no path to unsubscribe.
        List<String> paths = new ArrayList<>();
        for (BaseListViewItem it : adapter.getItems()) {
            if (it instanceof FileManagerRemoteUpListViewItem ||
                    it instanceof FileManagerRemoteCategoryListViewItem) {
                continue;
            }

            RemoteListViewItem item = (RemoteListViewItem) it;
            if (item.getFsItem() == null) {
                continue;
            }

            paths.add(item.getFsItem().getFullFormattedPath());
        }

        if (paths.size() > 0) {
            CatchApplication.getConnectionLibHandler().UnsubscribeFromProgress(device.getDeviceId(), paths.toArray(new String[0]));
        }

        // Categories are requested on the calling thread. Content requests run on a new thread
        // that reads openedCategory there, so a category must already be open.
        if (target == null) {
            CatchApplication.getConnectionLibHandler().RequestCategories(device.getDeviceId(), device.getConnDeviceInfo());
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CatchApplication.getConnectionLibHandler().RequestContent(device.getDeviceId(), device.getConnDeviceInfo(),
                            target.uri.toString(), target.formattedPath, openedCategory.getPath());
                }
            }).start();
        }
        // The GUI stays blocked until a later callback calls UnblockGui: onCategoryFound, a
        // finished callback, or the success path of onRequestContentFinished.
        BlockGui();
    }

    private void DownloadRemoteListItems(FSItem[] items, EPostAction postAction) {
        String toPath = "";

        // Only the open actions save into the cache dir. For any other action toPath stays empty.
        if (postAction == EPostAction.OpenFull || postAction == EPostAction.OpenPartial) {
            toPath = FileManager.GetCacheDir().toString();
        }

        // curPath is the folder being viewed, or empty when no target or target Uri is set.
        String curPath = wantedTarget == null || wantedTarget.uri == null ? "" : wantedTarget.uri.toString();
        DownloadTask task = new DownloadTask(CoreUtils.GenerateTaskId(),
                new SaveTo(toPath, openedCategory.getPath(),
                        Utils.FileSystem.GetFormattedPath(openedCategory.getPath(), Uri.parse(toPath)),
                        curPath, openedCategory.getType()), items, Settings.getPort(getContext()),
                postAction);
        FileFormat format = new FileFormat(0, 0);
        CatchApplication.getConnectionLibHandler().DownloadFiles(device.getDeviceId(), task, device.getConnDeviceInfo(),
                format, false);
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_THEM_DOWNLOAD_FILES, null);
        // Leaves action mode once the task has been handed to the connection handler.
        finishActionMode();
    }

    private void ShowDeleteDialog(final ActionMode mode) {
        String msg;
        msg = getString(R.string.dlg_delete_remote_file_body, device.getDeviceName());
        // The plural message is used when more than one row is selected. Deleting and closing the
        // action mode happen only on Yes.
        if (getSelectionTracker().getSelection().size() > 1) {
            msg = getString(R.string.dlg_delete_remote_files_body, device.getDeviceName());
        }

        UtilsCommon.Dialog.showYesNoAlert(getContext(), getString(R.string.dlg_delete_file_title), msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DeleteSelectedFiles();
                mode.finish();
            }
        }, null);
    }

    private void DeleteSelectedFiles() {
        // Shares isBusy with RequestContent, so a delete is ignored while a listing runs.
        // onRemoveFilesFinished clears the flag.
        if (isBusy) {
            return;
        }

        isBusy = true;
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_THEM_REMOVE_FILES, null);
        FSItem[] items = getSelectedRemoteListItems();
        if (items != null) {
            String[] paths = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                // The raw getPath values are sent. onFileRemoved then finds rows by comparing each
                // row Uri's string with the returned path.
                paths[i] = items[i].getPath();
            }

            CatchApplication.getConnectionLibHandler().RemoveFiles(device.getDeviceId(),
                    device.getConnDeviceInfo(), paths);
            BlockGui();
        }
    }

    /**
     * Posts to the activity's UI thread only while the activity passes checkActivity. Otherwise
     * the runnable is dropped.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (UtilsCommon.checkActivity(activity)) {
            activity.runOnUiThread(runnable);
        }
    }

    private void addUpItem(FSItem item) {
        // A null parent gives an up row with no item and clears currentParent, so back returns to
        // the category list.
        if (item == null) {
            currentParent = null;
            adapter.add(new FileManagerRemoteUpListViewItem());
            return;
        }

        currentParent = new Target(item);

        adapter.add(new FileManagerRemoteUpListViewItem(item));
    }

    /**
     * At the category list (no parent and no category) back closes the activity. Otherwise the
     * parent is requested: null clears the whole path bar, and a real parent pops one level.
     */
    private void goUp(Target parent) {
        if (currentParent == null && openedCategory == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        } else {
            wantedTarget = parent;
            if (parent == null) {
                currentVisiblePathArray.clear();
            } else {
                removeLastOpenedPath();
            }

            RequestContent(parent);
        }
    }

    /**
     * Joins the names with '/' and drops the trailing slash, so ["Music", "Rock"] shows
     * "Music/Rock".
     */
    private void addOpenedPath(String part) {
        currentVisiblePathArray.add(part);
        StringBuilder sb = new StringBuilder();
        for (String str : currentVisiblePathArray) {
            sb.append(str).append("/");
        }

        String finalRes = sb.toString();
        if (finalRes.endsWith("/")) {
            sb.deleteCharAt(sb.length() - 1);
        }

        curFullPathTextView.setText(sb.toString());
    }

    /**
     * An empty array does nothing. After popping, ["Music", "Rock"] shows "Music", while popping
     * ["Music"] shows the info_categories string.
     */
    private void removeLastOpenedPath() {
        if (currentVisiblePathArray.isEmpty()) {
            return;
        }

        currentVisiblePathArray.remove(currentVisiblePathArray.size() - 1);
        StringBuilder sb = new StringBuilder();
        if (currentVisiblePathArray.size() == 0) {
            sb.append(getString(R.string.info_categories));
        } else {
            for (String str : currentVisiblePathArray) {
                sb.append(str).append("/");
            }
        }

        String finalRes = sb.toString();
        if (finalRes.endsWith("/")) {
            sb.deleteCharAt(sb.length() - 1);
        }

        curFullPathTextView.setText(sb.toString());
    }

    /**
     * Returns null with an error toast when nothing is selected. Otherwise it returns one FSItem
     * per selected key, in the order the selection iterates.
     */
    private FSItem[] getSelectedRemoteListItems() {
        List<RemoteListViewItem> itemList = new ArrayList<>();
        if (getSelectionTracker().getSelection().size() == 0) {
            Toast.makeText(getContext(), R.string.err_unexpected, Toast.LENGTH_SHORT).show();
            return null;
        }

        for (Uri selectionKey : getSelectionTracker().getSelection()) {
            final RemoteFileBrowserAdapter fileBrowserAdapter = adapter;
            itemList.add(fileBrowserAdapter.getItem(fileBrowserAdapter.getPositionForSelectionKey(selectionKey)));
        }

        FSItem[] selectedFsItems = new FSItem[itemList.size()];
        for (int i = 0; i < itemList.size(); i++) {
            RemoteListViewItem item = itemList.get(i);
            FSItem fsItem = item.getFsItem();
            selectedFsItems[i] = fsItem;
        }

        return selectedFsItems;
    }

    /**
     * Picks the action for the alert's OK button, then shows the alert on the UI thread after
     * closing any alert already open. Success returns without showing anything. Errors not listed
     * get an alert with no action.
     */
    private void HandleError(DTError err) {
        final Activity activity = getActivity();
        if (!UtilsCommon.checkActivity(activity)) {
            return;
        }

        DialogInterface.OnClickListener finalOnClickListener = null;
        switch (err) {
            case DTERR_SUCCESS:
                return;
            // Connection, protocol, authorization, unsupported-feature and missing-category errors
            // close the browser activity when OK is pressed.
            case DTERR_VERSION_PROTOCOL_HIGHER:
            case DTERR_VERSION_PROTOCOL_LOWER:
            case DTERR_CONN_LOST:
            case DTERR_CANCELED_BY_REMOTE:
            case DTERR_CONNECT_FAILED:
            case DTERR_AUTH_REJECT:
            case DTERR_AUTH_MAC_GUI_IS_OFF:
            case DTERR_AUTH_WIN_GUI_IS_OFF:
            case DTERR_FEATURE_NOT_SUPPORTED:
            case FSERR_NO_CATEGORIES_FOUND:
            case DTERR_EXPECTED_DEVID_DIFFERS:
            case UTHERR_REJECT:
                finalOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        activity.finish();
                    }
                };
                break;
            // Missing access to a category, its content or storage sends the user back to the
            // category list.
            case FSERR_NO_ACCESS_TO_CATEGORY:
            case FSERR_NO_ACCESS_TO_CONTENT:
            case FSERR_NO_ACCESS_TO_STORAGE:
                finalOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        RequestContent(null);
                    }
                };
                break;
            // Permission and filesystem errors re-request the current target through onRefresh.
            case FSERR_PERMISSIONS:
            case FSERR_FILESYSTEM:
                finalOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onRefresh();
                    }
                };
                break;
        }

        // A final copy is needed because the switch assigns the original more than once, and the
        // anonymous Runnable can only capture a final or effectively final local.
        final DialogInterface.OnClickListener finalOnClickListener2 = finalOnClickListener;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!UtilsCommon.checkActivity(activity)) {
                    return;
                }

                UtilsCommon.Dialog.tryCloseOpenedAlertDialog();
                UtilsCommon.Dialog.showOkAlert(activity, getString(R.string.err_fail), CoreUtils.getStringFromDTError(activity, err), finalOnClickListener2);
            }
        });
    }

    /**
     * Hooks the base class uses to read and remove rows, both backed by the adapter.
     */
    @Override
    protected List<RemoteListViewItem> GetAllListItems() {
        return adapter.getItems();
    }

    @Override
    protected void DeleteView(RemoteListViewItem item) {
        adapter.delete(item);
    }

    @Override
    protected boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.delete) {
            ShowDeleteDialog(mode);
        } else if (menuItem.getItemId() == R.id.download) {
            List<FSItem> itemList = new ArrayList<>();

            // Rows already downloading are skipped. If every selected row is downloading, nothing
            // is sent and the action mode stays open.
            for (Uri key : getSelectionTracker().getSelection()) {
                final RemoteFileBrowserAdapter fileBrowserAdapter = adapter;
                RemoteListViewItem item = fileBrowserAdapter.getItem(fileBrowserAdapter.getPositionForSelectionKey(key));
                if (item.getFileDownloadInfo() != null) {
                    continue;
                }

                itemList.add(item.getFsItem());
            }

            if (itemList.size() > 0) {
                DownloadRemoteListItems(itemList.toArray(new FSItem[0]), EPostAction.None);
            }
        } else if (menuItem.getItemId() == R.id.rename) {
            // Rename works on exactly one row; any other selection size only shows an error toast.
            if (getSelectionTracker().getSelection().size() != 1) {
                Toast.makeText(getContext(), R.string.err_unexpected, Toast.LENGTH_SHORT).show();
            } else {
                final Uri uri = getSelectionTracker().getSelection().iterator().next();
                final RemoteFileBrowserAdapter fileBrowserAdapter = adapter;
                final RemoteListViewItem item = fileBrowserAdapter.getItem(fileBrowserAdapter.getPositionForSelectionKey(uri));
                if (item != null) {
                    String itemPath = item.getName();
                    String extension = null;
                    // In media categories only the name without its extension can be edited, and
                    // the extension is passed separately. For "photo.jpg" the editable text is the
                    // name without its extension.
                    if (openedCategory.getType().isMedia()) {
                        itemPath = FileHelperUtils.getFileNameWithoutExtension(item.getName());
                        extension = Utils.FileSystem.GetExtensionFromFileName(item.getName());
                    }

                    Utils.Dialog.showRenameDialog(device.getConnDeviceInfo().getDeviceType(), item.getUri(),
                            itemPath, extension, openedCategory.getType().isMedia() || item.getFsItem().isFolder(), new IFileRenamedHandler() {
                        @Override
                        public void onCanRename(Uri uri, String newName) {
                            // Leaves action mode and sends the rename with the row Uri's string as
                            // the path. The reply arrives in onRenameFileFinished, which replaces
                            // the row in place.
                            finishActionMode();
                            CatchApplication.getConnectionLibHandler().RenameFile(device.getDeviceId(), device.getConnDeviceInfo(),
                                    openedCategory.getPath(), uri.toString(), newName);
                        }

                        @Override
                        public void onCancel(Uri uri) {
                            Log.e("!!!!!!!!!!", "cancelled rename: " + uri);
                        }
                    });
                } else {
                    Toast.makeText(getContext(), R.string.err_unexpected, Toast.LENGTH_SHORT).show();
                }
            }
        } else if (menuItem.getItemId() == R.id.cancelDownload) {
            if (getSelectionTracker().getSelection().size() != 1) {
                Toast.makeText(getContext(), R.string.err_unexpected, Toast.LENGTH_SHORT).show();
            } else {
                final Uri uri = getSelectionTracker().getSelection().iterator().next();
                final RemoteFileBrowserAdapter fileBrowserAdapter = adapter;
                final RemoteListViewItem item = fileBrowserAdapter.getItem(fileBrowserAdapter.getPositionForSelectionKey(uri));
                if (item != null) {
                    // Cancelling runs on a new thread. The download info is read again there
                    // because progress callbacks may already have cleared it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (item.getFileDownloadInfo() != null) {
                                CatchApplication.getConnectionLibHandler().CancelTask(item.getFileDownloadInfo().getTaskIdent());
                            }
                        }
                    }).start();
                    finishActionMode();
                }
            }
        }
        // Every click is reported as handled, including unknown ids and refused selections.
        return true;
    }

    private void finishActivity(boolean showError) {
        // The toast is shown first. The activity is then closed only if it is still valid.
        if (showError) {
            Toast.makeText(getContext(), getString(R.string.err_fail_long), Toast.LENGTH_SHORT).show();
        }

        Activity activity = getActivity();
        if (!UtilsCommon.checkActivity(activity)) {
            return;
        }

        activity.finish();
    }

    private void CreateFolder() {
        // Needs an open folder or category. Without one it shows the failure toast and closes the
        // activity.
        if (wantedTarget == null) {
            finishActivity(true);
            return;
        }

        View view = getLayoutInflater().inflate(R.layout.dialog_create_remote_folder, null, false);

        final EditText folderNameTxt = view.findViewById(R.id.folderNameTxt);
        UtilsCommon.Dialog.showCustomAlert(getContext(), getString(R.string.dlg_create_folder_title), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The name is trimmed. Empty names and names rejected by the device-type check get
                // a toast and keep nothing. A valid name is sent, and onMkDirFinished adds the new
                // row.
                String folderName = folderNameTxt.getText().toString().trim();
                if (folderName.isEmpty()) {
                    Toast.makeText(getContext(), R.string.err_name_empty, Toast.LENGTH_SHORT).show();
                    return;
                }

                String err = Utils.GetErrorTextForFileName(getContext(), device.getConnDeviceInfo().getDeviceType(), folderName);
                if (err == null) {
                    CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BROWSING_THEM_MAKE_DIR, null);
                    CatchApplication.getConnectionLibHandler().MakeDirectory(device.getDeviceId(),
                            device.getConnDeviceInfo(), openedCategory.getPath(), wantedTarget.uri.toString(), folderName);
                    BlockGui();
                } else {
                    Toast.makeText(getContext(), err, Toast.LENGTH_SHORT).show();
                }
            }
        }, null, view);
    }

    /**
     * Needs an opened folder, which becomes the upload destination. The sending-finished handler
     * is added before the dialog is shown and is removed in onSendingTaskFinished or onDestroy.
     */
    private void UploadToSelectedDirectory() {
        if (wantedTarget == null) {
            finishActivity(true);
            return;
        }

        LocalFilesBrowserDialogFragment dialogFragment = new LocalFilesBrowserDialogFragment();
        // The destination pairs the open folder's Uri and its formatted path with the category's
        // path, formatted path and type.
        SaveTo saveTo = new SaveTo(wantedTarget.uri.toString(), openedCategory.getPath(),
                Utils.FileSystem.GetFormattedPath(openedCategory.getPath(), wantedTarget.uri),
                openedCategory.getFormattedPath(), openedCategory.getType());
        dialogFragment.SetTargetDeviceAndSaveTo(device, saveTo);

        // With no fragment manager the method returns before the sending-finished handler is
        // registered.
        if (getFragmentManager() == null) {
            return;
        }

        // Removing before adding keeps repeated toolbar presses from stacking registrations of
        // this handler.
        CatchApplication.getCallbackHandler().removeTaskSendingFinishedHandler(this);
        CatchApplication.getCallbackHandler().addTaskSendingFinishedHandler(this);
        if (!UtilsCommon.checkActivity(getActivity())) {
            return;
        }

        FragmentTransaction tr = getActivity().getSupportFragmentManager().beginTransaction();
        tr.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // The local file browser is added over the whole content area and pushed onto the back
        // stack, so back closes it before reaching this fragment.
        tr.add(android.R.id.content, dialogFragment).addToBackStack(null).commit();
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected SelectableAdapter<RemoteListViewItem, Uri> getAdapter() {
        return adapter;
    }

    @Override
    public OpenedTab getTabType() {
        return OpenedTab.REMOTE;
    }

    @Override
    public void onFabButtonClicked() {
        // Downloads every selected row with no post action. Unlike the menu's download action, it
        // does not filter out rows that are already downloading.
        FSItem[] items = getSelectedRemoteListItems();
        if (items == null) {
            return;
        }

        DownloadRemoteListItems(items, EPostAction.None);
    }

    @Override
    protected boolean canShowFabButton() {
        return false;
    }

    @Override
    protected void onItemCheckedStateChanged(ActionMode mode, RemoteListViewItem item, boolean checked) {
        if (mode != null) {
            // The subtitle shows the live selection count; with three rows selected it reads the
            // multiselect string followed by ": 3".
            mode.setSubtitle(getString(R.string.multiselect_subtitle_selected) + ": " + getSelectionTracker().getSelection().size());
        }
    }

    @Override
    public void onRefresh() {
        // Re-lists wantedTarget, or the category list when it is null.
        RequestContent(wantedTarget);
    }

    @Override
    public void onBackPressed() {
        // Back follows currentParent, which the latest listing's up row recorded.
        goUp(currentParent);
    }

    @Override
    public void OnAuthorizeWarning(String devID, ConnDeviceInfo connDeviceInfo) {
        // Shows a waiting-for-authorization alert on the main thread. The locally stored device
        // name replaces the reported one when the device is known.
        UtilsCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                NetworkDevice networkDevice = SQLiteController.getInstance().GetDevice(devID);
                if (networkDevice != null) {
                    connDeviceInfo.setName(networkDevice.getDeviceName());
                }

                UtilsCommon.Dialog.showOkAlert(getContext(), getString(R.string.info_notif_waiting_for_authorization),
                        getString(R.string.dlg_we_are_waiting_for_authorization, connDeviceInfo.getName()), null);
            }
        });
    }

    @Override
    public void onStartedBrowsingSmb(String deviceId, ConnDeviceInfo deviceInfo) {
        UtilsCommon.Dialog.tryCloseOpenedAlertDialog();
    }

    @Override
    public void onFinishedBrowsingSmb(String deviceId, int errorCode) {
        // Closes any alert opened while connecting. A non-success code goes through HandleError.
        UtilsCommon.Dialog.tryCloseOpenedAlertDialog();

        DTError err = DTError.getById(errorCode);
        if (err != DTError.DTERR_SUCCESS) {
            HandleError(err);
        }
    }

    @Override
    public void onCategoriesRequestStarted(String deviceId) {
        // Each browse callback first ignores events for other device ids, since the callback
        // handler is shared.
        if (!Objects.equals(device.getDeviceId(), deviceId)) {
            return;
        }

        // Resets navigation before the categories arrive. The UI part clears the rows, shows the
        // categories label and turns the toolbar menu off.
        wantedTarget = null;
        currentParent = null;
        openedCategory = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.clear();
                curFullPathTextView.setText(getString(R.string.info_categories));

                Activity activity = getActivity();
                if (!UtilsCommon.checkActivity(activity)) {
                    return;
                }

                ((BrowseDeviceActivity) activity).SetMenuType(BrowseMenuType.NONE);
            }
        });
    }

    @Override
    public void onCategoriesRequestFinished(String deviceId, ConnDeviceInfo deviceInfo,
                                            int errorCode) {
        if (!Objects.equals(device.getDeviceId(), deviceId)) {
            return;
        }

        // isBusy and the path bar are reset whether or not the request succeeded. HandleError
        // returns at once on success.
        isBusy = false;
        currentVisiblePathArray.clear();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnblockGui();
            }
        });
        DTError err = DTError.getById(errorCode);
        HandleError(err);
    }

    @Override
    public void onCategoryFound(String deviceId, final FTFSCategory category) {
        if (!Objects.equals(device.getDeviceId(), deviceId)) {
            return;
        }

        // only accept categories while a request of this fragment is running
        if (!isBusy) {
            return;
        }

        // Categories that arrive after the user has opened one are not added to the folder
        // listing.
        if (openedCategory != null) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first category row unblocks the GUI, so the list can be used while later
                // categories are still arriving.
                UnblockGui();
                FileManagerRemoteCategoryListViewItem item = new FileManagerRemoteCategoryListViewItem(category);
                adapter.add(item);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRequestContentStarted(String deviceId) {
        if (!Objects.equals(device.getDeviceId(), deviceId)) {
            return;
        }

        // Clears the rows and sets the toolbar menu by category type: ALBUMS gets none, GALLERY,
        // IMAGES and VIDEOS get partial, and every other type gets full. With no category open
        // only the rows are cleared.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.clear();

                Activity activity = getActivity();
                if (!UtilsCommon.checkActivity(activity)) {
                    return;
                }

                BrowseDeviceActivity browseDeviceActivity = (BrowseDeviceActivity) activity;

                if (openedCategory != null) {
                    BrowseCategoryType type = openedCategory.getType();
                    if (type == BrowseCategoryType.ALBUMS) {
                        browseDeviceActivity.SetMenuType(BrowseMenuType.NONE);
                    } else if (type != BrowseCategoryType.GALLERY && type != BrowseCategoryType.IMAGES
                            && type != BrowseCategoryType.VIDEOS) {
                        browseDeviceActivity.SetMenuType(BrowseMenuType.FULL);
                    } else {
                        browseDeviceActivity.SetMenuType(BrowseMenuType.PARTIAL);
                    }
                }
            }
        });
    }

    @Override
    public void onRequestContentFinished(String deviceId, FTFSList content, int errorCode) {
        if (!Objects.equals(device.getDeviceId(), deviceId)) {
            return;
        }

        isBusy = false;
        DTError err = DTError.getById(errorCode);

        // On failure the GUI is unblocked and the error goes through HandleError. The rows cleared
        // in onRequestContentStarted stay empty.
        if (err != DTError.DTERR_SUCCESS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnblockGui();
                }
            });
            HandleError(err);
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no category open there is nothing to list, so the adapter is only
                // refreshed.
                if (openedCategory == null) {
                    adapter.notifyDataSetChanged();
                    UnblockGui();
                    return;
                }

                // Inside a subfolder (the target Uri differs from the category path), the up row
                // points at the listing's parent, or at the category list when the parent's path
                // is empty. At the category root it always leads to the category list.
                if (wantedTarget != null && !wantedTarget.uri.toString().equals(openedCategory.getPath())) {
                    FSItem parent = content.getParent();
                    if (parent.getPath().isEmpty()) {
                        addUpItem(null);
                    } else {
                        addUpItem(parent);
                    }
                } else {
                    addUpItem(null);
                }

                // An empty listing shows just the up row.
                if (content.getStructure() == null) {
                    adapter.notifyDataSetChanged();
                    UnblockGui();
                    return;
                }

                //// SubscribeToProgress
                String[] paths = new String[content.getStructure().length];
                for (int i = 0; i < content.getStructure().length; i++) {
                    FSItem item = content.getStructure()[i];
                    paths[i] = item.getFullFormattedPath();
                }
                // These subscriptions feed onFileReceivingUpdateProgress, which finds rows by the
                // same full formatted path. RequestContent unsubscribes them on the next
                // navigation.
                CatchApplication.getConnectionLibHandler().SubscribeToProgress(device.getDeviceId(), paths);

                for (FSItem item : content.getStructure()) {
                    FileManagerRemoteFileListViewItem fileItem = new FileManagerRemoteFileListViewItem(device, item);
                    adapter.add(fileItem);
                }

                // Sorting before notifying puts the up row at the top of the newly filled list.
                sortAdapterItems();
                adapter.notifyDataSetChanged();
                UnblockGui();
            }
        });
    }

    /**
     * Sorts the adapter's list in place. The up row comes first; media categories go
     * newest-modified first; other categories put folders before files, then order by name
     * ignoring case. For example [b.txt, Docs, a.txt] becomes [Docs, a.txt, b.txt]. Pairs that are
     * not both file rows compare as equal.
     */
    private void sortAdapterItems() {
        Collections.sort(adapter.getItems(), new Comparator<BaseListViewItem>() {
            @Override
            public int compare(BaseListViewItem o1, BaseListViewItem o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                }

                if (o1 instanceof FileManagerRemoteUpListViewItem) {
                    return -1;
                }

                if (o2 instanceof FileManagerRemoteUpListViewItem) {
                    return 1;
                }

                if (!(o1 instanceof FileManagerRemoteFileListViewItem) || !(o2 instanceof FileManagerRemoteFileListViewItem)) {
                    return 0;
                }

                final FileManagerRemoteFileListViewItem l1 = (FileManagerRemoteFileListViewItem) o1;
                final FileManagerRemoteFileListViewItem l2 = (FileManagerRemoteFileListViewItem) o2;
                if (openedCategory.getType().isMedia()) {
                    // The arguments are swapped so that later dates sort first.
                    return Long.compare(l2.getLastModifiedDate().getTime(), l1.getLastModifiedDate().getTime());
                }

                // The swapped arguments put folders (true) ahead of files (false).
                int result = Boolean.compare(l2.getFsItem().isFolder(), l1.getFsItem().isFolder());
                if (result == 0) {
                    return l1.getName().compareToIgnoreCase(l2.getName());
                }

                return result;
            }
        });
    }

    @Override
    public void onRemoveFilesStarted(String deviceId) {
        Objects.equals(device.getDeviceId(), deviceId);
    }

    /**
     * Called once per removed path. On success the first row whose Uri string equals the path is
     * removed.
     */
    @Override
    public void onFileRemoved(String deviceId, int errorCode, final String path) {
        if (!Objects.equals(device.getDeviceId(), deviceId)) {
            return;
        }

        final DTError err = DTError.getById(errorCode);
        if (err != DTError.DTERR_SUCCESS) {
            // HandleError would close the activity for DTERR_AUTH_REJECT. This branch shows the
            // alert with no action, so the user stays in the browser.
            if (err == DTError.DTERR_AUTH_REJECT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilsCommon.Dialog.tryCloseOpenedAlertDialog();
                        UtilsCommon.Dialog.showOkAlert(getActivity(), getString(R.string.err_fail), CoreUtils.getStringFromDTError(getContext(), err), null);
                    }
                });
            } else {
                HandleError(err);
            }

            return;
        }

        UtilsCommon.Dialog.tryCloseOpenedAlertDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final List<RemoteListViewItem> items = adapter.getItems();
                for (RemoteListViewItem item : items) {
                    if (item.getUri() == null) {
                        continue;
                    }

                    if (item.getUri().toString().equals(path)) {
                        DeleteView(item);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onRemoveFilesFinished(String deviceId, int errorCode) {
        if (!Objects.equals(device.getDeviceId(), deviceId)) {
            return;
        }

        // Ends the delete started in DeleteSelectedFiles: isBusy is cleared and the GUI unblocked
        // even when the call failed.
        isBusy = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnblockGui();
            }
        });
        final DTError err = DTError.getById(errorCode);
        if (err != DTError.DTERR_SUCCESS) {
            if (err == DTError.DTERR_AUTH_REJECT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilsCommon.Dialog.tryCloseOpenedAlertDialog();
                        UtilsCommon.Dialog.showOkAlert(getActivity(), getString(R.string.err_fail), CoreUtils.getStringFromDTError(getContext(), err), null);
                    }
                });
            } else {
                HandleError(err);
            }
        }
    }

    @Override
    public void onMkDirStarted(String deviceId) {
        Objects.equals(device.getDeviceId(), deviceId);
    }

    @Override
    public void onMkDirFinished(String deviceId, String at, final FSItem dir, int errorCode) {
        if (!Objects.equals(device.getDeviceId(), deviceId)) {
            return;
        }

        // Clears isBusy and unblocks the GUI that CreateFolder blocked, whatever the outcome.
        isBusy = false;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnblockGui();
            }
        });
        final DTError err = DTError.getById(errorCode);
        if (err != DTError.DTERR_SUCCESS) {
            if (err == DTError.DTERR_AUTH_REJECT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilsCommon.Dialog.tryCloseOpenedAlertDialog();
                        UtilsCommon.Dialog.showOkAlert(getActivity(), getString(R.string.err_fail), CoreUtils.getStringFromDTError(getContext(), err), null);
                    }
                });
            } else {
                HandleError(err);
            }

            return;
        }

        UtilsCommon.Dialog.tryCloseOpenedAlertDialog();
        // On success the new folder is inserted as a row and the list re-sorted, with no new
        // listing request.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FileManagerRemoteFileListViewItem item = new FileManagerRemoteFileListViewItem(device, dir);
                adapter.add(item);
                sortAdapterItems();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onRenameFileStarted(String deviceId) {
        Objects.equals(device.getDeviceId(), deviceId);
    }

    @Override
    public void onRenameFileFinished(String deviceId, final String oldPath, final FSItem newItem,
                                     int errorCode) {
        if (!Objects.equals(device.getDeviceId(), deviceId)) {
            return;
        }

        // Rename never blocked the GUI, so only isBusy is cleared here. Errors follow the same
        // authorization split as removal.
        isBusy = false;
        final DTError err = DTError.getById(errorCode);
        if (err != DTError.DTERR_SUCCESS) {
            if (err == DTError.DTERR_AUTH_REJECT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UtilsCommon.Dialog.tryCloseOpenedAlertDialog();
                        UtilsCommon.Dialog.showOkAlert(getActivity(), getString(R.string.err_fail), CoreUtils.getStringFromDTError(getContext(), err), null);
                    }
                });
            } else {
                HandleError(err);
            }

            return;
        }

        UtilsCommon.Dialog.tryCloseOpenedAlertDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The row is found by the old path parsed as a Uri. Re-sorting afterwards moves it
                // to the position its new name belongs.
                updateItem(Uri.parse(oldPath), newItem);
                sortAdapterItems();
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Replaces the row whose Uri equals the old one at the same index and carries its thumbnail
     * path over, so the row keeps its thumbnail. When nothing matches, the list is left unchanged.
     */
    private void updateItem(Uri uri, FSItem newItem) {
        int indexToRemove = -1;
        String thumbnailPath = null;

        for (BaseListViewItem item : adapter.getItems()) {
            if (item.getUri() != null && item.getUri().equals(uri)) {
                indexToRemove = adapter.getItems().indexOf(item);
                if (item instanceof FileManagerRemoteFileListViewItem) {
                    thumbnailPath = ((FileManagerRemoteFileListViewItem) item).getThumbnailPath();
                }

                break;
            }
        }

        if (indexToRemove != -1) {
            FileManagerRemoteFileListViewItem viewItem = new FileManagerRemoteFileListViewItem(device, newItem);
            viewItem.setThumbnailPath(thumbnailPath);
            adapter.set(indexToRemove, viewItem);
        }
    }

    @Override
    public void onSendingTaskFinished(TaskIdent taskIdent, int errorCode, boolean isAlbum,
                                      boolean isHidden) {
        DTError error = DTError.getById(errorCode);
        // After a cancel, the calling thread waits 1500 ms before the refresh is posted. No device
        // id filter is applied to this callback.
        if (error == DTError.DTERR_CANCELED_BY_REMOTE || error == DTError.DTERR_CANCELED_BY_USER) {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Refreshing re-lists wantedTarget so uploaded files appear. The handler is
                // removed in a main-thread post 1 ms later, after this callback has returned.
                onRefresh();
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CatchApplication.getCallbackHandler().removeTaskSendingFinishedHandler(RemoteFilesFragment.this);
                    }
                }, 1);
            }
        });
    }

    @Override
    protected void BlockGui() {
        // Also disables the activity toolbar, so create-folder and upload cannot start while a
        // request runs.
        super.BlockGui();

        Activity activity = getActivity();
        if (!UtilsCommon.checkActivity(activity)) {
            return;
        }

        ((BrowseDeviceActivity) activity).setToolbarEnabled(false);
    }

    @Override
    protected void UnblockGui() {
        // Re-enables the toolbar that BlockGui disabled.
        super.UnblockGui();

        Activity activity = getActivity();
        if (!UtilsCommon.checkActivity(activity)) {
            return;
        }

        ((BrowseDeviceActivity) activity).setToolbarEnabled(true);
    }

    @Override
    public void onReceivingTaskStarted(String deviceId, ConnDeviceInfo connDeviceInfo,
                                       SendingTask sendingTask) {

    }

    @Override
    public void onReceivingTaskProgress(TaskIdent taskIdent, TaskProgressInfo taskProgressInfo) {

    }

    @Override
    public void onReceivingTaskFinished(TaskIdent taskIdent, int errorCode) {

    }

    @Override
    public void onFileReceivingUpdateProgress(TaskIdent taskIdent, final String originalPath,
                                              final int fileProgressPercentage) {
        // Rows are matched by full formatted path, the same key used when subscribing. At 100 or
        // more the download info is cleared; below that it is replaced by one with the real task
        // ident, so 42 sets the row's progress to 42.
        if (!Objects.equals(device.getDeviceId(), taskIdent.getDeviceId())) {
            return;
        }

        UtilsCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BaseListViewItem item = getItemForFormattedPath(originalPath);
                if (item == null || !(item instanceof RemoteListViewItem)) {
                    return;
                }

                RemoteListViewItem remoteListViewItem = (RemoteListViewItem) item;
                if (fileProgressPercentage >= 100) {
                    remoteListViewItem.setFileDownloadInfo(null);
                } else {
                    remoteListViewItem.setFileDownloadInfo(new FileDownloadInfo(taskIdent));
                    remoteListViewItem.getFileDownloadInfo().setProgress(fileProgressPercentage);
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onFileReceivingFinished(TaskIdent taskIdent, int transferType,
                                        int errorCode, final String path, final String formattedPath,
                                        String fileInfo) {
        // Clears the row's download state when its file finishes, whatever the error code.
        if (!Objects.equals(device.getDeviceId(), taskIdent.getDeviceId())) {
            return;
        }

        UtilsCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BaseListViewItem item = getItemForFormattedPath(formattedPath);
                if (item == null || !(item instanceof RemoteListViewItem)) {
                    return;
                }

                RemoteListViewItem remoteListViewItem = (RemoteListViewItem) item;
                remoteListViewItem.setFileDownloadInfo(null);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onFileReceivingStarted(TaskIdent id, String fileName, String originalPath) {

    }

    @Override
    public void onOpenFile(TaskIdent taskIdent, String path) {

    }

    @Override
    public void onOpenPartiallyDownloadedFile(TaskIdent taskIdent, String fileName,
                                              String originalPath) {

    }

    @Override
    public void onThumbnailGot(String deviceId, String path, String filePath, int transferType) {

    }

    /**
     * Rows without an FSItem are skipped. A match on an up row ends the search with null rather
     * than continuing, so progress never lands on the up row.
     */
    private BaseListViewItem getItemForFormattedPath(String path) {
        for (BaseListViewItem item : adapter.getItems()) {
            if (item instanceof RemoteListViewItem) {
                RemoteListViewItem rem = (RemoteListViewItem) item;
                if (rem.getFsItem() == null) {
                    continue;
                }

                if (rem.getFsItem().getFullFormattedPath().equals(path)) {
                    if (item instanceof FileManagerRemoteUpListViewItem) {
                        return null;
                    }

                    return item;
                }
            }
        }

        return null;
    }

    /**
     * The same lookup, matched on the raw getPath value instead of the full formatted path.
     */
    private BaseListViewItem getItemForPath(String path) {
        for (BaseListViewItem item : adapter.getItems()) {
            if (item instanceof RemoteListViewItem) {
                RemoteListViewItem rem = (RemoteListViewItem) item;
                if (rem.getFsItem().getPath().equals(path)) {
                    if (item instanceof FileManagerRemoteUpListViewItem) {
                        return null;
                    }

                    return item;
                }
            }
        }

        return null;
    }
}
