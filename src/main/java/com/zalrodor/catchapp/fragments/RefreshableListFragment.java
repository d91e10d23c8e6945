/*
 * Base fragment for a pull-to-refresh list whose items can be multi-selected through a
 * RecyclerView SelectionTracker and a contextual action mode. A subclass inflates its list into
 * the shell with PutContent, calls PrepareSwipeRefreshLayout (which also creates the
 * MultiChoiceModeListener) and then prepareSelectionTracker, in that order, because the selection
 * observer and the total-bytes accessors use the listener. Selecting the first item starts the
 * action mode. That mode shows the activity's FAB, locks the navigation drawer and disables swipe
 * refresh. Emptying the selection ends the mode and undoes each of those steps.
 * isInMultiselectMode is shared by the observer, the scroll listener and the action-mode
 * callbacks.
 */
package com.zalrodor.catchapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.FindDeviceActivity;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.enums.OpenedTab;
import com.zalrodor.catchapp.interfaces.IFabButtonActivity;
import com.zalrodor.catchapp.interfaces.IFabButtonActivityClickHandlerFragment;
import com.zalrodor.catchapp.interfaces.IRefreshableScrollingList;
import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.common.adapters.SelectableAdapter;
import com.zalrodor.common.interfaces.IRVItemClickListener;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.interfaces.global.IFileSendingFinished;
import com.zalrodor.connectionlib.models.FSItem;
import com.zalrodor.connectionlib.models.TaskIdent;

import java.util.List;

public abstract class RefreshableListFragment<T extends BaseListViewItem, N extends Parcelable> extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, IRefreshableScrollingList, IFileSendingFinished, IFabButtonActivityClickHandlerFragment {
    /**
     * Kept from onCreateView so PutContent can later inflate subclass content into the container.
     */
    LayoutInflater inflater;
    SwipeRefreshLayout swipeRefreshLayout;
    RefreshableListFragment<T, N>.MultiChoiceModeListener multiChoiceModeListener;
    View view;
    /**
     * True only between onCreateActionMode and onDestroyActionMode; it stops the observer from
     * starting a second action mode and keeps pull-to-refresh disabled while selecting.
     */
    boolean isInMultiselectMode;
    private SelectionTracker<N> selectionTracker;
    /**
     * Held so the listener can be detached on re-preparation and in onDestroyView instead of
     * piling up on the view tree observer.
     */
    private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

    protected abstract List<T> GetAllListItems();


    protected abstract void DeleteView(T item);

    protected abstract RecyclerView getRecyclerView();

    protected abstract int getMenuResource();

    protected abstract void onItemCheckedStateChanged(ActionMode mode, T item, boolean checked);

    protected abstract StorageStrategy<N> createParcelableStorage();

    protected abstract SelectionTracker.SelectionPredicate<N> getSelectionPredicate();

    protected abstract IRVItemClickListener<? extends BaseListViewItem> getOnRecyclerViewItemClickListener();

    protected abstract SelectableAdapter<T, N> getAdapter();

    protected abstract boolean onActionItemClicked(ActionMode mode, MenuItem menuItem);

    /**
     * When this returns false, onCreateActionMode returns false so the action mode is not started,
     * and ShowFabButton does nothing.
     */
    protected boolean isMultiselectAllowed() {
        return true;
    }

    protected boolean canShowFabButton() {
        return true;
    }

    /**
     * Empty default so subclasses only override it if they care about finished transfers.
     */
    @Override
    public void onFileSendingFinished(TaskIdent ident, int error, int success, FSItem result, FSItem mResult) {
    }

    @Override
    public abstract void onFabButtonClicked();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers with the application-wide callback handler so onFileSendingFinished is
        // delivered to this fragment.
        CatchApplication.getCallbackHandler().addFileSendingFinishedHandler(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        this.view = inflater.inflate(R.layout.fragment_refreshable, container, false);

        swipeRefreshLayout = this.view.findViewById(R.id.swipe_refresh_layout);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detached here, while the view tree still exists, so a listener referring to this
        // fragment's views is not left on the observer.
        removeScrollChangedListener();
        super.onDestroyView();
    }

