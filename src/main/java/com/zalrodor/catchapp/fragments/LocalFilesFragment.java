/*
 * Presents local storage as a browsable list inside a refreshable RecyclerView whose rows can be
 * selected. The root view holds a caught-files entry, an optional sandbox entry, one entry per
 * persisted SAF tree permission, and then either an add-folders entry or a footer; a directory
 * view lists the children of the opened URI. Taps go through the item-click listener into
 * HandleItemClick, which either toggles selection or calls ShowLocalFileSystem; that method stores
 * lastOpenedFile and dispatches to ShowRoot or ShowDirectory. The selection tracker keys on item
 * URIs, so menu choice, sending, deleting and revoking all map selected URIs back to adapter items
 * by position. onCreateView must run first, because it creates the adapter, recycler view and
 * footer that the other methods use.
 */
package com.zalrodor.catchapp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.activities.base.SelectDefaultAppDirectoryActivity;
import com.zalrodor.catchapp.adapters.LocalFileBrowserAdapter;
import com.zalrodor.catchapp.enums.FileManagerListItemType;
import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.catchapp.enums.LocalFilesMultiselectBehavior;
import com.zalrodor.catchapp.enums.OpenedTab;
import com.zalrodor.catchapp.interfaces.IOnRequestSafAccessResult;
import com.zalrodor.catchapp.interfaces.OnBackPressedListener;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.models.filemanager.FileManagerCaughtFilesListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerLocalAddListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerLocalFooterListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerLocalUpListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerPermissionListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerSandboxListViewItem;
import com.zalrodor.catchapp.models.filemanager.FileManagerStorageListViewItem;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.tools.Settings;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Shows file system (local)
 */
