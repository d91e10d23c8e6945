/*
 * Receives files that another app shares into this one, turns each shared URI into transfer items
 * and hands them to device discovery. onCreate reads the SEND or SEND_MULTIPLE extras, then does
 * the URI work on a background thread through GetItemsToThrow. That method opens an input stream
 * for each item it accepts and stores it in the shared shareInputStreams map under that item's
 * URI. If any items result, they are registered with the application under a new task id and
 * FindDeviceActivity is started with that id. Otherwise the "not supported" layout is shown.
 */
package com.zalrodor.catchapp.activities;

import static com.zalrodor.common.filehelper.tools.FilesObserver.CommonFileProvider;
import static com.zalrodor.common.filehelper.tools.FilesObserver.Document;
import static com.zalrodor.common.filehelper.tools.FilesObserver.isCommonFileUri;
import static com.zalrodor.common.filehelper.tools.FilesObserver.isContentUri;
import static com.zalrodor.common.filehelper.tools.FilesObserver.isMediaUri;
import static com.zalrodor.common.filehelper.tools.FilesObserver.openInputStream;
import static com.zalrodor.common.filehelper.tools.FilesObserver.shareInputStreams;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.BaseActivity;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.filehelper.models.UnknownProviderItem;
import com.zalrodor.common.filehelper.models.items.FileItem;
import com.zalrodor.common.filehelper.models.items.base.BaseItem;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.connectionlib.models.FSItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The intent fields are filled once in onCreate and then read by the background thread.
 * isLocalFiles is cleared only when no items resulted.
 */
public class ShareActivity extends BaseActivity {

    String action;
    String type;
    Uri uri;
    Intent intent;
    ArrayList<Uri> multiFileUris;

    boolean isLocalFiles = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();
        action = intent.getAction();
        type = intent.getType();
        uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        multiFileUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