    private void removeScrollChangedListener() {
        if (scrollChangedListener != null) {
            // A ViewTreeObserver can become dead; calling remove on a dead one throws
            // IllegalStateException, hence the isAlive check.
            ViewTreeObserver observer = swipeRefreshLayout.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnScrollChangedListener(scrollChangedListener);
            }
            scrollChangedListener = null;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful return from FindDeviceActivity ends the current selection and its action
        // mode.
        if (requestCode == FindDeviceActivity.START_ACTIVITY_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            finishActionMode();
        }
    }

    @Override
    public void finishActionMode() {
        // actionMode is null whenever no action mode is active, which makes this a no-op outside
        // multiselect.
        if (multiChoiceModeListener != null && multiChoiceModeListener.actionMode != null) {
            multiChoiceModeListener.actionMode.finish();
        }
    }

    public void PrepareFabButton() {
        FragmentActivity activity = getActivity();
        // Returns quietly when the fragment has no usable activity, for example after being
        // detached.
        if (!UtilsCommon.checkActivity(activity)) {
            return;
        }
        // Only activities implementing IFabButtonActivity manage a FAB; with any other host this
        // is a no-op.
        if (activity instanceof IFabButtonActivity) {
            ((IFabButtonActivity) activity).addFragment(this);
        }
    }

    @Override
    public abstract OpenedTab getTabType();

    private void ShowFabButton() {
        // The FAB is shown only when both multiselect and the FAB are allowed by the subclass.
        if (!isMultiselectAllowed()) {
            return;
        }
        if (!canShowFabButton()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (!UtilsCommon.checkActivity(activity)) {
            return;
        }
        if (activity instanceof IFabButtonActivity) {
            ((IFabButtonActivity) activity).showFabButton();
        }
    }

    void HideFabButton() {
        FragmentActivity activity = getActivity();
        if (!UtilsCommon.checkActivity(activity)) {
            return;
        }
        if (activity instanceof IFabButtonActivity) {
            ((IFabButtonActivity) activity).hideFabButton();
        }
    }

    public SelectionTracker<N> getSelectionTracker() {
        return selectionTracker;
    }

    protected void prepareSelectionTracker() {
        // The tracker uses the adapter's key provider and item lookup, the subclass's storage for
        // saving state, and its predicate to decide which items may be selected.
        selectionTracker = new SelectionTracker.Builder<>(
                "meSelection",
                getRecyclerView(),
                getAdapter().new KeyProvider(),
                getAdapter().getItemDetailsLookup(getRecyclerView()),
                createParcelableStorage()
        ).withSelectionPredicate(getSelectionPredicate()).build();

        selectionTracker.addObserver(new SelectionTracker.SelectionObserver<N>() {
            @Override
            public void onItemStateChanged(N key, boolean selected) {
                super.onItemStateChanged(key, selected);
                // The first selected item starts the action mode; onCreateActionMode then sets
                // isInMultiselectMode, so later changes skip this branch.
                if (!isInMultiselectMode) {
                    Activity activity = getActivity();
                    if (!UtilsCommon.checkActivity(activity)) {
                        return;
                    }
                    //we are not in action mode, so start it
                    activity.startActionMode(multiChoiceModeListener);
                }

                // Maps the selection key back to an adapter position so the subclass receives the
                // item itself.
                int position = getAdapter().getPositionForSelectionKey(key);
                onItemCheckedStateChanged(multiChoiceModeListener.actionMode, getAdapter().getItem(position), selected);
                // invalidate makes the framework call onPrepareActionMode, rebuilding the menu
                // after each change.
                if (multiChoiceModeListener.actionMode != null) {
                    multiChoiceModeListener.actionMode.invalidate();
                }
            }

            @Override
            public void onSelectionRefresh() {
                super.onSelectionRefresh();
            }

            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                // The adapter holds this same tracker (set below), so this reads the current
                // selection; clearing the last item finishes the action mode.
                if (getAdapter().getSelectionTracker().getSelection().isEmpty()) {
                    //when the last item was deselected, CAB should stop and finish
                    finishActionMode();
                }
            }

            @Override
            public void onSelectionRestored() {
                super.onSelectionRestored();
            }
        });
        // The adapter needs the tracker to render selected state and to answer the empty-selection
        // check above.
        getAdapter().setSelectionTracker(selectionTracker);
    }