public class LocalFilesFragment extends LocalRefreshableListFragment<FileManagerListViewItem, Uri>
        implements OnBackPressedListener, IOnRequestSafAccessResult, IFileChangedHandler {
    private static final String LOG_TAG = "LocalFilesFragment";

    /**
     * When false, ShowDirectory skips every child that is not a folder, so only folders are
     * listed. It is read from the "isShowFiles" argument in onCreateView.
     */
    private boolean showFiles = false;
    /**
     * Receives the opened directory URI from ShowDirectory and null from ShowRoot. It may be
     * unset, so each call site checks it for null.
     */
    private IOnOpenedUriChanged onOpenedUriChangedListener;

    /**
     * Directory currently shown, or null while the root list is shown. It is written only by
     * ShowLocalFileSystem and read by menu selection, multiselect rules, refresh and back
     * handling.
     */
    private FileManagerListViewItem lastOpenedFile;
    /**
     * Starting point of the current browsing session, used by Up navigation to decide between the
     * parent and the root. ShowRoot resets it to null, and HandleItemClick or ShowDirectory sets
     * it once per session.
     */
    private FileManagerListViewItem initialClickedListItem;
    /**
     * Single footer instance created in onCreateView. ShowRoot adds it only in the sandbox-only
     * case, and every other root or directory rebuild deletes it through hideListViewFooter.
     */
    private FileManagerLocalFooterListViewItem footer;
    private RecyclerView recyclerView;

    private LocalFileBrowserAdapter adapter;

    /**
     * Drives isMultiselectAllowed. The no-argument constructor leaves it at ENABLED.
     */
    private LocalFilesMultiselectBehavior multiselectBehavior = LocalFilesMultiselectBehavior.ENABLED;
    /**
     * Optional hosting dialog. It is dismissed after the FAB action and after a single file is
     * sent from the device-bound click listener.
     */
    private DialogFragment parentDialog;

    public LocalFilesFragment() {
        super();
    }
    /**
     * Lets a host restrict multiselect. For example, DISABLED_FOR_ROOT allows it only once a
     * directory is open.
     */
    public LocalFilesFragment(LocalFilesMultiselectBehavior multiselectBehavior) {
        super();
        this.multiselectBehavior = multiselectBehavior;
    }

    public void setParentDialog(DialogFragment parentDialog) {
        this.parentDialog = parentDialog;
    }

    public void setOnOnOpenedUriChangedListener(IOnOpenedUriChanged listener) {
        onOpenedUriChangedListener = listener;
    }
    @Override
    protected SelectableAdapter<FileManagerListViewItem, Uri> getAdapter() {
        return adapter;
    }

    @Override
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Reads the show-files flag before the base view is built, then inflates the browser layout
     * into the base content area. It attaches the adapter, prepares selection and
     * swipe-to-refresh, and finally shows the root. The adapter must exist before
     * prepareSelectionTracker and ShowLocalFileSystem, since both go through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // --- get additional bundle ---
        Bundle args = this.getArguments();
        // With no arguments, showFiles keeps its default of false and directories show folders
        // only.
        if (args != null) {
            showFiles = args.getBoolean("isShowFiles", false);
        }
        // --- /get additional bundle ---
        View view = super.onCreateView(inflater, container, savedInstanceState);

        recyclerView = (RecyclerView) PutContent(R.layout.view_file_browser).findViewById(R.id.recyclerView);
        footer = new FileManagerLocalFooterListViewItem(getContext());
        adapter = new LocalFileBrowserAdapter(getOnRecyclerViewItemClickListener());
        recyclerView.setAdapter(adapter);
        // Runs after setAdapter, since the selection predicate below resolves keys through this
        // adapter.
        prepareSelectionTracker();

        PrepareSwipeRefreshLayout(this);

        Activity activity = getActivity();
        // Back presses reach onBackPressed only when the host is MainActivity, registered under
        // the FILES tab.
        if(activity instanceof MainActivity) ((MainActivity)activity).AddOnBackPressedListener(OpenedTab.FILES, this);
        // Null means no directory is open, so the first thing shown is the root list.
        ShowLocalFileSystem(null);
        return view;
    }

    /**
     * Registers for file-change callbacks only while the fragment is resumed; onPause removes the
     * registration. If the application flagged the Files tab as stale, it does a one-shot refresh,
     * clearing the flag first so the refresh happens once.
     */
    @Override
    public void onResume() {
        super.onResume();
        CatchApplication.getContentManager().addFileChangedHandler(this);
        CatchApplication application = CatchApplication.getApplication();
        if (application.shouldRefreshFilesTab()) {
            application.setShouldRefreshFilesTab(false);
            onRefresh();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        CatchApplication.getContentManager().removeFileChangedHandler(this);
    }

    private void showListViewFooter() {
        adapter.add(footer);
    }
    private void hideListViewFooter() {
        adapter.delete(footer);
    }

    /**
     * Asks the hosting activity to open the SAF tree picker at startUri; the outcome arrives in
     * onRequestSafAccessGranted or onRequestSafAccessFail. Nothing happens if the activity fails
     * the check or is not a PermissionRequestActivity.
     */
    private void requestSafAccess(Uri startUri) {
        Activity activity = getActivity();
        //noinspection ConstantConditions
        if (!UtilsCommon.checkActivity(activity)) return;
        if (activity instanceof PermissionRequestActivity) {
            ((PermissionRequestActivity) activity).requestSafAccess(this, startUri);
        }
    }

    @Override
    protected List<FileManagerListViewItem> GetAllListItems() {
        return adapter.getItems();
    }

    /**
     * Chooses the action-mode menu from the current state. At the root it returns the root-items
     * menu. A single selected file gets the share-capable single menu, and any selected directory
     * switches to a no-share variant. Example: two files plus one folder selected returns
     * popup_menu_selected_local_listitems_no_share.
     */
    @Override
    protected int getMenuResource() {
        if(lastOpenedFile == null)
            return R.menu.popup_menu_selected_local_rootitems;

        if (getSelectionTracker().getSelection().size() == 1) {
            // Resolves the only selection key to its adapter item by way of its position.
            FileManagerListViewItem selectedItem = adapter.getItem(adapter.getPositionForSelectionKey(getSelectionTracker().getSelection().iterator().next()));
            if (selectedItem == null) return R.menu.popup_menu_selected_local_listitem_no_share;

            if (selectedItem.isDirectory())
                return R.menu.popup_menu_selected_local_listitem_no_share;
            else
                return R.menu.popup_menu_selected_local_listitem;

        } else {
            // The first selected directory found decides the no-share menu. Keys whose item can no
            // longer be found are skipped.
            for (Uri uri : adapter.getSelectionTracker().getSelection()) {
                FileManagerListViewItem selectedItem = adapter.getItem(adapter.getPositionForSelectionKey(uri));
                if (selectedItem == null) continue;
                if (selectedItem.isDirectory())
                    return R.menu.popup_menu_selected_local_listitems_no_share;
            }

            return R.menu.popup_menu_selected_local_listitems;
        }
    }

    @Override
    protected SelectionTracker.SelectionPredicate<Uri> getSelectionPredicate() {
        return selectionPredicate;
    }

    /**
     * Selection keys are Uri values, stored as parcelables so the tracker can save and restore the
     * selection.
     */
    @Override
    protected StorageStrategy<Uri> createParcelableStorage() {
        return StorageStrategy.createParcelableStorage(Uri.class);
    }

    /**
     * Maps the behavior enum to a yes or no. DISABLED_FOR_ROOT gives true only while a directory
     * is open, and any other value falls through to false.
     */
    @Override
    protected boolean isMultiselectAllowed() {
        if(multiselectBehavior == LocalFilesMultiselectBehavior.ENABLED) return true;
        else if(multiselectBehavior == LocalFilesMultiselectBehavior.DISABLED) return false;
        else if(multiselectBehavior == LocalFilesMultiselectBehavior.DISABLED_FOR_ROOT)
            return GetLastOpenedFile() != null;
        return false;
    }
    /**
     * The FAB never appears at the root. It needs both an open directory and allowed multiselect.
     */
    @Override
    protected boolean canShowFabButton() {
        return isMultiselectAllowed() && GetLastOpenedFile() != null;
    }

    @Override
    protected void DeleteView(FileManagerListViewItem item) {
        adapter.delete(item);
    }

    /**
     * Nothing to set up or tear down here. Change notifications arrive through onFileRemoved and
     * onFileChanged while the fragment is resumed.
     */
    @Override
    protected void DestroyObservers() {
    }

    @Override
    protected void PrepareObservers() {
    }

    /**
     * Rebuilds the current view in place: the open directory, or the root when none is open. It is
     * also the swipe-to-refresh entry point.
     */
    @Override
    public void onRefresh() {
        ShowLocalFileSystem(GetLastOpenedFile());
    }

    /**
     * Inside a directory, back acts like tapping the first row, which ShowDirectory fills with the
     * Up row after clearing the list. At the root it finishes the activity.
     */
    @Override
    public void onBackPressed() {
        if(GetLastOpenedFile() != null) {
            HandleItemClick(adapter.getItem(0));
        } else {
            Activity activity = getActivity();
            if(activity != null) activity.finish();
        }
    }
    FileManagerListViewItem GetLastOpenedFile() {
        return lastOpenedFile;
    }

    /**
     * Handles a row tap. It returns true only when Up or an ordinary directory replaced the
     * listing, and callers use that to scroll to the top. Storage links return false even though
     * they open a view, and files, the add-folders row and null items also return false.
     */
    private boolean HandleItemClick(FileManagerListViewItem item) {
        if (item == null) return false;

        Log.i("!!!!!!!!!!", "isInMultiselectMode: "+isInMultiselectMode);
        // In multiselect mode a tap only toggles this row's URI in the selection tracker, and
        // nothing opens.
        if(isInMultiselectMode) {
            if(getSelectionTracker().isSelected(item.getUri())) {
                getSelectionTracker().deselect(item.getUri());
            } else {
                getSelectionTracker().select(item.getUri());
            }
            return false;
        }

        Activity activity = getActivity();
        if (!UtilsCommon.checkActivity(activity)) return false;

        FileManagerListItemType type = item.getFileManagerListItemType();
        // Up shows the Up row's parent only when a session start exists, the open folder has a
        // parent, and the open folder is not the session start; otherwise it returns to the root.
        // Example: root, then A, then B; Up in B follows the Up row's parent, while Up in A goes
        // to the root because A is the session start.
        if (type == FileManagerListItemType.LINK_UP) {
            if (initialClickedListItem != null && lastOpenedFile.getParent() != null && !Objects.equals(lastOpenedFile.getUri(), initialClickedListItem.getUri())) {
                ShowLocalFileSystem(item.getParent());
            } else {
                ShowLocalFileSystem(null);
            }
            return true;
        } else if (type == FileManagerListItemType.LINK_PRIMARY_STORAGE || type == FileManagerListItemType.LINK_REMOVABLE_STORAGE) {
            ShowLocalFileSystem(item);
            return false;
        } else if (type == FileManagerListItemType.ADD_MORE_FOLDERS) {
            // Opens the SAF picker at a fixed external-storage tree URI so the user can grant
            // another folder. A granted folder then appears as a root row after
            // onRequestSafAccessGranted refreshes the list.
            requestSafAccess(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));
        } else {
            // The first ordinary item opened from the root becomes the session start. Later taps
            // deeper in the tree keep the original.
            if(initialClickedListItem == null) {
                initialClickedListItem = item;
            }
            if (item.isDirectory()) {
                if (item.getUri() == null) return false;
                ShowLocalFileSystem(item);
                return true;
            } else {
                // Hands files to the system's default app for their URI. The listing stays as it
                // is.
                UtilsCommon.openWithDefaultApp(getContext(), item.getUri());
            }
        }
        return false;
    }
    /**
     * Single place where the displayed location changes; null shows the root. An unavailable
     * permission row is ignored, and an inaccessible caught-files row opens
     * SelectDefaultAppDirectoryActivity; in both cases lastOpenedFile stays unchanged. The refresh
     * spinner is stopped at the end, because pull-to-refresh also ends up here.
     */
    private void ShowLocalFileSystem(FileManagerListViewItem lastOpenedFile) {
        FragmentActivity activity = getActivity();
        if (!UtilsCommon.checkActivity(activity)) return;

        if (lastOpenedFile instanceof FileManagerPermissionListViewItem) {
            if (!((FileManagerPermissionListViewItem) lastOpenedFile).isAvailable()) return;
        }

        if (lastOpenedFile instanceof FileManagerCaughtFilesListViewItem) {
            if (!((FileManagerCaughtFilesListViewItem) lastOpenedFile).isAccessible()) {
                startActivity(new Intent(activity, SelectDefaultAppDirectoryActivity.class));
                return;
            }
        }

        // Recorded before rendering. If the folder has vanished, ShowDirectory calls back here
        // with null, which overwrites this value with null.
        this.lastOpenedFile = lastOpenedFile;

        if (lastOpenedFile == null) {
            ShowRoot(activity);
        } else {
            ShowDirectory(activity, lastOpenedFile);
        }

        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Rebuilds the root in a fixed order: caught-files, optional sandbox, one row per persisted
     * grant, then the footer or the add-folders row. It also ends the Up-navigation session,
     * reports a null opened URI and empties the path label.
     */
    private void ShowRoot(Context context) {
        Clear();
        initialClickedListItem = null;
        if (onOpenedUriChangedListener != null) onOpenedUriChangedListener.onOpenedUriChanged(null);

        FileManagerCaughtFilesListViewItem caughtFilesListViewItem = new FileManagerCaughtFilesListViewItem(context);
        adapter.add(caughtFilesListViewItem);

        // The sandbox row is added only when the saving path is not the sandbox itself and the
        // sandbox has at least one child.
        if (!Settings.getOtherFormatsSavingPath(context).equals(FileManager.GetSandboxDir())) {
            List<FileItem> sandboxSubItemsList = FilesObserver.FileProvider.getChildren(FileManager.GetSandboxDir());
            if (sandboxSubItemsList != null && sandboxSubItemsList.size() > 0) {
                adapter.add(new FileManagerSandboxListViewItem(context));
            }
        }

        // Each persisted SAF grant, in the order returned by SortPersistedUriPermissions, becomes
        // one root row. The grant equal to the saving path is skipped.
        List<UriPermission> persistedPermissions = Utils.SortPersistedUriPermissions(context.getContentResolver().getPersistedUriPermissions());
        for (UriPermission permission : persistedPermissions) {
            if (permission.getUri().equals(Settings.getOtherFormatsSavingPath(context))) continue;

            String lastPath = permission.getUri().getLastPathSegment();
            // A last segment such as "primary:", which ends with a colon and contains no slash, is
            // treated as a volume root and becomes a storage row. Anything deeper, such as
            // "primary:Download", becomes a folder permission row.
            boolean isPrimaryStorage = lastPath != null && lastPath.endsWith(":") && lastPath.lastIndexOf("/") == -1;
            if (isPrimaryStorage) {
                // The colon is stripped to get the volume name. "primary" maps to primary storage,
                // "home" maps to a root folder, and any other name maps to removable storage.
                String storageName = lastPath.replace(":", "");
                FileManagerListItemType type = FileManagerListItemType.LINK_REMOVABLE_STORAGE;
                if (storageName.equals("primary")) {
                    type = FileManagerListItemType.LINK_PRIMARY_STORAGE;
                }
                if (storageName.equals("home")) {
                    type = FileManagerListItemType.LINK_ROOT_FOLDER;
                }
                FileManagerStorageListViewItem listItem = new FileManagerStorageListViewItem(context, permission.getUri(), storageName, type);
                adapter.add(listItem);
            } else {
                FileManagerPermissionListViewItem listItem = new FileManagerPermissionListViewItem(context, permission.getUri(), FileManagerListItemType.LINK_ROOT_FOLDER, null);
                adapter.add(listItem);
            }
        }

        // The footer appears only when caught-files is the single row and points at the sandbox.
        // In every other case the footer is removed and the add-folders row is appended.
        if ((adapter.getItemCount() <= 1) && caughtFilesListViewItem.getUri().equals(FileManager.GetSandboxDir())) {
            showListViewFooter();
        } else {
            hideListViewFooter();
            FileManagerLocalAddListViewItem listItem = new FileManagerLocalAddListViewItem(context);
            adapter.add(listItem);
        }

        TextView txtCurFullPath = view.findViewById(R.id.curFullPath);
        txtCurFullPath.setText("");
    }

    /**
     * Reports the opened URI and falls back to the root if the folder no longer exists. Otherwise
     * it lists an Up row followed by the sorted children, fixes the session start and updates the
     * path label.
     */
    private void ShowDirectory(Context context, FileManagerListViewItem listItem) {
        if (onOpenedUriChangedListener != null) onOpenedUriChangedListener.onOpenedUriChanged(listItem.getUri());
        // This check runs after the listener call, so for a vanished folder the listener gets this
        // URI and then null from ShowRoot.
        if(!FilesObserver.isExists(context, listItem.getUri())) {
            ShowLocalFileSystem(null);
            return;
        }

        Clear();
        hideListViewFooter();

        FileManagerLocalUpListViewItem upListItem = new FileManagerLocalUpListViewItem(context, listItem);
        adapter.add(upListItem);

        ArrayList<FileManagerListViewItem> subFilesList = new ArrayList<>();

        // A null URI or a null child list leaves only the Up row. The path label then keeps its
        // previous text, because setOpenedPath is never reached.
        if (listItem.getUri() == null) return;

        List<FileItem> subItemsList = FilesObserver.CommonFileProvider.getChildren(context, listItem.getUri());
        if (subItemsList == null) return;

        for (FileItem subItem : subItemsList) {
            if (!showFiles && !subItem.isFolder()) continue;

            FileManagerListViewItem subListItem = Utils.Convertor.FileItemToFileManagerListViewItem(context, subItem, listItem);
            subFilesList.add(subListItem);
        }

        // Folders sort before files, and within each group names compare case-insensitively.
        // Example: [b.txt, Zeta/, a.txt, alpha/] becomes [alpha/, Zeta/, a.txt, b.txt].
        Collections.sort(subFilesList, new Comparator<FileManagerListViewItem>() {
            @Override
            public int compare(FileManagerListViewItem lhs, FileManagerListViewItem rhs) {
                if (lhs.isDirectory() && rhs.isDirectory()) {
                    return (lhs.getName().compareToIgnoreCase(rhs.getName()));
                } else if (!lhs.isDirectory() && !rhs.isDirectory()) {
                    return (lhs.getName().compareToIgnoreCase(rhs.getName()));
                } else if (lhs.isDirectory()) {
                    return -1;
                } else {
                    return 1;
                }
            }
        });
        adapter.addAll(subFilesList);

        // Reached when a directory opens without an earlier click, as the storage-link branch of
        // HandleItemClick does. The current folder is recorded as the starting point under
        // LastFakeType, so Up from here leads back to the root.
        if(initialClickedListItem == null) {
            FileItem folderItem = new FileItem(listItem.getUri(), listItem.getName(), listItem.getLastModDate(), listItem.getFullFileSize(), true);
            initialClickedListItem = new FileManagerListViewItem(
                    context,
                    folderItem,
                    Utils.FileSystem.GetFormattedPathForCategory(listItem.getUri().toString()),
                    FileManagerListItemType.LastFakeType,
                    listItem);
        }

        setOpenedPath(listItem.getUri());
    }

    /**
     * Shows a readable form of the URI. Marking the view selected lets a single-line label scroll
     * if its layout enables marquee. Returns early once detached, when getContext() is null.
     */
    private void setOpenedPath(Uri uri) {
        if (getContext() == null) return;
        TextView txtCurFullPath;
        txtCurFullPath = view.findViewById(R.id.curFullPath);
        txtCurFullPath.setText(Utils.FileSystem.GetReadablePathFromUri(getContext(), uri, false));
        txtCurFullPath.setSelected(true);
    }

    @Override
    protected ListViewItemType getListItemType() {
        return ListViewItemType.FILE;
    }

    /**
     * After a yes/no confirmation, releases the persisted read and write grant for each selected
     * root row. It then ends action mode and refreshes, which rebuilds the root without the
     * released grants.
     */
    @Override
    protected void RevokeAccessToSelectedRootItems() {
        if(getContext() == null) return;
        UtilsCommon.Dialog.showYesNoAlert(
                getContext(),
                getString(R.string.dlg_deny_access_title),
                getString(R.string.dlg_deny_access_body, getString(R.string.app_name)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(getContext() == null) return;
                        // Context and selection are checked again at confirmation time, since the
                        // dialog may outlive either.
                        if(getSelectionTracker().getSelection().size() == 0) return;

                        for (Uri uri : getSelectionTracker().getSelection()) {
                            // Each selected row is cast to the permission row type. The grant
                            // released is the row's permission URI, not its display URI.
                            FileManagerPermissionListViewItem listItem = (FileManagerPermissionListViewItem) adapter.getItem(adapter.getPositionForSelectionKey(uri));
                            getContext().getContentResolver().releasePersistableUriPermission(listItem.getPermissionUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        }
                        finishActionMode();
                        onRefresh();
                    }
                },
                null);
    }

    @Override
    public OpenedTab getTabType() {
        return OpenedTab.FILES;
    }

    /**
     * Runs the base FAB action first, then closes the hosting dialog if there is one.
     */
    @Override
    public void onFabButtonClicked() {
        super.onFabButtonClicked();

        if(parentDialog != null) parentDialog.dismiss();
    }

    /**
     * Turns the selection into a flat list of items paired with relative paths, converts the items
     * to FSItems, and queues them as one TaskToThrow under a new task id. It then passes that id
     * to SendOrSearch. Each sent folder also logs a sending-from-folder analytics event.
     */
    @Override
    protected void SendSelectedFiles(NetworkDevice device, SaveTo saveTo, boolean deleteAfterSend) {
        Activity activity = getActivity();
        //noinspection ConstantConditions
        if(!UtilsCommon.checkActivity(activity)) return;
        if(getSelectionTracker().getSelection() == null || getSelectionTracker().getSelection().size() == 0) {
            Toast.makeText(activity, R.string.err_unexpected, Toast.LENGTH_SHORT).show();
            return;
        }
        // These two lists stay index-aligned: every add to one is paired with an add to the other.
        // The loop below reads both by the same index and relies on this.
        ArrayList<LocalListViewItem> filesListViewItemsToSave = new ArrayList<>();
        List<String> filesRelativePathsWithFilenames = new ArrayList<>();
        for (Uri uri : getSelectionTracker().getSelection()) {
            FileManagerListViewItem selectedItem = adapter.getItem(adapter.getPositionForSelectionKey(uri));
            if (selectedItem == null) {
                continue;
            }

            if (selectedItem.isDirectory()) {
                Bundle bundle = new Bundle();
                bundle.putString(AnalyticsHelper.KEY_SENDING_FROM, AnalyticsHelper.VALUE_FOLDER);
                CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_SENDING, bundle);

                ArrayList<LocalListViewItem> folderRecursiveChildren = selectedItem.getChildrenRecursively(activity);
                // A null child list skips the folder entirely. An empty list instead sends the
                // folder itself under its own name.
                if(folderRecursiveChildren == null) continue;

                // means that this folder is empty, add it
                if(folderRecursiveChildren.size() == 0) {
                    filesListViewItemsToSave.add(selectedItem);
                    filesRelativePathsWithFilenames.add(selectedItem.getName());
                    continue;
                }

                for(LocalListViewItem folderChild : folderRecursiveChildren) {
                    filesListViewItemsToSave.add(folderChild);
                    // Children are named by their path relative to the selected folder's URI
                    // rather than by bare name, so files with the same name in different
                    // subfolders stay apart.
                    filesRelativePathsWithFilenames.add(Utils.FileSystem.GetRelativePath(selectedItem.getUri(), folderChild.getUri()));
                }
            } else {
                filesRelativePathsWithFilenames.add(selectedItem.getName());
                filesListViewItemsToSave.add(selectedItem);
            }
        }

        // Reached when nothing could be collected, such as unresolved keys only or folders with a
        // null child list. The user is warned and the FAB is hidden.
        if(filesListViewItemsToSave.size() == 0) {
            Toast.makeText(activity, R.string.err_folder_is_empty, Toast.LENGTH_SHORT).show();
            HideFabButton();
            return;
        }

        CatchApplication application = (CatchApplication) activity.getApplication();

        List<FSItem> fsItemsToSend = new ArrayList<>();
        for (int i = 0; i < filesListViewItemsToSave.size(); i++) {
            FSItem fsItem = Utils.Convertor.LocalListViewItemToFSItem(filesListViewItemsToSave.get(i));
            // Items that fail conversion are dropped. The shared index i still pairs each
            // remaining item with its own path.
            if(fsItem == null) continue;
            fsItem.setRelPathWithFilename(filesRelativePathsWithFilenames.get(i));
            fsItemsToSend.add(fsItem);
        }

        // The same id ties the queued task to the SendOrSearch call, which receives only the
        // device and this id.
        int taskId = CoreUtils.GenerateTaskId();
        application.addTaskToThrow(new TaskToThrow(fsItemsToSend, taskId, saveTo, deleteAfterSend));

        SendOrSearch(device, taskId);
    }

    /**
     * Deletes in two passes. The first pass covers selected files, plus the children from
     * getChildren for each selected folder that has any. The second pass covers the selected
     * folders themselves, so a folder is removed after its contents.
     */
    @Override
    protected void DeleteSelectedFiles() {
        if(getContext() == null ) return;
        ArrayList<LocalListViewItem> foldersToDelete = new ArrayList<>();
        ArrayList<LocalListViewItem> filteredListViewItems = new ArrayList<>();

        for(Uri uri : getSelectionTracker().getSelection()) {
            FileManagerListViewItem selectedItem = adapter.getItem(adapter.getPositionForSelectionKey(uri));
            if(selectedItem == null) continue;

            if(selectedItem.isDirectory()) foldersToDelete.add(selectedItem);
            ArrayList<LocalListViewItem> folderChildren = selectedItem.getChildren(getContext());
            if (folderChildren != null && folderChildren.size() > 0) {
                filteredListViewItems.addAll(folderChildren);
            } else {
                filteredListViewItems.add(selectedItem);
            }
        }

        for (LocalListViewItem file : filteredListViewItems) {
            FilesObserver.delete(getContext(), getActivity(), file.getUri());
        }
        for (LocalListViewItem folder : foldersToDelete) {
            FilesObserver.delete(getContext(), getActivity(), folder.getUri());
        }
    }

    /**
     * With no device, taps only browse. With a device, folders still browse, but tapping a file
     * sends that one file to the device under a new task id and closes the hosting dialog. In both
     * cases the footer row starts the SAF picker.
     */
    @Override
    protected IRVItemClickListener<LocalListViewItem> getOnItemClickListener(NetworkDevice device, SaveTo saveTo) {
        if(device == null) {
            return new IRVItemClickListener<LocalListViewItem>() {
                @Override
                public void onItemClick(LocalListViewItem item) {
                    if (item instanceof FileManagerLocalFooterListViewItem) {
                        requestSafAccess(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));
                    } else {
                        // Scrolls to the top only when HandleItemClick reports that a new listing
                        // replaced the old one.
                        if (HandleItemClick((FileManagerListViewItem)item)) recyclerView.scrollToPosition(0);
                    }
                }

                @Override
                public void onItemLongClick(LocalListViewItem item) {
                }
            };
        }

        return new IRVItemClickListener<LocalListViewItem>() {
            @Override
            public void onItemClick(LocalListViewItem item) {
                if (item instanceof FileManagerLocalFooterListViewItem) {
                    requestSafAccess(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A"));
                } else {
                    if(item.isDirectory()) {
                        if(HandleItemClick((FileManagerListViewItem) item)) {
                            recyclerView.scrollToPosition(0);
                        }
                    } else {
                        int taskId = CoreUtils.GenerateTaskId();
                        Utils.SendFiles(
                                device.getDeviceId(),
                                device.getConnDeviceInfo(),
                                taskId,
                                saveTo,
                                new String[] {item.getUri().toString()},
                                true);
                        if(parentDialog != null) parentDialog.dismiss();
                    }
                }
            }

            @Override
            public void onItemLongClick(LocalListViewItem item) {
            }
        };
    }

    /**
     * Each row decides its own selectability through canSetSelectedValue. A key whose position is
     * -1 and a null item can never change state.
     */
    private final SelectionTracker.SelectionPredicate<Uri> selectionPredicate = new SelectionTracker.SelectionPredicate<Uri>() {

        @Override
        public boolean canSetStateForKey(Uri key, boolean nextState) {
            int position = adapter.getPositionForSelectionKey(key);
            if(position == -1) return false;

            FileManagerListViewItem selectedItem = adapter.getItem(position);
            if (selectedItem == null) return false;

            return selectedItem.canSetSelectedValue(nextState);
        }

        @Override
        public boolean canSetStateAtPosition(int position, boolean nextState) {
            if(position == -1) return false;
            FileManagerListViewItem selectedItem = adapter.getItem(position);
            if (selectedItem == null) return false;

            return selectedItem.canSetSelectedValue(nextState);
        }

        @Override
        public boolean canSelectMultiple() {
            return true;
        }
    };

    /**
     * Refreshing the current view lets a newly persisted grant show up as a root row.
     */
    @Override
    public void onRequestSafAccessGranted(Uri requestedUri, Uri grantedUri) {
        onRefresh();
    }

    @Override
    public void onRequestSafAccessFail(Uri requestedUri) {
        Log.i(LOG_TAG, "onRequestSafAccessFail: \nrequested uri: "+requestedUri);
    }

    /**
     * Ignored in multiselect mode and when detached. If the removed URI is the open folder or a
     * child of it, the view returns to the root. Otherwise the matching row, if present, is
     * deleted.
     */
    @Override
    public void onFileRemoved(Uri uri) {
        if(isInMultiselectMode) return;
        if(getContext() == null) return;

        // File is located in opened directory, update tab
        if(GetLastOpenedFile() != null && (FilesObserver.CommonFileProvider.isChild(getContext(), uri, GetLastOpenedFile().getUri()) || GetLastOpenedFile().getUri().equals(uri))) {
            ShowLocalFileSystem(null);
            return ;
        }

        FileManagerListViewItem listItemToDelete = null;
        // file deleted somewhere
        List<FileManagerListViewItem> tabFilesList = adapter.getItems();
        for(FileManagerListViewItem listItem : tabFilesList) {
            if(listItem == null || listItem.getUri() == null) continue;

            if(listItem.getUri().equals(uri)) {
                listItemToDelete = listItem;
                break;
            }
        }
        if(listItemToDelete != null) DeleteView(listItemToDelete);
        // Invalidating the action mode recomputes its menu for the shortened list.
        if(multiChoiceModeListener.actionMode != null) multiChoiceModeListener.actionMode.invalidate();
    }

    /**
     * Replaces the row whose URI equals oldUri with a fresh row built from newUri, at the same
     * index. The Up row is never replaced, and nothing changes if newUri cannot be resolved.
     */
    @Override
    public void onFileChanged(Uri oldUri, Uri newUri) {
        if(isInMultiselectMode) return;
        Log.i("!!!!!!!!!!", "onFileChanged file: \noldUri:"+oldUri+"\nnewUri:"+newUri);

        if(getContext() == null) return;

        FileManagerListViewItem listItemToChange = null;

        List<FileManagerListViewItem> tabFilesList = adapter.getItems();
        for(FileManagerListViewItem listItem : tabFilesList) {
            if(oldUri.equals(listItem.getUri())) {
                listItemToChange = listItem;
                break;
            }
        }

        if(listItemToChange != null) {
            FileItem fileItem = FilesObserver.CommonFileProvider.getFileItem(getContext(), newUri);
            if(fileItem != null) {
                // The new row takes the open directory as its parent, like the rows built in
                // ShowDirectory.
                FileManagerListViewItem viewItem = Utils.Convertor.FileItemToFileManagerListViewItem(getContext(), fileItem, lastOpenedFile);
                if(!(listItemToChange instanceof FileManagerLocalUpListViewItem)) {
                    adapter.set(adapter.getItems().indexOf(listItemToChange), viewItem);
                }
            }
        }
    }
    /**
     * Implemented by hosts that track which directory is open. openedUri is null while the root
     * list is shown.
     */
    public interface IOnOpenedUriChanged {
        void onOpenedUriChanged(Uri openedUri);
    }
}
