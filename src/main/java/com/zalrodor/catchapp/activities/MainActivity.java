/*
 * Runs the main screen: a tabbed pager of media pages, a navigation drawer that opens other
 * screens, a toolbar titled with the device's Wi-Fi IPv4 address, an error panel driven by
 * broadcasts, and a floating action button. onCreate registers the broadcast receiver, builds the
 * UI in InitUI and then acts on the launch intent's action; onNewIntent handles the same actions
 * later. Tab selection sets openedTab, which is the key for both back-press routing and FAB
 * routing. Registered fragments feed those lookups through addFragment and
 * AddOnBackPressedListener. On first launch InitUI asks for permissions and shows one-time dialogs
 * before clearing the first-launch flag.
 */
package com.zalrodor.catchapp.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.adapters.MainPagerAdapter;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.enums.OpenedTab;
import com.zalrodor.catchapp.interfaces.IFabButtonActivity;
import com.zalrodor.catchapp.interfaces.IFabButtonActivityClickHandlerFragment;
import com.zalrodor.catchapp.interfaces.IStatusChangedListener;
import com.zalrodor.catchapp.interfaces.OnBackPressedListener;
import com.zalrodor.catchapp.models.AutostartNetworkInfo;
import com.zalrodor.catchapp.models.UserStatus;
import com.zalrodor.catchapp.tools.AnalyticsHelper;
import com.zalrodor.catchapp.tools.AppRater;
import com.zalrodor.catchapp.tools.AutostartHelper;
import com.zalrodor.catchapp.tools.FileManager;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.catchapp.tools.StatisticsHelper;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchapp.view.ErrorPanel;
import com.zalrodor.common.filehelper.tools.PermissionUtils;
import com.zalrodor.common.network.interfaces.INetworkConnectedListener;
import com.zalrodor.common.network.receivers.NetworkStateReceiver;
import com.zalrodor.common.tools.UtilsCommon;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends PermissionRequestActivity implements INetworkConnectedListener,
        IStatusChangedListener, TabLayout.OnTabSelectedListener, IFabButtonActivity {

    /**
     * OPEN_IMAGES_TAB_ACTION and SHOW_BACKGROUND_RESTRICTION_DLG are matched against the intent
     * action in onCreate and onNewIntent. INIT_ERROR_ACTION and HIDE_ERROR_PANEL_ACTION are
     * broadcast actions handled by the receiver built in PrepareBroadcastReceiver.
     */
    public static final String OPEN_IMAGES_TAB_ACTION               = "DSCatchappOpenImagesTabAction";
    public static final String INIT_ERROR_ACTION                    = "DSCatchappInitErrorAction";
    public static final String HIDE_ERROR_PANEL_ACTION              = "DSCatchappHideErrorPanelAction";
    public static final String SHOW_BACKGROUND_RESTRICTION_DLG      = "DSCatchappRequestBackgroundRestrictionDlg";


    MaterialToolbar toolbar;
    TextView drawerHeaderName;
    NavigationView navigationView;
    TabLayout tabLayout;
    FloatingActionButton fab;

    /**
     * Null until the first onTabSelected call; while null, onBackPressed falls through to the
     * default behaviour.
     */
    OpenedTab openedTab;

    DrawerLayout drawer;
    /**
     * Registered on the application context, not on the activity, so onDestroy must unregister it
     * through that same context.
     */
    BroadcastReceiver receiver;

    boolean isInited = false;
    /**
     * Holds one listener per tab; registering again for the same tab replaces the earlier
     * listener.
     */
    private HashMap<OpenedTab, OnBackPressedListener> onBackPressedListeners = new HashMap<>();

    /**
     * Every fragment passed to addFragment, in order, duplicates included; SetOpenedTab searches
     * this list for the handler of the newly opened tab.
     */
    private final List<IFabButtonActivityClickHandlerFragment> fabHandlers = new ArrayList<>();
    /**
     * Receives FAB clicks; set to the first registered fragment, so the FAB works before any tab
     * has been selected.
     */
    private IFabButtonActivityClickHandlerFragment currentFabHandler;

    boolean isNoPermissionDlgShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("MainActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Done before InitUI starts the connection library, so both error-panel actions are
        // listened for from then on.
        PrepareBroadcastReceiver();

        InitUI();

        // A null action, as on a normal launch, skips the dispatch; the same dispatch is repeated
        // in onNewIntent for intents that reach an existing instance.
        String action = getIntent().getAction();
        if (action == null)
            return;
        if (action.equals(SHOW_BACKGROUND_RESTRICTION_DLG))
            Utils.ShowRequestIgnoreBackgroundRestriction(this);
        else if (action.equals(OPEN_IMAGES_TAB_ACTION))
            tabLayout.selectTab(tabLayout.getTabAt(0));
    }

    /**
     * Order matters: PrepareToolbar assigns drawer, which the drawer listener later uses, and
     * PrepareNavigationDrawer assigns drawerHeaderName, which onResume reads.
     */
    void InitUI() {
        CatchApplication.getCallbackHandler().InitLib();
        CatchApplication.getCallbackHandler().InitNetworkStateReceiver(this);
        PrepareErrorPanel();
        PrepareToolbar();
        PrepareNavigationDrawer();
        PrepareViewPager();
        prepareFabButton();

        if (Settings.isFirstLaunch(this))
        {
            // On API 33+ only the first of the four permissions that still needs asking is
            // requested, while all four are passed as the requested set; older versions ask for
            // the legacy storage write permission instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                String request = null;
                // Example: if READ_MEDIA_IMAGES needs no request but READ_MEDIA_VIDEO does,
                // request becomes READ_MEDIA_VIDEO and the two later checks are skipped.
                if (PermissionUtils.shouldAskPermission(this, Manifest.permission.READ_MEDIA_IMAGES))
                    request = Manifest.permission.READ_MEDIA_IMAGES;
                else if (PermissionUtils.shouldAskPermission(this, Manifest.permission.READ_MEDIA_VIDEO))
                    request = Manifest.permission.READ_MEDIA_VIDEO;
                else if (PermissionUtils.shouldAskPermission(this, Manifest.permission.READ_MEDIA_AUDIO))
                    request = Manifest.permission.READ_MEDIA_AUDIO;
                else if (PermissionUtils.shouldAskPermission(this, Manifest.permission.POST_NOTIFICATIONS))
                    request = Manifest.permission.POST_NOTIFICATIONS;
                String[] allRequested = new String[] {Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                        Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS};
                // A null request means none of the four needs asking, so no request is made.
                if (request != null)
                    checkRequestPermissionApi33(request, allRequested, null, null);
            } else //noinspection deprecation
                checkRequestPermissionLegacy(Manifest.permission.WRITE_EXTERNAL_STORAGE, null, null);
            ShowBackgroundLocationDisclosure();
        }
        else {
            // On later launches only the notification permission is checked; the lambda passed as
            // the last argument shows the three-button dialog unless the user chose "never"
            // earlier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                checkRequestPermissionApi33(Manifest.permission.POST_NOTIFICATIONS,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS}, null, () -> {

                        if (!Settings.isDoNotRemindAboutNotificationPermission(MainActivity.this)) {

                            UtilsCommon.Dialog.showThreeButtonsAlert(MainActivity.this, getString(R.string.err_permissions),
                                    getString(R.string.err_permissions_no_notifications), getString(R.string.open_settings), (dialog, which) ->
                            {
                                // Opens the app's notification settings page; the package is put
                                // under both the older "app_package"/"app_uid" keys and the
                                // standard EXTRA_APP_PACKAGE key, so platform versions reading
                                // either form find it.
                                Intent intent = new Intent();
                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("app_package", getPackageName());
                                intent.putExtra("app_uid", getApplicationInfo().uid);
                                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                                startActivity(intent);
                            }, getString(R.string.not_now), (dialog, which) -> {
                                Log.i("!!!!!!", "onClick: not now");
                            }, getString(R.string.never), (dialog, which) -> Settings.setDoNotRemindAboutNotificationPermission(MainActivity.this, true));
                        }
                    });
        }
        // Both this call and the check below read the first-launch flag, so the flag must only be
        // cleared after them.
        TryShowAutorunXiaomiDialog();
        TryShowRateAppDialog();

        ShowStartHelpInfo();

        if (Settings.isFirstLaunch(this))
            Settings.setIsFirstLaunch(this, false);
        isInited = true;

        try {
            // mkdirs also returns false when the directory already exists; that result and any
            // exception are ignored, so a failure here does not stop start-up.
            File sandboxDir = new File(FileManager.GetSandboxDir().getPath());
            //noinspection ResultOfMethodCallIgnored
            sandboxDir.mkdirs();
        }
        catch (Exception ex) {
        }
    }

    /**
     * On Wi-Fi that passes shouldDisplayAddCurrentNetworkToAutostart, shows a 7 s snackbar
     * offering to add the network to autostart; otherwise shows the general start-info toast.
     */
    private void ShowStartHelpInfo() {
        WifiInfo info = UtilsCommon.WiFi.getCurrentWifiInfo(this);
        if (info != null && shouldDisplayAddCurrentNetworkToAutostart(info)) {
            // Cleared for this BSSID before the snackbar is shown, so the offer appears at most
            // once per access point, whether or not the user taps it.
            Settings.setShouldDisplayAddToBgForNetwork(this, info.getBSSID(), false);
            int snackbarButtonColor = ContextCompat.getColor(this, R.color.colorSecondaryDark);
            Snackbar snackbar = Snackbar.make(toolbar, getString(R.string.snackbar_should_add_network_to_background_mode, info.getSSID()), 7000)
                    .setAction(R.string.add, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a successful add shows the 4 s confirmation, whose action opens
                    // AutostartActivity; a failed add shows nothing.
                    if (AutostartHelper.addNetworkToAutostart(MainActivity.this, info))
                        Snackbar.make(toolbar, R.string.snackbar_network_added_to_background_mode, 4000)
                            .setAction(R.string.manage, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(MainActivity.this, AutostartActivity.class);
                                    startActivity(intent);
                                }
                            }).setActionTextColor(snackbarButtonColor).show();
                }
            })
                    .setActionTextColor(snackbarButtonColor);
            // Allows up to four lines of snackbar text, so a message holding a long SSID is less
            // likely to be cut off.
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setMaxLines(4);
            snackbar.show();
        }
        else
            Toast.makeText(this, getString(R.string.toast_start_info), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns false when autostart is off, when there is no Wi-Fi info, or when the network is
     * already stored. Otherwise returns the per-BSSID "should display" setting. The stored-network
     * check relies on AutostartNetworkInfo equality with a new entry built from the current SSID
     * and BSSID.
     */
    private boolean shouldDisplayAddCurrentNetworkToAutostart(WifiInfo info) {
        if (!AutostartHelper.isEnabled(this))
            return false;
        if (info == null)
            return false;
        AutostartNetworkInfo newInfo = new AutostartNetworkInfo(info.getSSID(), info.getBSSID(), true);
        List<AutostartNetworkInfo> networks = SQLiteController.getInstance().GetAllAutostartNetworks();
        if (networks.contains(newInfo))
            return false;
        return Settings.shouldDisplayAddToBgForNetwork(this, info.getBSSID());
    }

    @Override
    public void onResume() {
        Log.v("MainActivity", "onResume");
        try {
            // An IllegalArgumentException from the superclass is swallowed so the rest of onResume
            // still runs.
            super.onResume();
        } catch (IllegalArgumentException ex) {
        }
        RefreshToolbarText();
        // Paired with the removals in onPause, so network and statistics callbacks reach this
        // activity only while it is in the foreground.
        NetworkStateReceiver.getInstance().addListener(this, this);
        StatisticsHelper.getInstance(this).register(this);

        // Re-read on every resume, so the drawer header shows the currently stored device name.
        setDeviceNameInDrawerHeader();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Each result is forwarded to every fragment in the support fragment manager, not only the
        // one that started the request, so each fragment must filter on requestCode.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("MainActivity", "onPause");
        NetworkStateReceiver.getInstance().removeListener(this);
        StatisticsHelper.getInstance(this).unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made while the tabs and the receiver were set up.
        tabLayout.removeOnTabSelectedListener(this);
        //unregister error panel broadcast receiver
        CatchApplication.getAppContext().unregisterReceiver(receiver);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.v("MainActivity", "onNewIntent");
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the one that
        // created the activity.
        setIntent(intent);

        String action = intent.getAction();
        if (action == null)
            return;
        if (action.equals(SHOW_BACKGROUND_RESTRICTION_DLG))
            Utils.ShowRequestIgnoreBackgroundRestriction(this);
        else if (action.equals(OPEN_IMAGES_TAB_ACTION))
            tabLayout.selectTab(tabLayout.getTabAt(0));
    }

    @Override
    public void onBackPressed() {
        // Priority order: an open drawer is closed first; otherwise the open tab's listener
        // handles the press; otherwise the default back behaviour runs.
        if (drawer.isDrawerOpen(Gravity.LEFT)) {
            drawer.closeDrawer(Gravity.LEFT, true);
        } else {
            if (openedTab != null) {
                OnBackPressedListener callback = onBackPressedListeners.get(openedTab);
                if (callback != null)
                    callback.onBackPressed();
                else
                    super.onBackPressed();
            } else
                super.onBackPressed();
        }
    }

    public void AddOnBackPressedListener(OpenedTab openedTab, OnBackPressedListener listener) {
        onBackPressedListeners.put(openedTab, listener);
    }

    public void InitConnectionLibrary() {
        // Used by the error panel's retry button to restart the connection library after a failed
        // start.
        CatchApplication.getCallbackHandler().ReInitLib();
    }

    public void SetOpenedTab(OpenedTab openedTab) {
        this.openedTab = openedTab;
        // The outgoing handler ends its action mode before the switch, so no selection mode is
        // left open on a hidden tab.
        if (currentFabHandler != null)
            currentFabHandler.finishActionMode();

        // If several registered fragments report this tab, the last one wins; if none does,
        // currentFabHandler keeps its previous value.
        for (IFabButtonActivityClickHandlerFragment fragment: fabHandlers) {
            if (fragment.getTabType() == openedTab)
                currentFabHandler = fragment;
        }
    }

    public void RefreshToolbarText() {
        // Network callbacks can call this before PrepareToolbar has assigned the toolbar, hence
        // the early return.
        if (toolbar == null)
            return;
        String ip = UtilsCommon.WiFi.getIPv4Address(this);
        ip = ip.equals("0.0.0.0") ? getString(R.string.err_ip_unavailable) : ip;
        toolbar.setTitle(getString(R.string.info_your_ip, ip));
    }

    private void PrepareErrorPanel() {
        ErrorPanel errorPanel = findViewById(R.id.error_panel);
        if (errorPanel != null)
            errorPanel.Prepare();
    }

    private void PrepareToolbar() {
        toolbar = (MaterialToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Zero is passed for both accessibility description resources; syncState makes the
        // hamburger icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, 0, 0);
        drawer.addDrawerListener(toggle);
        toggle.setDrawerIndicatorEnabled(true);
        toggle.syncState();

        RefreshToolbarText();
    }
    public void DisableNavigationDrawer(){
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }
    public void EnableNavigationDrawer(){
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }
    private void PrepareNavigationDrawer() {
        navigationView = (NavigationView) findViewById(R.id.navigationView);
        // A null tint list shows the menu icons in their own colours instead of a single tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
                // The chosen screen is opened 50 ms later, while the drawer is closing; returning
                // false leaves the item unhighlighted.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        int id = item.getItemId();
                        if (id == R.id.remoteFiles)
                            ShowRemoteFiles();
                        else if (id == R.id.backupTasks)
                            ShowBackupTasks();
                        else if (id == R.id.events)
                            ShowEvents();
                        else if (id == R.id.devices)
                            ShowDevices();
                        else if (id == R.id.hotspot)
                            ShowHotspot();

                        else if (id == R.id.share)
                            ShowShare();

                        else if (id == R.id.settings)
                            startActivity(new Intent(MainActivity.this, PreferencesActivity.class));
                    }
                }, 50);

                drawer.closeDrawer(Gravity.LEFT, true);
                return false;
            }
        });
        // Reads the first header view of the navigation drawer; PrepareNavigationDrawer must run
        // before onResume, which calls setDeviceNameInDrawerHeader again.
        drawerHeaderName = (TextView)navigationView.getHeaderView(0).findViewById(R.id.deviceName);
        setDeviceNameInDrawerHeader();
    }

    private void setDeviceNameInDrawerHeader() {
        drawerHeaderName.setText(Settings.getDeviceName(this));
    }

    public void PrepareViewPager()
    {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The tab count comes from the tabs declared in the layout and is read before
        // setupWithViewPager, which rebuilds the tabs from the adapter.
        MainPagerAdapter mainPagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager(), tabLayout.getTabCount());
        viewPager.setAdapter(mainPagerAdapter);

        // keep up to 4 pages on each side alive
        viewPager.setOffscreenPageLimit(4);

        // Prepare listener on tabLayout
        tabLayout.addOnTabSelectedListener(this);
        // Prepare listener/observer between TabLayout & ViewPager
        tabLayout.setupWithViewPager(viewPager);
    }

    private void prepareFabButton() {
        fab = findViewById(R.id.fab);
        // Clicks are passed to whichever fragment is currently the FAB handler; with none
        // registered, the click does nothing.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFabHandler != null)
                    currentFabHandler.onFabButtonClicked();
            }
        });
    }

    private void ShowRemoteFiles() {
        Intent findDevices = new Intent(this, FindDeviceActivity.class);
        findDevices.setAction("discoverDevicesAction");
        findDevices.putExtra("isBrowse", true);
        startActivity(findDevices);
    }

    private void ShowBackupTasks() {
        Intent tasks = new Intent(this, BackupTasksListActivity.class);
        startActivity(tasks);
    }

    private void ShowDevices() {
        startActivity(new Intent(this, DevicesActivity.class));
    }

    private void ShowHotspot() {
        startActivity(new Intent(this, HotspotActivity.class));
    }

    private void ShowEvents() {
        startActivity(new Intent(this, EventsActivity.class));
    }

    private void ShowShare() {
        startActivity(new Intent(this, ShareAppActivity.class));
    }

    private void TryShowRateAppDialog() {
        AppRater.app_launched(this);
    }

    private void TryShowAutorunXiaomiDialog() {
        // Shown only on first launch and only on MIUI devices.
        if (!Settings.isFirstLaunch(getApplicationContext()))
            return;
        if (UtilsCommon.isMIUI(this))
            Utils.Dialog.showAutorunXiaomiDialog(this);
    }

    private void ShowBackgroundLocationDisclosure() {
        // An informational dialog; OK just dismisses it and no permission is requested here.
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.dlg_background_location_disclosure_title);
        alert.setMessage(R.string.dlg_background_location_disclosure_body);
        alert.setPositiveButton(R.string.ok, null);
        alert.show();
    }

    private void PrepareBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(INIT_ERROR_ACTION);
        filter.addAction(HIDE_ERROR_PANEL_ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null)
                    return;
                if (action.equals(INIT_ERROR_ACTION)) {
                    // The "port" extra, 0 when it is absent, is shown in the message.
                    int port = intent.getIntExtra("port", 0);
                    // The panel is looked up again on each broadcast; Retry restarts the
                    // connection library and hides the panel.
                    ErrorPanel errorPanel = (ErrorPanel) findViewById(R.id.error_panel);
                    if (errorPanel != null) {
                        errorPanel.SetErrorText(getString(R.string.err_cannot_listen_port, String.valueOf(port)));
                        errorPanel.ShowRetryButton(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                InitConnectionLibrary();
                                errorPanel.Hide();
                            }
                        });
                    }
                    // The analytics event is logged even when the layout has no error panel.
                    Bundle bundle = new Bundle();
                    bundle.putString(AnalyticsHelper.KEY_ERROR, AnalyticsHelper.VALUE_LIB_INIT_FAILED);
                    CatchApplication.getApplication().getAnalytics().logEvent(AnalyticsHelper.EVENT_LIB_ERROR, bundle);
                }
                else if (action.equals(HIDE_ERROR_PANEL_ACTION)) {
                    ErrorPanel errorPanel = (ErrorPanel) findViewById(R.id.error_panel);
                    if (errorPanel != null)
                        errorPanel.Hide();
                }
            }
        };
        // On API 33+ the receiver is registered as not exported, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            CatchApplication.getAppContext().registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else
            CatchApplication.getAppContext().registerReceiver(receiver, filter);
    }

    @Override
    public void onConnected() {
        // Both connect and disconnect refresh the title, since the shown IP address changes with
        // the connection.
        RefreshToolbarText();
    }

    @Override
    public void onDisconnected() {
        RefreshToolbarText();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Each tab position is matched against each OpenedTab value; an unknown position only logs
        // an error and leaves openedTab as it was.
        if (tab.getPosition() == OpenedTab.IMAGES.getValue())
            SetOpenedTab(OpenedTab.IMAGES);
        else if (tab.getPosition() == OpenedTab.VIDEO.getValue())
            SetOpenedTab(OpenedTab.VIDEO);
        else if (tab.getPosition() == OpenedTab.MUSIC.getValue())
            SetOpenedTab(OpenedTab.MUSIC);
        else if (tab.getPosition() == OpenedTab.FILES.getValue())
            SetOpenedTab(OpenedTab.FILES);
        else
            Log.e("!!!!!!!!!!!!!!", "Unexpected tab");
        // Hidden on every tab change; showing it again is left to showFabButton.
        hideFabButton();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onStatusChanged(UserStatus status) {
    }

    @Override
    public void showFabButton() {
        // Guards calls made before prepareFabButton has assigned fab.
        if (fab == null)
            return;
        fab.show();
    }

    @Override
    public void hideFabButton() {
        if (fab == null)
            return;
        fab.hide();
    }

    @Override
    public void addFragment(IFabButtonActivityClickHandlerFragment fragment) {
        // Only the first registration becomes the current handler; later ones become current only
        // through SetOpenedTab.
        if (currentFabHandler == null && fabHandlers.size() == 0)
            currentFabHandler = fragment;
        fabHandlers.add(fragment);
    }
}