    View PutContent(int layoutId) {
        FrameLayout container = view.findViewById(R.id.container);
        if (container == null) {
            return null;
        }
        // Replaces whatever content was previously put in the container, so repeated calls do not
        // stack layouts.
        container.removeView(container.getChildAt(0));
        // Inflating with a root attaches the layout and returns the root, so the result is the
        // container, not the new layout's own root view.
        View result = inflater.inflate(layoutId, container);
        // Registers this fragment as the FAB handler, then hides the FAB until multiselect starts.
        PrepareFabButton();
        HideFabButton();
        return result;
    }


    @Override
    public void Clear() {
        getAdapter().clear();
        // If anything was selected, clearing it makes the observer see an empty selection and
        // finish the action mode.
        selectionTracker.clearSelection();
    }

    @Override
    public void SetTotalBytes(long totalBytes) {
        // Needs multiChoiceModeListener, which exists only after PrepareSwipeRefreshLayout; the
        // value is reset to 0 whenever an action mode is created.
        multiChoiceModeListener.totalBytes = totalBytes;
    }

    @Override
    public long GetTotalBytes() {
        return multiChoiceModeListener.totalBytes;
    }

    void PrepareSwipeRefreshLayout(SwipeRefreshLayout.OnRefreshListener onRefreshListener) {
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_red_light);

        // LocalMusicFragment prepares again after each load, so the listener added before is removed.
        removeScrollChangedListener();
        // Pull-to-refresh is enabled only when the list is at its top and not in multiselect, so
        // an upward scroll inside the list is not taken as a refresh gesture.
        scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (isInMultiselectMode) {
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    swipeRefreshLayout.setEnabled(IsOnTopOfTheList());
                }
            }
        };
        swipeRefreshLayout.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);


        // A fresh listener is made on each call, so its actionMode and totalBytes start unset.
        multiChoiceModeListener = new MultiChoiceModeListener();

    }


    private boolean IsOnTopOfTheList() {
        // canScrollVertically(-1) is false when the list cannot scroll further up, that is, when
        // it is at the top.
        return !getRecyclerView().canScrollVertically(-1) && !isInMultiselectMode;
    }


    protected void BlockGui() {
        // Disables the list and turns the refresh spinner on while a load is running.
        getRecyclerView().setEnabled(false);
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setRefreshing(true);
    }

    protected void UnblockGui() {
        getRecyclerView().setEnabled(true);
        // Pull-to-refresh is re-enabled only if the list is still at the top and not in
        // multiselect.
        swipeRefreshLayout.setEnabled(IsOnTopOfTheList());
        swipeRefreshLayout.setRefreshing(false);
    }


    /**
     * Action-mode callback holding the active mode and the byte total of the current selection; it
     * is an inner class because it toggles the fragment's state and views.
     */
    public class MultiChoiceModeListener implements ActionMode.Callback {
        ActionMode actionMode;
        long totalBytes;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework not to start the action mode.
            if (!isMultiselectAllowed()) {
                return false;
            }
            actionMode = mode;

            isInMultiselectMode = true;
            // Each new selection session starts counting bytes from zero.
            totalBytes = 0L;

            mode.setTitle(getString(R.string.multiselect_title_select_items));
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(getMenuResource(), menu);
            ShowFabButton();
            FragmentActivity activity = getActivity();
            // The navigation drawer is locked only when hosted in MainActivity; other hosts are
            // left alone.
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).DisableNavigationDrawer();
            }
            swipeRefreshLayout.setEnabled(false);
            return true;
        }

        // Called each time the action mode is refreshed.
        // Return true if the menu or action mode was updated, false otherwise.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // The menu is cleared and inflated again on every invalidate so that the subclass's
            // current menu resource is applied afresh.
            menu.clear();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(getMenuResource(), menu);

            for (int i = 0; i < menu.size(); i++) {
                // A value of 0 is SHOW_AS_ACTION_NEVER, so every action sits in the overflow menu
                // rather than on the bar.
                menu.getItem(i).setShowAsAction(0);
            }
            return true;
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Delegates to the subclass's handler for the chosen action.
            return RefreshableListFragment.this.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            //Clear all checked items;
            selectionTracker.clearSelection();
            // Reset after clearing so that later selections start a new action mode.
            isInMultiselectMode = false;
            HideFabButton();
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).EnableNavigationDrawer();
            }
            // Nulling the reference makes finishActionMode a no-op until a new mode starts.
            actionMode = null;
            swipeRefreshLayout.setEnabled(true);
        }

    }
}
