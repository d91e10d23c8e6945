/*
 * Runs the screen for browsing one remote device. It reads that device from the launching intent
 * and styles the toolbar after it. Hosted fragments then control the toolbar menu and the floating
 * action button. Fragments register through addFragment, and the first one registered receives FAB
 * clicks. Fragments pick the menu mode with SetMenuType and supply the create-folder and upload
 * actions through the two Runnable setters, which onOptionsItemSelected runs. A back press is
 * passed to every fragment implementing OnBackPressedListener, and the default behaviour runs only
 * when there is none.
 */
package com.zalrodor.catchapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.enums.BrowseMenuType;
import com.zalrodor.catchapp.interfaces.IFabButtonActivity;
import com.zalrodor.catchapp.interfaces.IFabButtonActivityClickHandlerFragment;
import com.zalrodor.catchapp.interfaces.OnBackPressedListener;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.tools.Utils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class BrowseDeviceActivity extends PermissionRequestActivity implements IFabButtonActivity {
    /**
     * Set in onCreate from the "device" entry of the "browseInfo" bundle; it stays null when the
     * bundle is missing, so GetDevice can then return null.
     */
    NetworkDevice device;
    private BrowseMenuType menuType = BrowseMenuType.NONE;
    /**
     * Keeps the mode last chosen through SetMenuType, so setToolbarEnabled(true) can restore it
     * after disabling has forced menuType to NONE.
     */
    private BrowseMenuType lastMenuType = BrowseMenuType.NONE;
    private final List<IFabButtonActivityClickHandlerFragment> fabHandlers = new ArrayList<>();
    /**
     * Chosen once, by addFragment, and read by the FAB click listener; while it is null, FAB
     * clicks do nothing.
     */
    private IFabButtonActivityClickHandlerFragment currentFabHandler;
    /// Floating action button
    private FloatingActionButton fab;
    Runnable onCreateFolderRunnable;
    Runnable onUploadRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browse_device);

        /// FAB
        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The listener is attached before the intent checks, so the FAB is wired even when
        // onCreate returns early below.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentFabHandler != null)
                    currentFabHandler.onFabButtonClicked();
            }
        });
        /// FAB

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        Bundle bundle = intent.getBundleExtra("browseInfo");
        // Without the bundle the activity stays open, but the toolbar is not set up and device
        // stays null.
        if (bundle == null) {
            return;
        }
        device = bundle.getParcelable("device");
        CatchApplication instance = (CatchApplication) getApplication();
        if (instance == null) {
            return;
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(device.getDeviceName());
        toolbar.setSubtitle(device.getConnDeviceInfo().getIp() + ":" + Integer.toString(device.getConnDeviceInfo().getPort()));
        // The background colour is computed by Utils from the device ID string.
        toolbar.setBackgroundColor(Utils.GetCatchAlternativeColorFromString(this, device.getDeviceId()));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registering the toolbar as the support action bar makes onCreateOptionsMenu inflate its
        // items into this toolbar.
        setSupportActionBar(toolbar);
    }


    @Override
    public void onBackPressed() {
        boolean handled = false;

        // Every attached fragment implementing the listener is notified, not only the visible one,
        // and any such fragment suppresses the default back behaviour.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (f instanceof OnBackPressedListener) {
                ((OnBackPressedListener)f).onBackPressed();
                handled = true;
            }
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // NONE inflates nothing, which leaves the toolbar without action items; PARTIAL and FULL
        // inflate different menu resources and both turn on the up arrow.
        switch(menuType) {
            case PARTIAL:
                getMenuInflater().inflate(R.menu.toolbar_menu_browse_device_partial, menu);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
            case FULL:
                getMenuInflater().inflate(R.menu.toolbar_menu_browse_device_full, menu);
                if (getSupportActionBar() != null)
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow finishes the activity, and the two actions run only if a fragment has
        // supplied a Runnable; every item reports itself as handled.
        if(id == android.R.id.home) {
            finish();
        } else if (id == R.id.createFolder) {
            if (onCreateFolderRunnable != null) {
                onCreateFolderRunnable.run();
            }
        } else if (id == R.id.upload) {
            if (onUploadRunnable != null) {
                onUploadRunnable.run();
            }
        }

        return true;
    }

    /**
     * Writes both fields, and the invalidate calls make the framework call onCreateOptionsMenu
     * again with the new mode.
     */
    public void SetMenuType(BrowseMenuType menuType) {
        lastMenuType = menuType;
        this.menuType = menuType;
        invalidateOptionsMenu();
        supportInvalidateOptionsMenu();
    }

    public NetworkDevice GetDevice() {
        return device;
    }

    public void SetToolbarCreateFolderClickListener(Runnable onCreateFolderRunnable) {
        this.onCreateFolderRunnable = onCreateFolderRunnable;
    }

    public void SetToolbarUploadClickListener(Runnable onUploadRunnable) {
        this.onUploadRunnable = onUploadRunnable;
    }

    /**
     * Disabling leaves lastMenuType untouched: after SetMenuType(FULL), setToolbarEnabled(false)
     * shows no items and setToolbarEnabled(true) brings the FULL menu back.
     */
    public void setToolbarEnabled(boolean enabled) {
        if (enabled) {
            menuType = lastMenuType;
            invalidateOptionsMenu();
            supportInvalidateOptionsMenu();
        }
        else {
            menuType = BrowseMenuType.NONE;
            invalidateOptionsMenu();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void showFabButton() {
        // fab is null until onCreate has run, so early calls are ignored.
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
        // Only the first fragment registered becomes the click handler; later ones are only added
        // to the list.
        if (currentFabHandler == null && fabHandlers.size()==0)
            currentFabHandler = fragment;
        fabHandlers.add(fragment);
    }
}
