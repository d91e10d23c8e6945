/*
 * Shows the content manager's images or videos, chosen by the "isVideo" extra, as a swipeable
 * full-screen pager, with an info panel of actions for the page on screen. The activity keeps the
 * list returned by the content manager in filesList and gives MediaSlidePagerAdapter its own copy.
 * When the content manager reports a change through ICMMediaStoreCollectionChanged,
 * onCollectionChanged diffs the copy against filesList with MediaFilesDiffCallback, refreshes the
 * copy, finds the shown item again and sends the updates to the adapter. Selecting a page pauses
 * the page being left, refreshes the toolbar title and info panel, and on the last page asks for
 * more media. Send and send-and-delete queue a TaskToThrow with the application and open
 * FindDeviceActivity; a RESULT_OK reply closes the preview.
 */
package com.zalrodor.catchapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.fragments.ShowMediaFileFragment;
import com.zalrodor.catchapp.fragments.ShowMediaPreviewToolbarFragment;
import com.zalrodor.catchapp.interfaces.ICMMediaStoreCollectionChanged;
import com.zalrodor.catchapp.interfaces.IFileRenamedHandler;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.MediaGridViewItem;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.filehelper.enums.FileActionResult;
import com.zalrodor.common.filehelper.tools.FileHelperUtils;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.connectionlib.models.FSItem;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class ShowMediaFileActivity extends PermissionRequestActivity  implements ICMMediaStoreCollectionChanged {



    Intent intent;
    ViewPager2 pager;
    RelativeLayout infoPanel;
    ShowMediaPreviewToolbarFragment toolbar;
    TextView txtInfoFilePath,txtInfoFileSize,txtInfoFileLastModDate;
    /**
     * Read once from the "isVideo" extra; it picks videos or images for the list, the observers
     * and loading, and must not change between prepareObservers and destroyObservers so that the
     * same handler is removed.
     */
    boolean isVideo;
    private MediaSlidePagerAdapter pagerAdapter;
    /**
     * The adapter works on a copy of this list, so until onCollectionChanged runs the two can
     * differ in size and order.
     */
    private List<MediaGridViewItem> filesList;
    /**
     * Index of the shown page in the adapter's copy. onPageSelected reads the old value to pause
     * the page being left before overwriting it; it is -1 when Prepare's indexOf finds no match,
     * which getFragment answers with null.
     */
    int currentPosition;

    /**
     * Keeps one page on each side of the current one.
     */
    private static final int OFFSCREEN_PAGE_LIMIT = 1;
    /**
     * Offset of the last load request; ShowLocalMedia skips a repeat of the same non-zero offset.
     */
    private int lastOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_media_file);
        intent = getIntent();
        // Defaults to false, so an intent without the extra shows images.
        isVideo = intent.getBooleanExtra("isVideo", false);
        if(isVideo) {
            filesList = CatchApplication.getContentManager().getVideos();
        } else {
            filesList = CatchApplication.getContentManager().getImages();
        }

        pagerAdapter = new MediaSlidePagerAdapter(this);
        // The adapter needs its snapshot before Prepare attaches it to the pager, because
        // getItemCount reads the copy.
        pagerAdapter.cloneList(filesList);
        // May be null; ChangeCurrentFile checks before setting the title.
        toolbar = (ShowMediaPreviewToolbarFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_toolbar);


        infoPanel = findViewById(R.id.infoPanel);
        // The panel starts hidden and is shown through ToggleInfoPanelVisibility.
        SetInfoPanelVisibility(View.GONE);

        LinearLayout btnPanel = infoPanel.findViewById(R.id.buttonPanel);

        ImageView btnShare = btnPanel.findViewById(R.id.shareBtn);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalListViewItem currentItem = GetCurrentShownListItem();
                // Shares the item at the pager's current index, clamped by
                // GetCurrentShownListItem.
                UtilsCommon.shareFile(ShowMediaFileActivity.this, currentItem.getUri());
            }
        });

        ImageView btnSend = btnPanel.findViewById(R.id.sendBtn);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendCurrentFile();
            }
        });

        ImageView btnSendAndDel = btnPanel.findViewById(R.id.sendAndDeleteBtn);
        btnSendAndDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalListViewItem currentListItem = GetCurrentShownListItem();
                SendAndDelete(currentListItem);
            }
        });

        ImageView btnDel = btnPanel.findViewById(R.id.deleteBtn);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDeleteDialog();
            }
        });

        ImageView btnRename = btnPanel.findViewById(R.id.renameBtn);
        btnRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowRenameDialog();
            }
        });

        txtInfoFilePath = findViewById(R.id.txtInfoFilePath);
        txtInfoFileSize = findViewById(R.id.txtInfoFileSize);
        txtInfoFileLastModDate = findViewById(R.id.txtInfoFileLastModDate);

        // Observers are registered before Prepare, and destroyObservers in onDestroy removes the
        // same handler.
        prepareObservers();
        Prepare();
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
    protected void onDestroy() {
        super.onDestroy();

        destroyObservers();
    }

    private void prepareObservers() {
        if(isVideo) {
            CatchApplication.getContentManager().addVideoChangedHandler(this);
        } else {
            CatchApplication.getContentManager().addImageChangedHandler(this);
        }
    }

    private void destroyObservers() {
        if(isVideo) {
            CatchApplication.getContentManager().removeVideoChangedHandler(this);
        } else {
            CatchApplication.getContentManager().removeImageChangedHandler(this);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // START_ACTIVITY_REQUEST_CODE is the request code used by both SendCurrentFile and
        // StartDiscovery; a successful send closes the preview.
        if (requestCode == FindDeviceActivity.START_ACTIVITY_REQUEST_CODE) {
            if(resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    public void SetInfoPanelVisibility(int visibility) {
        // Does nothing when the panel has not been looked up yet.
        if(infoPanel == null) return;

        infoPanel.setVisibility(visibility);
    }

    public void ToggleInfoPanelVisibility() {
        // Relies on onCreate having already set infoPanel.
        if(infoPanel.getVisibility() == View.VISIBLE) {
            infoPanel.setVisibility(View.GONE);
        } else {
            infoPanel.setVisibility(View.VISIBLE);
        }
    }

    private void Prepare() {
        // The item opened in the gallery decides the starting page.
        LocalListViewItem item = CatchApplication.getApplication().getLastOpenedGalleryItem();
        pager = findViewById(R.id.viewPager);
        if (pager != null) {
            pager.setAdapter(pagerAdapter);
            pager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
            // A MediaGridViewItem starts the pager at its equals-based index in the content
            // manager's list; any other value, including null, starts at 0.
            if(item instanceof MediaGridViewItem) {
                List<MediaGridViewItem> list;
                if(isVideo) {
                    list = CatchApplication.getContentManager().getVideos();
                } else {
                    list = CatchApplication.getContentManager().getImages();
                }
                int indexOfImage = list.indexOf(item);
                currentPosition = indexOfImage;
                // false jumps straight to the page without a scroll animation.
                pager.setCurrentItem(indexOfImage, false);
            } else {
                currentPosition = 0;
                pager.setCurrentItem(0, false);
            }

            pager.setDrawingCacheBackgroundColor(getResources().getColor(R.color.colorPrimary));
            pager.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

            // Run after setAdapter, when the pager's inner RecyclerView exists.
            disableCacheOfViewPager();

            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // The fragment is looked up with the old currentPosition, so playback stops on
                    // the page being left.
                    ShowMediaFileFragment fragment = pagerAdapter.getFragment(currentPosition);
                    if (fragment != null) {
                        fragment.pausePlayback();
                    }

                    currentPosition = position;

                    // An empty list leaves nothing to show, so the preview closes.
                    if(filesList.size() == 0) {
                        finish();
                        return;
                    }
                    BaseListViewItem baseListViewItem = filesList.get(position);
                    if(baseListViewItem instanceof LocalListViewItem) {
                        LocalListViewItem listViewItem = (LocalListViewItem)baseListViewItem;
                        ChangeCurrentFile(listViewItem);
                    }

                    // On the last page more media is requested from the current list size. For
                    // example, with 20 items, reaching index 19 calls ShowLocalMedia(20); coming
                    // back to index 19 passes 20 again, and lastOffset skips that request.
                    int lastItemPosition = filesList.size() - 1;
                    if(position == lastItemPosition) {
                        final int nextPosition = position + 1;
                        ShowLocalMedia(nextPosition);
                    }
                }
            });

            // Fills the title and info panel for the starting page; a null item closes the
            // preview.
            ChangeCurrentFile(item);
        }
    }

    /**
     * Child 0 of ViewPager2 is its RecyclerView. Turning off prefetch and the view cache leaves
     * only the offscreen limit to decide which pages stay attached. An NPE, when there is no child
     * or no layout manager, is swallowed, and caching stays as it was.
     */
    private void disableCacheOfViewPager() {
        try {
            ((RecyclerView) pager.getChildAt(0)).getLayoutManager().setItemPrefetchEnabled(false);
            ((RecyclerView) pager.getChildAt(0)).setItemViewCacheSize(0);
        } catch (NullPointerException ignored) { }
    }

    private void ShowLocalMedia(int offset) {
        // Offset 0 is always requested; any other offset only when it differs from the last one
        // sent.
        if(offset == 0 || lastOffset != offset) {
            lastOffset = offset;
            if (isVideo) {
                CatchApplication.getContentManager().tryLoadVideosAsync(this, offset);
            } else {
                CatchApplication.getContentManager().tryLoadImagesAsync(this, offset);
            }
        }
    }

    private void ChangeCurrentFile(LocalListViewItem item) {
        // A null item closes the preview instead of filling the panel.
        if(item == null) {
            finish();
            return;
        }
        if(toolbar != null) {
            toolbar.SetTitle(item.getName());
        }

        // The title above is still set when the info panel views are missing.
        if(txtInfoFilePath == null || txtInfoFileSize == null || txtInfoFileLastModDate == null) return;
        txtInfoFilePath.setText(item.getUri().toString());

        String fileSizeText = UtilsCommon.Convertor.humanReadableByteCount(item.getFullFileSize(), false);
        txtInfoFileSize.setText(fileSizeText);
        // A date of 0 shows empty text rather than the epoch date that new Date(0) would format.
        if(item.getLastModDate() == 0)
            txtInfoFileLastModDate.setText("");
        else {
            // Formatted with the default locale's date style.
            String dateStr = DateFormat.getDateInstance().format(new Date(item.getLastModDate()));
            txtInfoFileLastModDate.setText(dateStr);
        }
    }



    private void SendCurrentFile() {
        // Sends nothing when no fragment is cached for the current page, for example before its
        // page has been created.
        if(pagerAdapter == null || pagerAdapter.getFragment(currentPosition) == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHelper.KEY_SENDING_FROM, AnalyticsHelper.VALUE_PREVIEW);
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_SENDING, bundle);

        // Takes the item from the page's fragment rather than from filesList.
        LocalListViewItem listViewItem= pagerAdapter.getFragment(currentPosition).GetListItem();

        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.setAction("discoverDevicesAction");

        CatchApplication appl = (CatchApplication)getApplication();
        List<FSItem> items = new ArrayList<>();

        FSItem fsItem = Utils.Convertor.LocalListViewItemToFSItem(listViewItem);
        // If the item cannot be converted, no task is queued and FindDeviceActivity is not
        // started, although the event above has already been logged.
        if(fsItem == null) return;
        items.add(fsItem);
        // The task id travels in the intent, and the task is queued before the activity starts, so
        // FindDeviceActivity can find it by that id.
        int taskId = CoreUtils.GenerateTaskId();
        intent.putExtra("taskId", taskId);

        TaskToThrow taskToThrow = new TaskToThrow(items, taskId, null);
        appl.addTaskToThrow(taskToThrow);
        startActivityForResult(intent, FindDeviceActivity.START_ACTIVITY_REQUEST_CODE);
    }

    private void ShowDeleteDialog() {
        String message = getString(R.string.dlg_delete_file_body);

        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeleteThisFile();
            }
        };

        // No listener is given for the negative button, so "no" only closes the dialog.
        UtilsCommon.Dialog.showYesNoAlert(
                this,
                getString(R.string.dlg_delete_file_title),
                message,
                positive,
                null);
    }



    private void ShowRenameDialog() {
        // Passes the dialog the current item's name split into a base name and an extension.
        final LocalListViewItem currentItem = GetCurrentShownListItem();

        IFileRenamedHandler fileRenamedHandler = new IFileRenamedHandler() {
            @Override
            public void onCanRename(Uri fileUri, String newName) {
                Bundle bundle = new Bundle();
                bundle.putString("newName", newName);
                // newName is passed along in the bundle; only a FAIL result shows an error here.
                if(FilesObserver.rename(CatchApplication.getAppContext(), ShowMediaFileActivity.this, fileUri, newName, bundle).result == FileActionResult.FAIL) {
                    UtilsCommon.Dialog.showOkAlert(ShowMediaFileActivity.this, getString(R.string.err_fail), getString(R.string.err_rename_failed), null);
                }
            }

            // Cancelling needs no action.
            @Override
            public void onCancel(Uri fileUri) {

            }
        };
        Utils.Dialog.showRenameDialog(DeviceType.eAndroidDevType, currentItem.getUri(), FileHelperUtils.getFileNameWithoutExtension(currentItem.getName()), Utils.FileSystem.GetExtensionFromFileName(currentItem.getName()), true, fileRenamedHandler);

    }

    /**
     * Uses the four-argument TaskToThrow with true and takes the item from filesList, where
     * SendCurrentFile takes it from the fragment; the analytics event is logged in StartDiscovery
     * after the activity starts.
     */
    private void SendAndDelete(LocalListViewItem item) {
        List<FSItem> items = new ArrayList<>();

        FSItem fsItem = Utils.Convertor.LocalListViewItemToFSItem(item);
        if(fsItem == null) return;
        items.add(fsItem);
        TaskToThrow taskToThrow = new TaskToThrow(items, CoreUtils.GenerateTaskId(), null, true);
        CatchApplication.getApplication().addTaskToThrow(taskToThrow);
        StartDiscovery(taskToThrow.getTaskId());
    }

    private void DeleteThisFile() {
        LocalListViewItem item = GetCurrentShownListItem();
        // Nothing is deleted when there is no item or it has no URI.
        if(item == null || item.getUri() == null) return;

        FilesObserver.delete(this, this, item.getUri());
    }

    private void StartDiscovery(int taskId) {
        Intent intent = new Intent(this, FindDeviceActivity.class);
        intent.setAction("discoverDevicesAction");
        intent.putExtra("taskId", taskId);
        startActivityForResult(intent, FindDeviceActivity.START_ACTIVITY_REQUEST_CODE);

        Bundle bundle = new Bundle();
        bundle.putString(AnalyticsHelper.KEY_SENDING_FROM, AnalyticsHelper.VALUE_PREVIEW);
        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_SENDING, bundle);
    }

    private LocalListViewItem GetCurrentShownListItem() {
        // If the pager index is past the end because the list shrank, the last item is used: a
        // list cut from 5 to 3 while the pager is on 4 returns index 2.
        if(pager.getCurrentItem() >= filesList.size()) {
            return filesList.get(filesList.size() - 1);
        }
        return filesList.get(pager.getCurrentItem());
    }


    // интерфейс

    @Override
    public void onAdded(int i) {
        // Each fine-grained notification ignores its indices and runs the full diff in
        // onCollectionChanged.
        onCollectionChanged();
    }

    @Override
    public void onChanged(int i) {
        onCollectionChanged();
    }

    @Override
    public void onRemoved(int i) {
        Log.i("!!!!!!!!!!", "onRemoved: "+ i);
        onCollectionChanged();
    }

    @Override
    public void onRangeAdded(int i, int i1) {
        onCollectionChanged();
    }

    @Override
    public void onRangeRemoved(int i, int i1) {
        onCollectionChanged();
    }

    @Override
    public void onCollectionChanged() {
        // The steps must stay in this order. The diff is computed, and the shown item is taken,
        // from the old snapshot before cloneList replaces it; updates are dispatched only after
        // the adapter holds the new list, so its counts agree with the diff.
        List<MediaGridViewItem> oldList = pagerAdapter.getClonedList();
        // false turns off move detection, so a moved item is reported as a removal and an
        // insertion.
        final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new MediaFilesDiffCallback(oldList, filesList), false);
        MediaGridViewItem shownItem = currentPosition >= 0 && currentPosition < oldList.size() ? oldList.get(currentPosition) : null;
        pagerAdapter.cloneList(filesList);
        // Follows the shown item to its new index. If it was at 3 and the item at 1 was removed,
        // it is found at 2; if it was itself removed, indexOf gives -1 and currentPosition stays
        // unchanged.
        int shownIndex = filesList.indexOf(shownItem);
        if (shownIndex >= 0) {
            currentPosition = shownIndex;
        }
        diffResult.dispatchUpdatesTo(pagerAdapter);

        // An empty list closes the preview; otherwise the panel is refreshed for the item now
        // under the pager.
        if(filesList.size() == 0) {
            finish();
        } else {
            LocalListViewItem item = GetCurrentShownListItem();
            ChangeCurrentFile(item);
        }
    }

    @Override
    public void onNothingChanged() {

    }




    /**
     * Creates one ShowMediaFileFragment per position and remembers it by its item so the activity
     * can reach the page's fragment.
     */
    public class MediaSlidePagerAdapter extends FragmentStateAdapter {
        /**
         * Snapshot the adapter reads from, replaced only by cloneList.
         */
        List<MediaGridViewItem> clonedList = new ArrayList<>();
        /**
         * Holds the last fragment created.
         */
        ShowMediaFileFragment fragment;

        /**
         * Keyed by the item's hashCode, so after a list update the same item's fragment is found
         * at its new position.
         */
        HashMap<Integer, ShowMediaFileFragment> cachedFragments = new HashMap<>();


        MediaSlidePagerAdapter(FragmentActivity act) {
            super(act);
        }

        /**
         * The item's hashCode serves as the stable id; FragmentStateAdapter checks ids with
         * containsItem to decide which fragments to keep after an update.
         */
        @Override
        public long getItemId(int position) {
            return clonedList.get(position).hashCode();
        }

        @Override
        public boolean containsItem(long itemId) {
            for (BaseListViewItem item : clonedList) {
                // The id is cast back to int because every id comes from an int hashCode.
                if (item.hashCode() == (int) itemId) {
                    return true;
                }
            }
            return false;
        }

        public void cloneList(List<MediaGridViewItem> _list) {
            clonedList = new ArrayList<>(_list);
        }

        public List<MediaGridViewItem> getClonedList() {
            return clonedList;
        }

        @Override
        public Fragment createFragment(int position) {
            fragment = new ShowMediaFileFragment();
            // Marks the fragment to be kept across configuration changes.
            fragment.setRetainInstance(true);
            fragment.SetListItem(clonedList.get(position));

            // отображаем информацию после полистывания галереи
            if (currentPosition == position) {
                ChangeCurrentFile(fragment.GetListItem());
            }

            // Нужно для того чтобы удалить старый фрагмент этого же файла и добавить новый
            cachedFragments.remove(clonedList.get(position).hashCode());
            cachedFragments.put(clonedList.get(position).hashCode(), fragment);

            return fragment;
        }


        public @Nullable
        ShowMediaFileFragment getFragment(int position) {
            // Positions outside the snapshot, including -1, have no fragment.
            if (position < 0 || position >= clonedList.size()) {
                return null;
            }
            // Null when no fragment has been created yet for the item at that position.
            return cachedFragments.get(clonedList.get(position).hashCode());
        }

        @Override
        public int getItemCount() {
            return clonedList.size();
        }
    }

    public static class MediaFilesDiffCallback extends DiffUtil.Callback {
        private List<MediaGridViewItem> oldList;
        private List<MediaGridViewItem> newList;

        public MediaFilesDiffCallback(List<MediaGridViewItem> oldList, List<MediaGridViewItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            MediaGridViewItem oldValue = oldList.get(oldItemPosition);
            MediaGridViewItem newValue = newList.get(newItemPosition);
            // Если ссылка на объект старая и новая списка совпадает
            if (oldValue == newValue) {
                return true;
            }
            // Если одинаковые URI у файлов (это значит один и тот же файл, нужно чтоб не пересоздавался только из за того что поменялось название)
            return oldValue.getUri().equals(newValue.getUri());
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            // With the same URI but a different equals result, DiffUtil reports a change rather
            // than a removal and an insertion.
            return Objects.equals(oldList.get(oldItemPosition), newList.get(newItemPosition));
        }
    }
}
