package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.BrowseDeviceActivity;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.fragments.RefreshableListFragment;
import com.zalrodor.catchapp.tools.ConnectionLibStatus;
import com.zalrodor.catchapp.tools.StatisticsHelper;
import com.zalrodor.catchapp.tools.ThumbnailQueue;
import com.zalrodor.catchapp.enums.DeviceTrustGroup;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.connectionlib.enums.AuthState;
import com.zalrodor.connectionlib.enums.DeviceType;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.connectionlib.models.ConnDeviceInfo;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import host.Launcher;

/** What the job tests share: starting the app as a person does, waiting for the loopback, media rows. */
public final class App {
    private App() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (the loopback answers on its own thread); fails after 10 s. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The first start, as a person goes through it: the tutorial's Skip, the default folder's Next; MainActivity shows. */
    public static Activity startToMain() throws Exception {
        newProcess();
        return Launcher.tap(Launcher.tap(Launcher.launch(), "skip"), "nextBtn");
    }

    /** The first start up to the default folder's choice (the tutorial's Skip). */
    public static Activity startToFolderChoice() throws Exception {
        newProcess();
        return Launcher.tap(Launcher.launch(), "skip");
    }

    /** Tests share one sandbox: drops the app's own singletons, which a new process would start without; the phone is on Wi-Fi. */
    private static void newProcess() throws ReflectiveOperationException {
        wifi();
        // AsyncTask's serial executor is static too: earlier starts' waiting tasks must not delay this one's.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
        ConnectionLibStatus.getInstance().setInited(false);
        for (Class<?> c : new Class<?>[]{SQLiteController.class, StatisticsHelper.class, ThumbnailQueue.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The file layer's change handlers are static too: only this start's content manager stays.
        Field handlers = FilesObserver.class.getDeclaredField("fileChangedHandlers");
        handlers.setAccessible(true);
        ((List<?>) handlers.get(null)).retainAll(Collections.singleton(CatchApplication.getContentManager()));
        CatchApplication.getEventsHelper().refreshFinishedEvents();
        // AppCompat's list of live screens is static too: a theme change recreates only this start's.
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
        forgetFileProviderRoots();
    }

    /** FileProvider keeps the folders of the first test's app that used it: this test's are other temporary ones. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Taps a drawer item of MainActivity and returns the screen it opens. */
    public static Activity drawer(Activity main, int itemId) throws ClassNotFoundException {
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return next();
    }

    /** Starts the activity the app last asked for, as Android does, and returns it (null if none). */
    public static Activity next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    private static final Map<String, Service> services = new HashMap<>();

    /** Runs the services the app asked to start, as Android does: one instance per class (created once, anew after stopSelf), then onStartCommand; true, to use in waitUntil. */
    public static boolean services() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            Service s = services.get(name);
            if (s == null || s.getApplication() != app || shadowOf(s).isStoppedBySelf()) {
                try {
                    services.put(name, s = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create().get());
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            s.onStartCommand(i, 0, 1);
            idle();
        }
        return true;
    }

    /** The running instance of a service that services() started. */
    public static <S extends Service> S service(Class<S> type) {
        return type.cast(services.get(type.getName()));
    }

    /** The active network is Wi-Fi (the app refuses remote requests offline). */
    public static void wifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Browses this device as a person does: drawer's remote files, the found device, Allow in the browsed side's events; returns the browse screen once its categories show. */
    public static BrowseDeviceActivity openBrowseSession(Activity main) throws Exception {
        BrowseDeviceActivity browse = browseThisDevice(main);
        answerBrowse(main, R.id.btnAllow);
        waitForCategories(browse);
        return browse;
    }

    /** Waits until the browse screen lists categories and their request is over (its list ignores taps while a request runs). */
    public static void waitForCategories(BrowseDeviceActivity browse) throws ReflectiveOperationException {
        Object files = browse.getSupportFragmentManager().findFragmentByTag("remoteFiles");
        Field busy = files.getClass().getDeclaredField("isBusy");
        busy.setAccessible(true);
        RecyclerView list = browse.findViewById(R.id.recyclerView);
        waitUntil("the categories", () -> {
            try {
                return services() && list.getAdapter().getItemCount() > 0 && !busy.getBoolean(files);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        idle();
    }

    /** Drawer's remote files, then this device (the loopback's discovery finds it): the browse screen, waiting for the browsed side. */
    public static BrowseDeviceActivity browseThisDevice(Activity main) throws Exception {
        return browseScreen(main).get();
    }

    /** As browseThisDevice, with the screen's controller, for a test that ends or recreates it. */
    public static ActivityController<BrowseDeviceActivity> browseScreen(Activity main) throws Exception {
        wifi();
        ListView found = drawer(main, R.id.remoteFiles).findViewById(R.id.list);
        waitUntil("this device found", () -> found.getAdapter() != null && found.getCount() > 0);
        found.performItemClick(null, 0, 0);
        ActivityController<BrowseDeviceActivity> screen = Robolectric.buildActivity(BrowseDeviceActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        idle();
        return screen;
    }

    /** The browsed side answers the browse request with this button (btnAllow, btnNotNow, btnDeny) in its events screen. */
    public static void answerBrowse(Activity main, int button) throws Exception {
        Activity events = drawer(main, R.id.events);
        waitUntil("the browse authorization", () -> events.findViewById(button) != null);
        events.findViewById(button).performClick();
    }

    /** The row of a file list (the screen laid out at phone size) showing this name, or null. */
    public static View row(RecyclerView list, String name) {
        View root = list.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.name);
            if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the row showing name and waits until a row shows wanted. */
    public static void open(RecyclerView list, String name, String wanted) {
        row(list, name).performClick();
        waitUntil(wanted, () -> row(list, wanted) != null);
    }

    /** A finger held on a list's row for the given time. */
    public static void touch(View row, long holdMillis) {
        RecyclerView list = (RecyclerView) row.getParent();
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Presses the row until the long press fires, which starts a selection. */
    public static void longPress(View row) {
        touch(row, ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100);
    }

    public static void longPress(RecyclerView list, String name) {
        longPress(row(list, name));
    }

    /** Picks an item of the browse list's selection action bar. */
    public static void actionItem(BrowseDeviceActivity browse, int itemId) throws ReflectiveOperationException {
        Field listener = RefreshableListFragment.class.getDeclaredField("multiChoiceModeListener");
        listener.setAccessible(true);
        Object callback = listener.get(browse.getSupportFragmentManager().findFragmentByTag("remoteFiles"));
        Field mode = callback.getClass().getDeclaredField("actionMode");
        mode.setAccessible(true);
        ((ActionMode) mode.get(callback)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** This device is its own favourite, as ManageDevice's star makes it: transfers to it need no answer. */
    public static void trustThisDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ConnDeviceInfo info = new ConnDeviceInfo();
        info.setName(Settings.getDeviceName(app));
        info.setIp("127.0.0.1");
        info.setDeviceType(DeviceType.eAndroidDevType);
        SQLiteController.getInstance().AddDevice(new NetworkDevice(Utils.GetDeviceId(app), info, info.getName(),
                AuthState.AUTHORIZED, AuthState.AUTHORIZED, DeviceTrustGroup.FAVORITE));
    }

    public static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    public static void grantMedia() {
        grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Registers the test MediaStore; call before the app queries it. */
    public static FakeMediaStore mediaStore() {
        return Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
    }

    /** Adds an image row with these bytes, modified at the given second. */
    public static Uri addImage(FakeMediaStore store, String name, byte[] bytes, long modifiedSeconds) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedSeconds);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.BUCKET_ID, 1);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera/");
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (FileOutputStream out = new FileOutputStream(store.file(Long.parseLong(uri.getLastPathSegment())))) {
            out.write(bytes);
        }
        return uri;
    }

    /** Adds a video row with these bytes, modified at the given second. */
    public static Uri addVideo(FakeMediaStore store, String name, byte[] bytes, long modifiedSeconds) throws IOException {
        ContentValues values = mediaRow(name, bytes, modifiedSeconds, "video/mp4");
        values.put(MediaStore.MediaColumns.BUCKET_ID, 2);
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Movies");
        return insertRow(store, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, bytes);
    }

    /** Adds a music track, number track of the album, with these bytes. */
    public static Uri addAudio(FakeMediaStore store, String name, String album, long albumId, int track, byte[] bytes) throws IOException {
        ContentValues values = mediaRow(name, bytes, 1, "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.TITLE, name);
        values.put(MediaStore.Audio.AudioColumns.ALBUM, album);
        values.put(MediaStore.Audio.AudioColumns.ALBUM_ID, albumId);
        values.put(MediaStore.Audio.AudioColumns.TRACK, track);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
        return insertRow(store, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, bytes);
    }

    private static ContentValues mediaRow(String name, byte[] bytes, long modifiedSeconds, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedSeconds);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        return values;
    }

    private static Uri insertRow(FakeMediaStore store, Uri collection, ContentValues values, byte[] bytes) throws IOException {
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
        try (FileOutputStream out = new FileOutputStream(store.file(Long.parseLong(uri.getLastPathSegment())))) {
            out.write(bytes);
        }
        return uri;
    }
}
