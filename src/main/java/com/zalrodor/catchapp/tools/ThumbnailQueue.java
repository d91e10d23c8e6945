/*
 * Routes thumbnail results from the connection library back to the view item that asked for them.
 * getThumbnail stores a listener under the item's file path and queues the request. The singleton
 * registers itself as the app-wide thumbnail handler when first built. It receives each result in
 * onThumbnailGot and hands it to the listener stored under the returned thumbName, removing that
 * listener so it is called at most once.
 */
package com.zalrodor.catchapp.tools;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.models.filemanager.FileManagerRemoteFileListViewItem;
import com.zalrodor.connectionlib.interfaces.IThumbnailGot;
import com.zalrodor.connectionlib.models.FSItem;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ThumbnailQueue implements IThumbnailGot {
    private static ThumbnailQueue instance;
    /**
     * Keyed by FSItem path; a second request for the same path replaces the earlier listener, and
     * the map keeps insertion order.
     */
    private final Map<String, IThumbnailGot> handlers;

    private ThumbnailQueue() {
        handlers = Collections.synchronizedMap(new LinkedHashMap<String, IThumbnailGot>());
        CatchApplication.getCallbackHandler().addThumbnailGotHandler(this);
    }

    public static synchronized ThumbnailQueue getInstance() {
        if (instance == null) {
            instance = new ThumbnailQueue();
        }
        return instance;
    }

    public void getThumbnail(FileManagerRemoteFileListViewItem item, IThumbnailGot listener) {
        synchronized (handlers) {
            handlers.put(item.getFsItem().getPath(), listener);
        }
        CatchApplication.getConnectionLibHandler().AddToThumbnailQueue(item.getDevice().getDeviceId(), item.getDevice().getConnDeviceInfo(), new FSItem[] {item.getFsItem()});
    }

    public void removeFromQueue(FileManagerRemoteFileListViewItem item)
    {
        synchronized (handlers) {
            handlers.remove(item.getFsItem().getPath());
        }
        CatchApplication.getConnectionLibHandler().RemoveFromThumbnailQueue(item.getDevice().getDeviceId(), new FSItem[] {item.getFsItem()});
    }

    @Override
    public void onThumbnailGot(String deviceId, String thumbName, String thumbPath, int error) {
        IThumbnailGot listener;
        // A lookup only matches when thumbName equals the path used as the key in getThumbnail.
        // Results with no stored listener, such as those for items taken out through
        // removeFromQueue, are dropped.
        synchronized (handlers) {
            listener = handlers.remove(thumbName);
            if (listener != null) {
                listener.onThumbnailGot(deviceId, thumbName, thumbPath, error);
            }
        }
    }
}
