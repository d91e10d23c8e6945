/*
 * Adds local-file actions to a selectable, refreshable list. Menu items in the contextual action
 * mode go to delete (after a yes/no dialog), send, send-and-delete, share, revoke or rename, and
 * the floating button sends the current selection. The target device and save location are kept in
 * two fields set by setTargetDeviceAndSaveTo, and they are passed into every send and into the
 * item click listener. Subclasses supply observer teardown, deletion, sending, the click listener
 * and the list type. A subclass's send can end in SendOrSearch, which either sends the task id at
 * once or opens device discovery with it.
 */
package com.zalrodor.catchapp.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.MenuItem;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.FindDeviceActivity;
import com.zalrodor.catchapp.enums.ListViewItemType;
import com.zalrodor.catchapp.interfaces.IFileRenamedHandler;
import com.zalrodor.catchapp.interfaces.IRefreshableScrollingList;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.FileSizeGetter;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.filehelper.enums.FileActionResult;
import com.zalrodor.common.filehelper.tools.FileHelperUtils;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.interfaces.IRVItemClickListener;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.models.SaveTo;

import java.util.ArrayList;

public abstract class LocalRefreshableListFragment<T extends LocalListViewItem, N extends Parcelable>  extends RefreshableListFragment<T, N> implements SwipeRefreshLayout.OnRefreshListener, IRefreshableScrollingList {
	    /**
	     * Stays null until setTargetDeviceAndSaveTo runs. A null device makes SendOrSearch open
	     * discovery instead of sending.
	     */
	    private NetworkDevice targetDevice;
	    private SaveTo saveTo;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
        public void onDestroy() {
            super.onDestroy();

            // Releases whatever the subclass registered, after the base class has done its own
            // teardown.
            DestroyObservers();
        }

        protected abstract void PrepareObservers();
        protected abstract void DestroyObservers();

        protected abstract void DeleteSelectedFiles();

        protected abstract void SendSelectedFiles(NetworkDevice targetDevice, SaveTo saveTo, boolean deleteAfterSent);

