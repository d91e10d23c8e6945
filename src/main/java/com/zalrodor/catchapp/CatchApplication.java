/*
 * Builds the app-wide singletons once in onCreate and exposes them through static getters, along
 * with the application context and the current activity. The callback handler is created first
 * because the connection library handler is built around it. Lifecycle callbacks track foreground
 * state: a UI-hidden trim marks the app as backgrounded, and the next resumed activity, unless it
 * is the launcher or directory picker, reinitialises the library and announces the device again.
 * Start-up also reconciles the saved background-mode setting with current permissions and reads a
 * debug-log marker file. Instance state holds pending tasks keyed by id, the last opened gallery
 * item and a refresh flag for the files tab.
 */
package com.zalrodor.catchapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.zalrodor.catchapp.activities.LauncherActivity;
import com.zalrodor.catchapp.activities.base.BaseActivity;
import com.zalrodor.catchapp.activities.base.SelectDefaultAppDirectoryActivity;
import com.zalrodor.catchapp.connectionhelper.AuthorizationHandler;
import com.zalrodor.catchapp.connectionhelper.CallbackHandler;
import com.zalrodor.catchapp.models.LocalListViewItem;
import com.zalrodor.catchapp.models.TaskToThrow;
import com.zalrodor.catchapp.models.filemanager.BaseListViewItem;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.AutostartHelper;
import com.zalrodor.catchapp.tools.ContentManager;
import com.zalrodor.catchapp.tools.EventsHelper;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.connectionlib.ConnectionLibHandler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CatchApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * These statics stay null until onCreate runs, so any getter called before then returns null.
     */
    private static ConnectionLibHandler connectionLibHandler;
    private static CallbackHandler callbackHandler;
    private static AuthorizationHandler authorizationHandler;
    private static EventsHelper eventsHelper;
    private static ContentManager contentManager;

    private static Context appContext;
    private static CatchApplication application;

    private static boolean isDebugLogEnabled;

    /**
     * Starts true so the first resume after launch does not trigger reinitialisation; only
     * onTrimMemory sets it to false.
     */
    private boolean appInForeground = true;
    private boolean isSafPermissionChanged;
    /**
     * A plain ArrayList with no locking; entries are found by task id, and nothing prevents two
     * entries from sharing one.
     */
    private List<TaskToThrow> tasksToThrow = new ArrayList<>();
    private LocalListViewItem lastOpenedGalleryItem;

    private List<BaseListViewItem> cachedImageListViewItems = null;
    private List<BaseListViewItem> cachedVideoListViewItems = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    private static BaseActivity currentActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("CatchApplication", "Application started!");
        appContext = getApplicationContext();
        application = this;
        // Must be created before connectionLibHandler, which receives it in its constructor.
        callbackHandler = new CallbackHandler();
        connectionLibHandler = new ConnectionLibHandler(callbackHandler);
        authorizationHandler = new AuthorizationHandler();
        eventsHelper = new EventsHelper();
        contentManager = new ContentManager();

        // Registering itself routes every activity's lifecycle events to the overrides below.
        registerActivityLifecycleCallbacks(this);

        // Crashlytics collection is switched on from a separate thread, so onCreate does not wait
        // for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
            }
        }).start();

        // Applied before any activity is created, so the first screen already uses the saved
        // theme.
        AppCompatDelegate.setDefaultNightMode(Settings.getTheme(this));

        prepareBackgroundMode();
        prepareLibLog();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static CatchApplication getApplication() {
        return application;
    }

    public static ConnectionLibHandler getConnectionLibHandler() {
        return connectionLibHandler;
    }

    public static CallbackHandler getCallbackHandler() {
        return callbackHandler;
    }


    public static EventsHelper getEventsHelper() {
        return eventsHelper;
    }

    public static AuthorizationHandler getAuthorizationHandler() {
        return authorizationHandler;
    }

    public static ContentManager getContentManager() {
        return contentManager;
    }

    public static boolean isIsDebugLogEnabled() {
        return isDebugLogEnabled;
    }

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    public static void setCurrentActivity(BaseActivity currentActivity) {
        CatchApplication.currentActivity = currentActivity;
    }

    public boolean shouldRefreshFilesTab() {
        return isSafPermissionChanged;
    }

    public void setShouldRefreshFilesTab(boolean safPermissionChanged) {
        isSafPermissionChanged = safPermissionChanged;
    }

    /**
     * Synchronized so that concurrent first calls create the analytics reference only once; later
     * calls return the cached instance.
     */
    public synchronized FirebaseAnalytics getAnalytics() {
        if (mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }
        return mFirebaseAnalytics;
    }

    public List<TaskToThrow> getAllTasksToThrow() {
        return tasksToThrow;
    }

    /**
     * Linear scan that returns the first task with a matching id, or null if none matches.
     */
    public TaskToThrow getTaskToThrowById(int id) {
        for (TaskToThrow ttt : getAllTasksToThrow())
            if (ttt.getTaskId() == id)
                return ttt;
        return null;
    }

    /**
     * Only the first match is removed; the index is found inside the loop but removal happens
     * after the break, so the list is not changed while the for-each iterator is live, which would
     * throw ConcurrentModificationException.
     */
    public void removeTaskToThrowById(int id) {
        int indexToRemove = -1;
        for (TaskToThrow ttt : getAllTasksToThrow())
            if (ttt.getTaskId() == id) {
                indexToRemove = getAllTasksToThrow().indexOf(ttt);
                break;
            }
        if (indexToRemove >= 0)
            getAllTasksToThrow().remove(indexToRemove);
    }

    public void addTaskToThrow(TaskToThrow ttt) {
        tasksToThrow.add(ttt);
    }

    public LocalListViewItem getLastOpenedGalleryItem() {
        return lastOpenedGalleryItem;
    }

    public void setLastOpenedGalleryItem(LocalListViewItem item) {
        lastOpenedGalleryItem = item;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Example: the user leaves the app, so onTrimMemory sets the flag to false; on return the
        // resumed activity sets it back to true. Because the flag is reset before the launcher or
        // picker check, resuming into those screens skips reinitialisation for that return.
        if (!appInForeground) {
            appInForeground = true;
            if (activity instanceof LauncherActivity || activity instanceof SelectDefaultAppDirectoryActivity)
                return;

            // The callback handler is initialised before the library is asked to announce the
            // device.
            getCallbackHandler().InitLib();
            getConnectionLibHandler().NotifyAboutMyself();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the UI-hidden level marks the app as backgrounded; other trim levels leave the flag
        // unchanged.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            appInForeground = false;
        }
    }

    private void prepareBackgroundMode() {
        // If background mode is saved as on but cannot be enabled now, it is turned off. When all
        // permissions are granted, the cause logged is an empty network list; otherwise the three
        // permission and state checks are logged.
        if (AutostartHelper.isEnabled(appContext)) {
            if (AutostartHelper.canEnable(appContext))
                AutostartHelper.enable(appContext, true);

            else {
                if (AutostartHelper.isAllPermissionsGranted(this))
                    Log.i("BG_MODE", "Background mode was enabled, but cannot be executed. No networks added to list");
                else
                    Log.i("BG_MODE", "Background mode was enabled, but cannot be executed." +
                            "isLocationOn=" + AutostartHelper.isLocationOn(appContext) +
                            ", hasBackgroundLocationPermission=" + AutostartHelper.hasBackgroundLocationPermission(appContext) +
                            ", isBatteryOptimizationOff=" + AutostartHelper.isBatteryOptimizationOff(appContext));

                AutostartHelper.disable(appContext);

                Bundle bundle = new Bundle();
                // The false value records that the disable was automatic and not done by the user.
                bundle.putBoolean(AnalyticsHelper.KEY_BACKGROUND_MODE_DISABLE_MANUALLY, false);
                getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_BACKGROUND_MODE_DISABLED, bundle);
            }
        }
    }

    private void prepareLibLog() {
        // Any exception here is swallowed, leaving isDebugLogEnabled false.
        try {
            File externalDir = appContext.getExternalFilesDir(null);

            // Deletes the previous session's library log, so each launch starts without one.
            File libLogFile = new File(externalDir, "Catch!_logs.txt");
            if (libLogFile.exists())
                libLogFile.delete();

            // Debug logging is switched on by the presence of this marker file
            File f = new File(externalDir, "log.txt");
            isDebugLogEnabled = f.exists();
        } catch (Exception ignored) {
        }
    }
}