        // With no stream extra at all, nothing can be shared, so the screen goes straight to the
        // unsupported layout and no thread is started.
        if(uri == null && multiFileUris == null)
        {
            setContentView(R.layout.activity_share_not_supported_data);
        }
        else {
            ShareActivity shareActivity = this;
            // Resolving URIs, listing folders recursively and opening streams all happen off the
            // main thread. Every later layout change or finish is therefore posted back with
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    List<FSItem> filesToThrow = new ArrayList<>();

                    // A missing MIME type, or any action other than these two, leaves filesToThrow
                    // empty and leads to the unsupported layout below.
                    if(Intent.ACTION_SEND.equals(action) && type != null) {
                        filesToThrow.addAll(GetItemsToThrow(uri));
                    }
                    else if(Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

                            // Items from every URI are merged into one task, so sharing two files
                            // and a folder of three gives one list of five.
                            for (Uri uri : multiFileUris) {
                                filesToThrow.addAll(GetItemsToThrow(uri));
                            }
                    }

                    if(!filesToThrow.isEmpty())
                    {
                        // The file list itself is not put in the intent. It is stored in the
                        // application under taskId, and only that id is passed, so the next screen
                        // must look the task up by that id.
                        Intent findDeviceIntent = new Intent(shareActivity, FindDeviceActivity.class);
                        findDeviceIntent.setAction("discoverDevicesAction");
                        CatchApplication globalVariable = (CatchApplication)getApplication();
                        int taskId = CoreUtils.GenerateTaskId();
                        findDeviceIntent.putExtra("taskId", taskId);
                        globalVariable.addTaskToThrow(new TaskToThrow(filesToThrow, taskId,null));
                        shareActivity.startActivity(findDeviceIntent);

                        Bundle bundle = new Bundle();
                        // The analytics count is the number of transfer items after folders are
                        // expanded, not the number of shared URIs.
                        bundle.putInt(AnalyticsHelper.KEY_COUNT, filesToThrow.size());
                        CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_SHARE, bundle);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }
                    else
                    {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setContentView(R.layout.activity_share_not_supported_data);
                            }
                        });
                        // Clearing the flag keeps the finish block below from running, so the
                        // unsupported layout stays on screen.
                        isLocalFiles = false;
                    }

                    if(isLocalFiles)
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                }
            }).start();
        }
    }

    /**
     * Returns zero or more items for one URI, and an empty list whenever the URI cannot be read.
     * The check order matters: media URIs first, then common-file URIs, and anything else goes to
     * the unknown-provider path.
     */
    private List<FSItem> GetItemsToThrow(Uri uri)
    {
        List<FSItem> filesToThrow = new ArrayList<>();

        Log.i("ShareActivity", "Sharing uri: " + uri);

        if (uri != null) {
            if (isMediaUri(uri)) {
                BaseItem baseItem = FilesObserver.getItem(this, uri);

                if (baseItem != null && baseItem.getUri() != null) {
                    // The stream is keyed by the item's own URI, which can differ from the shared
                    // URI. A null stream drops this URI entirely.
                    InputStream inputStream = openInputStream(this, baseItem.getUri());

                    if(inputStream == null)
                        return filesToThrow;

                    shareInputStreams.put(baseItem.getUri(), inputStream);

                    filesToThrow.add(Utils.Convertor.BaseItemToFSItem(baseItem,""));
                }
            } else if (isCommonFileUri(uri)) {
                FileItem fileItem = CommonFileProvider.getFileItem(this, uri);
                if (fileItem != null) {
                    if (fileItem.isFolder()) {
                        // Each item built in this loop gets both the folder and the child, so the
                        // folder's context travels with every entry.
                        List<FileItem> items = CommonFileProvider.getChildrenRecursively(this, uri);
                        // An empty folder is still sent as a single item for the folder itself.
                        if (items.size() == 0)
                            filesToThrow.add(Utils.Convertor.FileItemToFSItem(fileItem, null));
                        else {
                            for (FileItem item : items) {
                                // Only content URIs need a stream opened here. If a child's stream
                                // fails, only that child is skipped, so a folder of three with one
                                // unreadable child gives two items.
                                if(isContentUri(item.getUri())){
                                    InputStream inputStream = CommonFileProvider.getInputStream(this, item.getUri());
                                    if(inputStream == null)
                                        continue;

                                    shareInputStreams.put(item.getUri(), inputStream);
                                }

                                filesToThrow.add(Utils.Convertor.FileItemToFSItem(fileItem, item,""));
                            }
                        }
                    }
                    else
                    {
                        if(isContentUri(fileItem.getUri())){
                            // The stream is opened from the shared URI and stored under that URI,
                            // not under fileItem's URI.
                            InputStream inputStream = Document.getInputStream(this, uri);

                            if(inputStream == null)
                                return filesToThrow;

                            shareInputStreams.put(uri, inputStream);
                        }

                        filesToThrow.add(Utils.Convertor.FileItemToFSItem(fileItem,""));
                    }
                }
            } else {
                UnknownProviderItem unknownProviderItem = FilesObserver.UnknownProvider.getItem(this, uri);
                if (unknownProviderItem != null) {
                    InputStream inputStream = FilesObserver.UnknownProvider.getInputStream(this, uri);
                    if (inputStream != null) {
                        shareInputStreams.put(uri, inputStream);
                        filesToThrow.add(Utils.Convertor.UnknownProviderItemToFSItem(unknownProviderItem,""));
                    } else {
                        // This switches the layout from inside the worker thread. The empty result
                        // also makes onCreate show the same layout when this is the only URI.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setContentView(R.layout.activity_share_not_supported_data);
                            }
                        });
                    }
                }
            }
        }

        return filesToThrow;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    /**
     * Not every layout here has a toolbar, so a missing one is ignored. When there is one, its
     * navigation button closes the screen.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Closes the screen without sharing anything.
     */
    public void btnShareCancelClick(View v)
    {
        finish();
    }
}
