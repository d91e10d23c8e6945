/*
 * Base for fragments that list MediaStore items, showing their content only while storage access
 * is granted. The permission checked depends on the SDK: the subclass's permission on API 33 and
 * above, WRITE_EXTERNAL_STORAGE below. TogglePermissionView switches between the subclass UI
 * (InitUI, then PrepareObservers) and a no-access view whose button asks for the permission or
 * opens app settings. The fragment registers with PermissionHelper when its view is created and
 * removes itself in onDestroy. It also deletes the selected items through FilesObserver and turns
 * collection-change callbacks into adapter notifications, stopping the refresh spinner.
 */
package com.zalrodor.catchapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.interfaces.ICMMediaStoreCollectionChanged;
import com.zalrodor.catchapp.interfaces.IPermissionHandler;
import com.zalrodor.catchapp.interfaces.IRefreshableScrollingList;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.tools.PermissionHelper;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.filehelper.tools.PermissionUtils;
import com.zalrodor.common.tools.UtilsCommon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class LocalMediaStoreFragment<T extends LocalListViewItem> extends LocalRefreshableListFragment<T, Uri> implements SwipeRefreshLayout.OnRefreshListener, IRefreshableScrollingList, IPermissionHandler, ICMMediaStoreCollectionChanged {

    /**
     * Non-null only while the no-permission layout is shown; onResume and onConfigurationChanged
     * use it as that flag.
     */
    private View noAccessView;
    /**
     * Null until the first toggle for each new view, so the first TogglePermissionView call for a
     * view always takes effect.
     */
    private Boolean isGrantedAccessToMediaStore = null;

    public LocalMediaStoreFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Without this reset, a recreated view with the same permission state would hit the early
        // return in TogglePermissionView and stay empty.
        isGrantedAccessToMediaStore = null;
        CheckPermissionAndInitUI();
        // The handler is keyed by the same SDK-dependent permission that CheckPermissionAndInitUI
        // checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionHelper.getInstance().addHandler(getApi33Permission(), this);
        } else {
            PermissionHelper.getInstance().addHandler(Manifest.permission.WRITE_EXTERNAL_STORAGE, this);
        }
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (noAccessView != null) {
            ImageView icon = noAccessView.findViewById(R.id.icon);

            // The icon is hidden in landscape and shown in portrait; other orientation values
            // leave it unchanged.
            switch(newConfig.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    icon.setVisibility(View.GONE);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    icon.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;
        // Catches a grant made outside the fragment, such as in the app settings opened by the
        // button. Only a grant is acted on; otherwise the no-access view stays.
        if (noAccessView != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (activity.checkPermission(getApi33Permission()))
                    TogglePermissionView(true);
            } else {
                if (activity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                    TogglePermissionView(true);
            }

        }
    }

    /**
     * Called from TogglePermissionView each time access switches to granted, before
     * PrepareObservers. The returned view is not used there.
     */
    protected abstract View InitUI();

    @Override
    public void onDestroy() {
        super.onDestroy();
        PermissionHelper.getInstance().removeHandler(this);
    }

    private void CheckPermissionAndInitUI() {
        // The cast requires the fragment to be hosted by MainActivity; any other host throws
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();
        if (activity == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            TogglePermissionView(activity.checkPermission(getApi33Permission()));
        } else {
            TogglePermissionView(activity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        }
    }

    @Override
    public void onRefresh() {
        // Clear runs first so the reload starts from an emptied state where the subclass clears
        // anything.
        Clear();
        RefreshLocalMedia();
    }

    protected abstract void RefreshLocalMedia();

    @Override
    public void onPermissionGranted() {
        TogglePermissionView(true);
    }

    @Override
    public void onPermissionNotGranted() {
        TogglePermissionView(false);
    }

    private void TogglePermissionView(boolean allowed) {
        // Example: from null any value proceeds; true then true returns early; true then false
        // switches views.
        if (isGrantedAccessToMediaStore != null && isGrantedAccessToMediaStore == allowed) return;
        isGrantedAccessToMediaStore = allowed;
        if (allowed) {
            swipeRefreshLayout.setEnabled(true);
            // Clearing this stops onResume from re-checking the permission.
            noAccessView = null;
            // InitUI must come before PrepareObservers so change callbacks find a built adapter.
            InitUI();
            PrepareObservers();
        } else {
            // Pull-to-refresh is disabled while there is no content to refresh.
            swipeRefreshLayout.setEnabled(false);
            View localView = PutContent(R.layout.view_main_no_permission);
            localView.findViewById(R.id.allowAccessBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FragmentActivity activity = getActivity();
                    if (!UtilsCommon.checkActivity(activity)) return;

                    checkRequestPermission(activity);
                }
            });
            noAccessView = localView;
        }
    }

    /**
     * Picks the permission by SDK, matching the one checked in CheckPermissionAndInitUI.
     */
    private void checkRequestPermission(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            checkRequestPermissionApi33(activity);
        } else {
            checkRequestPermissionLegacy(activity);
        }
    }

    private void checkRequestPermissionLegacy(final Activity activity) {
        // Ask and previously-denied both request the permission, disabled opens settings, and
        // granted switches views at once. The outcome of a request is not handled here, but
        // through the onPermissionGranted and onPermissionNotGranted callbacks of this fragment.
        PermissionUtils.checkPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, new PermissionUtils.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PermissionRequestActivity.PERMISSION_REQUEST_CODE);
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, PermissionRequestActivity.PERMISSION_REQUEST_CODE);
            }

            @Override
            public void onPermissionDisabled() {
                // When the user returns from settings, onResume picks up a grant.
                UtilsCommon.openAppSettings(activity);
            }

            @Override
            public void onPermissionGranted() {
                TogglePermissionView(true);
            }
        });
    }

    /**
     * Same flow as the legacy path, but for the subclass's API 33 permission.
     */
    private void checkRequestPermissionApi33(final Activity activity) {
        PermissionUtils.checkPermission(activity, getApi33Permission(), new PermissionUtils.PermissionAskListener() {
            @Override
            public void onPermissionAsk() {
                ActivityCompat.requestPermissions(activity, new String[]{ getApi33Permission() }, PermissionRequestActivity.PERMISSION_REQUEST_CODE);
            }

            @Override
            public void onPermissionPreviouslyDenied() {
                ActivityCompat.requestPermissions(activity, new String[]{ getApi33Permission() }, PermissionRequestActivity.PERMISSION_REQUEST_CODE);
            }

            @Override
            public void onPermissionDisabled() {
                UtilsCommon.openAppSettings(activity);
            }

            @Override
            public void onPermissionGranted() {
                TogglePermissionView(true);
            }
        });
    }

    /**
     * Runtime permission that grants media access on API 33 and above.
     */
    protected abstract String getApi33Permission();

    @Override
    protected void DeleteSelectedFiles() {
        if(getContext() == null) return;

        List<Uri> uries = new ArrayList<>();

        Iterator<Uri> iterator = getSelectionTracker().getSelection().iterator();
        while (iterator.hasNext()) {
            Uri current = iterator.next();
            // Each selection key is mapped back to its item, and the item's own Uri is what gets
            // deleted.
            LocalListViewItem item = getAdapter().getItem(getAdapter().getPositionForSelectionKey(current));
            uries.add(item.getUri());
        }

        // On API 30 and above all Uris go in one call; below that each Uri is deleted on its own.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            FilesObserver.deleteMediaApi30(getContext(), getActivity(), uries);
        } else {
            for (Uri uri : uries) {
                FilesObserver.delete(getContext(), getActivity(), uri);
            }
        }
    }

    @Override
    public void onAdded(int index) {
        // Each callback stops the spinner because a result has arrived. This one redraws the whole
        // grid whatever index is given.
        swipeRefreshLayout.setRefreshing(false);
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onChanged(int index) {
        swipeRefreshLayout.setRefreshing(false);
        // Index is an adapter position; only that cell is rebound.
        getAdapter().notifyItemChanged(index);
    }

    @Override
    public void onRemoved(int index) {
        Log.i("!!!!!!!!!!", "fragment onRemoved: " + index);
        swipeRefreshLayout.setRefreshing(false);
        // Removal is animated for the single position.
        getAdapter().notifyItemRemoved(index);
    }

    @Override
    public void onRangeAdded(int fromIndex, int count) {
        swipeRefreshLayout.setRefreshing(false);
        // Inserts count items starting at fromIndex, e.g. (40, 20) adds positions 40 to 59.
        getAdapter().notifyItemRangeInserted(fromIndex, count);
    }

    @Override
    public void onRangeRemoved(int fromIndex, int count) {
        swipeRefreshLayout.setRefreshing(false);
        getAdapter().notifyItemRangeRemoved(fromIndex, count);
    }

    @Override
    public void onCollectionChanged() {
        swipeRefreshLayout.setRefreshing(false);
        // Whole collection replaced, so everything is rebound.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onNothingChanged() {
        // Only the spinner stops; the grid is left as is.
        swipeRefreshLayout.setRefreshing(false);
    }
}
