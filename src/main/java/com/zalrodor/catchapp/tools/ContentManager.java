/*
 * Keeps in-memory, paged lists of MediaStore images and videos for grid screens and tells
 * registered listeners which indexes were added, removed or changed. tryLoadImagesAsync and
 * tryLoadVideosAsync fetch pages on a background thread and append them on the main thread. A call
 * with offset 0 restarts the list and, through a generation counter, invalidates pages still in
 * flight. Changes reach the lists from two sources: MediaStore content observers set up by the
 * register methods, and FilesObserver callbacks received as an IFileChangedHandler. Those
 * callbacks are routed by URI type to the image, video, music or plain-file handlers. Each list
 * object also serves as the lock for its load counters and for edits that take several steps.
 */
package com.zalrodor.catchapp.tools;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.interfaces.ICMMediaStoreCollectionChanged;
import com.zalrodor.catchapp.models.MediaGridViewItem;
import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.common.filehelper.interfaces.IFileChangedHandler;
import com.zalrodor.common.filehelper.models.items.GalleryItem;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.tools.UtilsCommon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContentManager implements IFileChangedHandler {

    //region Constructors
    public ContentManager(){
        // Registering here means every instance receives FilesObserver removal and change
        // callbacks from the moment it is built; this class never removes the registration.
        FilesObserver.addFileChangedHandler(this);
    }

    //endregion

    //region Getters/Setters
    private final List<MediaGridViewItem> images = Collections.synchronizedList(new ArrayList<MediaGridViewItem>());
    /**
     * Collections.synchronizedList locks on the list itself, so the synchronized (images) blocks
     * also exclude every other images call and make check-then-act steps atomic. The generation is
     * incremented on each reset so that results of older queries can be recognised and dropped.
     */
    private int imagesLoadGeneration = 0;
    /**
     * Offset of the page being fetched, or -1 when none is in flight. Only one offset is
     * remembered, so a newer request overwrites it.
     */
    private int imagesLoadingOffset = -1;
    public List<MediaGridViewItem> getImages() {
        return images;
    }

    private final List<MediaGridViewItem> videos = Collections.synchronizedList(new ArrayList<MediaGridViewItem>());
    /**
     * Video counterparts of the image fields, guarded by the videos list in the same way.
     */
    private int videosLoadGeneration = 0;
    private int videosLoadingOffset = -1;
    public List<MediaGridViewItem> getVideos() {
        return videos;
    }

    //endregion

    //region Business Logic
    public void tryLoadImagesAsync(final Context context, final int offset) {
        // Loads one page of images starting at offset without blocking the caller. Example: with
        // 50 items loaded, offset 50 starts a query; a second offset-50 call before the first
        // finishes is skipped; offset 30 is skipped because 50 > 30.
        synchronized (images) {
            // Offset 0 is a full reload. The list is emptied, each listener gets one
            // onRangeRemoved covering the old size (possibly 0), and the generation increment
            // makes any page still in flight discard its results.
            if (offset == 0) {
                imagesLoadGeneration++;
                imagesLoadingOffset = -1;
                int size = images.size();
                images.clear();
                for (ICMMediaStoreCollectionChanged changedHandler : imageChangedHandlers) {
                    changedHandler.onRangeRemoved(0, size);
                }
            }

            // Captured before the background query to decide whether this page is needed. The
            // matching onRangeAdded reports the new items starting at the list size when they are added.
            final int imagesSize = images.size();
            final int generation = imagesLoadGeneration;
            // A page is fetched only when the list holds no more than offset items, so a page that
            // is already loaded, or is being loaded, is not queried again.
            if (imagesSize <= offset && imagesLoadingOffset != offset) {
                imagesLoadingOffset = offset;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the main thread. Items whose last-modified date is not positive
                        // come back as null from convertGalleryItemToMediaGridViewItem and are
                        // dropped here.
                        ArrayList<GalleryItem> galleryItems = FilesObserver.Media.getAllImages(context, offset, false);
                        final List<MediaGridViewItem> toAdd = new ArrayList<MediaGridViewItem>();
                        for (GalleryItem galleryItem : galleryItems) {
                            MediaGridViewItem convert = convertGalleryItemToMediaGridViewItem(context, galleryItem);
                            if (convert != null)
                                toAdd.add(convert);
                        }
                        // The list is changed and listeners are notified only on the main thread,
                        // under the same lock that guarded the request.
                        UtilsCommon.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (images) {
                                    // A reset since this query started has changed the generation.
                                    // For example, a query started in generation 1 that returns
                                    // after a reset to 2 is ignored, and the reset has already
                                    // cleared the marker this query set.
                                    if (generation != imagesLoadGeneration)
                                        return;
                                    // The marker is cleared only if no newer offset has replaced
                                    // it; clearing a newer one would let that page be requested a
                                    // second time.
                                    if (imagesLoadingOffset == offset)
                                        imagesLoadingOffset = -1;
                                    // Either branch sends one callback to each listener, so every
                                    // request that is not discarded ends with exactly one
                                    // onRangeAdded or one onNothingChanged.
                                    if (toAdd.size() > 0) {
                                        int start = images.size();
                                        images.addAll(toAdd);
                                        for (ICMMediaStoreCollectionChanged changedHandler : imageChangedHandlers)
                                            changedHandler.onRangeAdded(start, toAdd.size());
                                    } else {
                                        for (ICMMediaStoreCollectionChanged changedHandler : imageChangedHandlers)
                                            changedHandler.onNothingChanged();
                                    }
                                }

                            }
                        });
                    }
                }).start();
            }
        }
    }

    public void registerImagesObserver() {
        // Each call registers another observer, and this class never unregisters it, so calling
        // twice delivers each change twice. new Handler() binds to the calling thread's Looper, so
        // this must run on a thread that has one or the constructor throws.
        ContentObserver observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange, final Uri uri) {
                super.onChange(selfChange, uri);
                // Handling moves to the main thread, where loaded pages are also appended.
                UtilsCommon.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        handleImageContentObserverOnChange(uri);
                    }
                });
            }
        };
        // notifyForDescendants = true is what delivers per-item URIs (the collection URI plus
        // /id), which the handler then filters.
        CatchApplication.getAppContext().getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                observer);
    }

    private void handleImageContentObserverOnChange(Uri uri) {
        // Collection-level notifications that carry no id are ignored, because they do not
        // identify a single row.
        if (uri.toString().matches(".*/[0-9]+")) {// only uris that end with a numeric id
            synchronized (images) {
                boolean listContainsUri = false;
                for (MediaGridViewItem item : images) {
                    if (uri.equals(item.getUri())) {
                        listContainsUri = true;
                        break;
                    }
                }
                // A known URI is re-read. If MediaStore no longer returns it, the URI is treated
                // as deleted; otherwise it is treated as changed in place. Both calls only post
                // work to the main thread, so the list is updated after this lock is released.
                if (listContainsUri) {
                    GalleryItem galleryItem = FilesObserver.Media.getGalleryItem(CatchApplication.getAppContext(), uri);
                    if (galleryItem == null) {
                        onFileRemoved(uri);
                    } else {
                        onFileChanged(uri, uri);
                    }
                } else {
                    // An unknown URI that still resolves is treated as a new item and inserted at
                    // index 0. It is skipped when the current first item has the same id, so a
                    // repeated notification for the newest item does not insert it twice. Only the
                    // first item is compared, and a null first item also blocks insertion. Items
                    // added here bypass the last-modified filter used by the page loaders.
                    GalleryItem galleryItem = FilesObserver.Media.getGalleryItem(CatchApplication.getAppContext(), uri);
                    if (galleryItem != null) {
                        MediaGridViewItem addedItem = new MediaGridViewItem(CatchApplication.getAppContext(), galleryItem);
                        if (images.size() > 0) {
                            MediaGridViewItem mediaGridViewItem = images.get(0);
                            if (mediaGridViewItem != null) {
                                if (addedItem.getRawItem().getId() != mediaGridViewItem.getRawItem().getId()) {
                                    images.add(0, addedItem);
                                    for (ICMMediaStoreCollectionChanged changedHandler : imageChangedHandlers)
                                        changedHandler.onAdded(0);
                                }
                            }
                        } else {
                            images.add(0, addedItem);
                            for (ICMMediaStoreCollectionChanged changedHandler : imageChangedHandlers)
                                changedHandler.onAdded(0);
                        }

                    }
                }
            }
        }
    }

    /**
     * Same paging, reset and generation scheme as tryLoadImagesAsync, applied to the videos list,
     * videoChangedHandlers and FilesObserver.Media.getAllVideos.
     */
    public void tryLoadVideosAsync(final Context context, final int offset) {
        synchronized (videos) {
            if (offset == 0) {
                videosLoadGeneration++;
                videosLoadingOffset = -1;
                int size = videos.size();
                videos.clear();
                for (ICMMediaStoreCollectionChanged changedHandler : videoChangedHandlers) {
                    changedHandler.onRangeRemoved(0, size);
                }
            }

            final int videosSize = videos.size();
            final int generation = videosLoadGeneration;
            // Same paging rule as images: skips the fetch when this offset is already loaded or
            // is being loaded.
            if (videosSize <= offset && videosLoadingOffset != offset) {
                videosLoadingOffset = offset;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<GalleryItem> galleryItems = FilesObserver.Media.getAllVideos(context, offset, false);
                        final List<MediaGridViewItem> toAdd = new ArrayList<MediaGridViewItem>();
                        for (GalleryItem galleryItem : galleryItems) {
                            MediaGridViewItem convert = convertGalleryItemToMediaGridViewItem(context, galleryItem);
                            if (convert != null)
                                toAdd.add(convert);
                        }
                        UtilsCommon.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (videos) {
                                    if (generation != videosLoadGeneration)
                                        return;
                                    if (videosLoadingOffset == offset)
                                        videosLoadingOffset = -1;
                                    if (toAdd.size() > 0) {
                                        int start = videos.size();
                                        videos.addAll(toAdd);
                                        for (ICMMediaStoreCollectionChanged changedHandler : videoChangedHandlers)
                                            changedHandler.onRangeAdded(start, toAdd.size());
                                    } else {
                                        for (ICMMediaStoreCollectionChanged changedHandler : videoChangedHandlers)
                                            changedHandler.onNothingChanged();
                                    }
                                }

                            }
                        });
                    }
                }).start();
            }
        }
    }


    //endregion

    //region videoChanged logic

    public void registerVideosObserver() {
        // Same registration rules as registerImagesObserver. Unlike the image observer, onChange
        // calls the handler directly on this Handler's thread, the thread that called
        // registerVideosObserver, instead of posting to the main thread.
        ContentObserver observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
            }

            @Override
            public boolean deliverSelfNotifications() {
                return super.deliverSelfNotifications();
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                handleVideoContentObserverOnChange(uri);
            }
        };
        CatchApplication.getAppContext().getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                true,
                observer);
    }
    /**
     * Same decision path as handleImageContentObserverOnChange (numeric-id filter, re-read, remove
     * or change, insert at the front), applied to videos and their listeners.
     */
    private void handleVideoContentObserverOnChange(Uri uri) {
        if (uri.toString().matches(".*/[0-9]+")) {// only uris that end with a numeric id
            synchronized (videos) {

                boolean listContainsUri = false;
                for (MediaGridViewItem item : videos) {
                    if (uri.equals(item.getUri())) {
                        listContainsUri = true;
                        break;
                    }
                }
                if (listContainsUri) {
                    GalleryItem galleryItem = FilesObserver.Media.getGalleryItem(CatchApplication.getAppContext(), uri);
                    if (galleryItem == null) {
                        onFileRemoved(uri);
                    } else {
                        onFileChanged(uri, uri);
                    }
                } else {
                    GalleryItem galleryItem = FilesObserver.Media.getGalleryItem(CatchApplication.getAppContext(), uri);
                    if (galleryItem != null) {
                        MediaGridViewItem addedItem = new MediaGridViewItem(CatchApplication.getAppContext(), galleryItem);
                        if (videos.size() > 0) {
                            MediaGridViewItem mediaGridViewItem = videos.get(0);
                            if (mediaGridViewItem != null) {
                                if (addedItem.getRawItem().getId() != mediaGridViewItem.getRawItem().getId()) {
                                    videos.add(0, addedItem);
                                    for (ICMMediaStoreCollectionChanged changedHandler : videoChangedHandlers)
                                        changedHandler.onAdded(0);
                                }
                            }
                        } else {
                            videos.add(0, addedItem);
                            for (ICMMediaStoreCollectionChanged changedHandler : videoChangedHandlers)
                                changedHandler.onAdded(0);
                        }

                    }
                }
            }
        }
    }

    //endregion

    private MediaGridViewItem convertGalleryItemToMediaGridViewItem(Context context, GalleryItem galleryItem) {
        // Returns null and logs the URI when the item's last-modified date is 0 or negative. The
        // page loaders drop null results, so such files never enter a list through paging.
        MediaGridViewItem res = null;
        MediaGridViewItem item = new MediaGridViewItem(context, galleryItem);
        if (item.getLastModDate() > 0)
            res = item;
        else {
            Log.e("ContentManager", "Last mod date for uri: " + item.getUri() + " is null! Skipping file...");
        }
        return res;
    }

    //region EventHandlers and handlers arrays

    private List<ICMMediaStoreCollectionChanged> imageChangedHandlers = new ArrayList<>();

    /**
     * Listener lists are plain ArrayLists with no duplicate check: a handler added twice is
     * notified twice, and remove takes out one occurrence.
     */
    private List<ICMMediaStoreCollectionChanged> videoChangedHandlers = new ArrayList<>();
    public void addImageChangedHandler(ICMMediaStoreCollectionChanged value) {
        imageChangedHandlers.add(value);
    }
    public void removeImageChangedHandler(ICMMediaStoreCollectionChanged value) {
        imageChangedHandlers.remove(value);
    }
    public void addVideoChangedHandler(ICMMediaStoreCollectionChanged value) {
        videoChangedHandlers.add(value);
    }
    public void removeVideoChangedHandler(ICMMediaStoreCollectionChanged value) {
        videoChangedHandlers.remove(value);
    }

    /**
     * Music and plain-file listeners receive raw URIs rather than indexes, because this class
     * keeps no list for those types and only forwards the events.
     */
    private List<IFileChangedHandler> musicChangedHandlers = new ArrayList<>();
    public void addMusicChangedHandler(IFileChangedHandler value) {
        musicChangedHandlers.add(value);
    }
    public void removeMusicChangedHandler(IFileChangedHandler value) {
        musicChangedHandlers.remove(value);
    }



    private List<IFileChangedHandler> fileChangedHandlers = new ArrayList<>();
    public void addFileChangedHandler(IFileChangedHandler value) {
        fileChangedHandlers.add(value);
    }
    public void removeFileChangedHandler(IFileChangedHandler value) {
        fileChangedHandlers.remove(value);
    }

    //endregion

    //region OBSERVER OVERRIDES FOR ALL CHANGES

    @Override
    public void onFileRemoved(final Uri fileUri) {
        // Always moves to the main thread, then routes by URI type in fixed order: image, video,
        // audio, then common file. The first match wins, and a URI that matches none is ignored.
        UtilsCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (FilesObserver.Media.isImageUri(fileUri)) {
                    handleImageRemoved(fileUri);
                } else if (FilesObserver.Media.isVideoUri(fileUri)) {
                    handleVideoRemoved(fileUri);
                } else if (FilesObserver.Media.isAudioUri(fileUri)) {
                    handleMusicRemoved(fileUri);
                } else if (FilesObserver.isCommonFileUri(fileUri)) {
                    handleFileRemoved(fileUri);
                }
            }
        });
    }
    private void handleImageRemoved(Uri fileUri) {
        synchronized (images){
            // Finds the first item with this URI and takes its position with indexOf. Listeners
            // get onRemoved with the index the item had before removal. A URI not in the list
            // changes nothing and sends no event.
            int imageRemoveIndex = -1;
            for (MediaGridViewItem item : images) {
                if (item.getUri().equals(fileUri)) {
                    imageRemoveIndex = images.indexOf(item);
                    break;
                }
            }
            if(imageRemoveIndex != -1){
                images.remove(imageRemoveIndex);
                for (ICMMediaStoreCollectionChanged changedHandler : imageChangedHandlers)
                    changedHandler.onRemoved(imageRemoveIndex);
            }
        }
    }
    private void handleVideoRemoved(Uri fileUri) {
        // Same search, remove and notify steps as handleImageRemoved, for the videos list and its
        // listeners.
        int videoRemoveIndex = -1;
        for (MediaGridViewItem item : videos) {
            if (item.getUri().equals(fileUri)) {
                videoRemoveIndex = videos.indexOf(item);
                break;
            }
        }
        if(videoRemoveIndex != -1){
            videos.remove(videoRemoveIndex);
            for (ICMMediaStoreCollectionChanged changedHandler : videoChangedHandlers)
                changedHandler.onRemoved(videoRemoveIndex);
        }
    }
    /**
     * Forwards the removed URI to every music listener through UtilsCommon.runOnMainThreadDelayed
     * with a 1 ms delay.
     */
    private void handleMusicRemoved(final Uri fileUri) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                for (IFileChangedHandler changedHandler : musicChangedHandlers) {
                    changedHandler.onFileRemoved(fileUri);
                }
            }
        }, 1);
    }
    private void handleFileRemoved(final Uri fileUri) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                for (IFileChangedHandler changedHandler : fileChangedHandlers) {
                    changedHandler.onFileRemoved(fileUri);
                }
            }
        }, 1);
    }

    @Override
    public void onFileChanged(final Uri oldFileUri, final Uri newFileUri) {
        // Routing uses the type of the new URI, while the list lookup uses the old URI. This
        // class's own observers pass the same URI for both.
        UtilsCommon.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (FilesObserver.Media.isImageUri(newFileUri)) {
                    handleImageChanged(oldFileUri, newFileUri);
                } else if (FilesObserver.Media.isVideoUri(newFileUri)) {
                    handleVideoChanged(oldFileUri, newFileUri);
                } else if (FilesObserver.Media.isAudioUri(newFileUri)) {
                    handleMusicChanged(oldFileUri, newFileUri);
                } else if (FilesObserver.isCommonFileUri(newFileUri)) {
                    handleFileChanged(oldFileUri, newFileUri);
                }
            }
        });
    }
    /**
     * The item found by oldFileUri is replaced in place by a new item built for newFileUri, and
     * listeners get onChanged with its index, so the list size never changes. If the new URI no
     * longer resolves, the old entry stays and no event is sent.
     */
    private void handleImageChanged(Uri oldFileUri, Uri newFileUri) {
        synchronized (images){
            int tempUriIndex = -1;
            for (BaseListViewItem item : images) {
                if (item.getUri().equals(oldFileUri)) {
                    tempUriIndex = images.indexOf(item);
                    break;
                }
            }
            if(tempUriIndex != -1){
                GalleryItem galleryItem = FilesObserver.Media.getGalleryItem(CatchApplication.getAppContext(), newFileUri);
                if (galleryItem != null) {
                    MediaGridViewItem changed = new MediaGridViewItem(CatchApplication.getAppContext(), galleryItem);
                    images.set(tempUriIndex, changed);
                    for (ICMMediaStoreCollectionChanged changedHandler : imageChangedHandlers)
                        changedHandler.onChanged(tempUriIndex);
                }
            }
        }
    }
    /**
     * Same in-place replacement as handleImageChanged, for videos and their listeners.
     */
    private void handleVideoChanged(Uri oldFileUri, Uri newFileUri) {
        synchronized (videos){
            int tempUriIndex = -1;
            for (BaseListViewItem item : videos) {
                if (item.getUri().equals(oldFileUri)) {
                    tempUriIndex = videos.indexOf(item);
                    break;
                }
            }
            if(tempUriIndex != -1){
                GalleryItem galleryItem = FilesObserver.Media.getGalleryItem(CatchApplication.getAppContext(), newFileUri);
                if (galleryItem != null) {
                    MediaGridViewItem changed = new MediaGridViewItem(CatchApplication.getAppContext(), galleryItem);
                    videos.set(tempUriIndex, changed);
                    for (ICMMediaStoreCollectionChanged changedHandler : videoChangedHandlers)
                        changedHandler.onChanged(tempUriIndex);
                }
            }
        }
    }
    private void handleMusicChanged(final Uri oldFileUri, final Uri newFileUri) {
        UtilsCommon.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                for (IFileChangedHandler changedHandler : musicChangedHandlers) {
                    changedHandler.onFileChanged(oldFileUri, newFileUri);
                }
            }
        }, 1);
    }
    /**
     * Unlike the music path, plain-file listeners are called directly inside the main-thread
     * runnable that onFileChanged posted.
     */
    private void handleFileChanged(Uri oldFileUri, Uri newFileUri) {
        for (IFileChangedHandler changedHandler : fileChangedHandlers) {
            changedHandler.onFileChanged(oldFileUri, newFileUri);
        }
    }


    //endregion
}