        /**
         * Returns true for every item, including ids not matched here, so the click always counts
         * as handled. Delete does not close the mode here; only confirming the dialog does.
         */
        @Override
        protected boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId() == R.id.delete) {
                ShowDeleteDialog(mode);

            } else if(item.getItemId() == R.id.send) {
                // Send and send-and-delete share one path. Only the last flag decides whether the
                // files are removed after sending.
                SendSelectedFiles(this.targetDevice, this.saveTo, false);

            } else if(item.getItemId() == R.id.sendAndDelete) {
                SendSelectedFiles(this.targetDevice, this.saveTo, true);

            } else if(item.getItemId() == R.id.share) {
                ShareSelectedFiles();

            } else if(item.getItemId() == R.id.revoke) {
                RevokeAccessToSelectedRootItems();

            } else if(item.getItemId() == R.id.rename) {
                RenameSelectedFile();
            }

            return true;
        }

        @Override
        protected IRVItemClickListener<LocalListViewItem> getOnRecyclerViewItemClickListener() {
            return getOnItemClickListener(this.targetDevice, this.saveTo);
        }

        @Override
        protected void onItemCheckedStateChanged(ActionMode mode, T item, boolean checked) {
            // A new getter is built for each check toggle, given the selection size and the action
            // mode, and run with the toggled item.
            FileSizeGetter fileSizeGetter = new FileSizeGetter(getContext(), this, getSelectionTracker().getSelection().size());
            fileSizeGetter.Prepare(mode, checked);
            fileSizeGetter.execute(item);
        }

        @Override
        public void onFabButtonClicked() {
            SendSelectedFiles(this.targetDevice, this.saveTo, false);
        }

        protected abstract IRVItemClickListener<LocalListViewItem> getOnItemClickListener(NetworkDevice targetDevice, SaveTo saveTo);

        private void RenameSelectedFile() {
            // Uses the first key of the selection. If the selection were empty, next() would throw
            // NoSuchElementException.
            final N currentKey = getSelectionTracker().getSelection().iterator().next();
            final LocalListViewItem itm = getAdapter().getItem(getAdapter().getPositionForSelectionKey(currentKey));

            String name = itm.getName();
            String extension = null;
            // Directories keep their full name and get no extension editor. Media items are split
            // so that only the base name is editable, and their extension is shown but locked.
            boolean disableExtensionEditor = itm.isDirectory();
            if(itm.getListViewItemType().isMedia()) {
                name = FileHelperUtils.getFileNameWithoutExtension(itm.getName());
                extension = Utils.FileSystem.GetExtensionFromFileName(itm.getName());
                disableExtensionEditor = true;
            }

            Utils.Dialog.showRenameDialog(DeviceType.eAndroidDevType, itm.getUri(), name, extension, disableExtensionEditor, new IFileRenamedHandler() {
                        @Override
                        public void onCanRename(Uri originalUri, String newName) {
                            // The action mode is closed before the rename is tried, so the
                            // selection is cleared whatever the result.
                            LocalRefreshableListFragment.this.finishActionMode();

                            Bundle bundle = new Bundle();
                            bundle.putString("newName", newName);
                            // The bundle carries the new name into the rename call. Only a FAIL
                            // result is reported to the user; any other result shows nothing here.
                            if(FilesObserver.rename(CatchApplication.getAppContext(), getActivity(), originalUri, newName, bundle).result == FileActionResult.FAIL) {
                                UtilsCommon.Dialog.showOkAlert(getContext(), getString(R.string.err_fail), getString(R.string.err_rename_failed), null);
                            }
                        }

                        @Override
                        public void onCancel(Uri originalUri) {

                        }
                    });
        }

        /**
         * Does nothing by default; subclasses can override it.
         */
        protected void RevokeAccessToSelectedRootItems() {

        }

        protected void ShareSelectedFiles() {
            // Returns silently when detached or when nothing is selected, so no empty share sheet
            // is opened.
            if(getContext() == null) return;

            if(getSelectionTracker().getSelection().size() == 0) {
                return;
            }

            ArrayList<Uri> uris = new ArrayList<>();

            // Collects one Uri per selected key, then hands them all to a single share call.
            for(N itemName : getSelectionTracker().getSelection()) {
                LocalListViewItem lvitm = getAdapter().getItem(getAdapter().getPositionForSelectionKey(itemName));
                Uri uri = lvitm.getUri();
                uris.add(uri);
            }
            UtilsCommon.shareFiles(getContext(), uris);
        }

        protected abstract ListViewItemType getListItemType();

        public void setTargetDeviceAndSaveTo(NetworkDevice targetDevice, SaveTo saveTo) {
            this.targetDevice = targetDevice;
            this.saveTo = saveTo;
        }

        /**
         * With no device chosen, the task id goes to discovery so it can be sent once a device is
         * picked. Otherwise it is sent right away using the device's id and connection info.
         */
        protected void SendOrSearch(NetworkDevice targetDevice, int newTaskId) {
            if(targetDevice == null) {
                StartDiscovery(newTaskId);
            } else {
                Utils.SendFiles(targetDevice.getDeviceId(), targetDevice.getConnDeviceInfo(), newTaskId, true);
            }
        }

    private void StartDiscovery(int newTaskId) {
        Intent intent = new Intent(getActivity(), FindDeviceActivity.class);
        intent.setAction("discoverDevicesAction");
        intent.putExtra("taskId", newTaskId);
        if(getActivity() == null) return;
        // The request is started on the activity, so the result is delivered to the activity and
        // not to this fragment.
        getActivity().startActivityForResult(intent, FindDeviceActivity.START_ACTIVITY_REQUEST_CODE);

        Bundle bundle = new Bundle();
        // The event is logged only after discovery is launched, and is tagged with the name of the
        // list type.
        bundle.putString(AnalyticsHelper.KEY_SENDING_FROM, getListItemType().name());

        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_SENDING, bundle);
    }

    private void ShowDeleteDialog(ActionMode mode) {
            String deleteFileBody = getString(R.string.dlg_delete_file_body);
            // Uses the plural body text when more than one item is selected.
            if (getSelectionTracker().getSelection().size() > 1) {
                deleteFileBody = getString(R.string.dlg_delete_files_body);
            }

            UtilsCommon.Dialog.showYesNoAlert(
                    getContext(),
                    getString(R.string.dlg_delete_file_title),
                    deleteFileBody,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion and closing the mode happen only on "yes". No handler is
                            // given for the other button, so the action mode stays open.
                            DeleteSelectedFiles();
                            mode.finish();
                        }
                    }, null);
        }
    }
