/*
 * An ExoPlayer DownloadService subclass that passes 0 to the base constructor and whose three
 * overrides each return null instead of a download manager, a scheduler or a foreground
 * notification.
 */
package com.zalrodor.catchapp.tools;

import android.app.Notification;

import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.Scheduler;

import java.util.List;

public class TestDownloadService extends DownloadService {

    protected TestDownloadService() {
        // In ExoPlayer, 0 is the value for no foreground notification.
        super(0);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return null;
    }

    @Override
    protected Scheduler getScheduler() {
        return null;
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notMetRequirements) {
        return null;
    }
}
