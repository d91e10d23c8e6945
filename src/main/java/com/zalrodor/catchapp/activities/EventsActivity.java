/*
 * Lists past events in a RecyclerView, either for the NetworkDevice passed in the "eventsInfo"
 * bundle or, with no device, without a device filter. InitUI builds the whole screen and runs both
 * on creation and on each configuration change. prepareRecyclerView replaces the EventAdapter and
 * unsubscribes the old one first, so only one adapter stays subscribed. The toolbar's clear button
 * asks for confirmation, then deletes the stored events, refreshes the events helper and rebuilds
 * the list. A runnable on the adapter keeps the clear button's visibility in step with whether the
 * list has items.
 */
package com.zalrodor.catchapp.activities;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.adapters.EventAdapter;
import com.zalrodor.catchapp.database.SQLiteController;
import com.zalrodor.catchapp.models.NetworkDevice;

import java.util.Random;

public class EventsActivity extends PermissionRequestActivity {

    /**
     * Null when the intent has no "eventsInfo" bundle or no "device" entry. This selects the empty
     * view and the toolbar title below.
     */
    private NetworkDevice device;
    RecyclerView recyclerView;
    View emptyView;
    ImageButton clearBtn;
    Toolbar toolbar;
    EventAdapter adapter;
    AlertDialog clearHistoryDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();
        if (data != null) {
            Bundle extraData = data.getBundleExtra("eventsInfo");
            if (extraData != null)
                device = extraData.getParcelable("device");
        }

        InitUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.unsubscribe();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Handling the change here re-inflates the layout in the same instance, so the device and
        // the current adapter are kept. The new views need their listeners bound again, so InitUI
        // runs in full.
        InitUI();
    }

    void InitUI() {
        setContentView(R.layout.activity_events);

        // Each case has its own empty view. Only the view without a device gets a button that
        // opens MainActivity with a custom action.
        if (device == null) {
            emptyView = findViewById(R.id.empty);
            View btn = emptyView.findViewById(R.id.btnOpenMainActivity);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(EventsActivity.this, MainActivity.class);
                    intent.setAction("DSCatchappOpenImagesTabAction");
                    startActivity(intent);
                }
            });
        } else
            emptyView = findViewById(R.id.emptyDevice);
        // The empty view must be chosen before this call, because the new adapter is built with
        // it.
        prepareRecyclerView();

        toolbar = findViewById(R.id.toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (device != null) {
            toolbar.setTitle(getString(R.string.activity_title_events_for_device, device.getDeviceName()));
        }

        clearBtn = toolbar.findViewById(R.id.btnClear);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing any earlier dialog before showing a new one keeps only one
                // confirmation on screen, for example after repeated taps.
                if (clearHistoryDialog != null)
                    clearHistoryDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(EventsActivity.this);
                builder.setTitle(getString(R.string.dlg_clear_events_title));
                builder.setMessage(getString(R.string.dlg_clear_events_body));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SQLiteController.getInstance().DeleteAllEvents();
                        // The helper is refreshed after the database delete, so the new adapter
                        // built below reads the cleared state and not a cached list.
                        CatchApplication.getEventsHelper().refreshFinishedEvents();

                        prepareRecyclerView();
                        setClearBtnVisibility();
                    }
                });
                builder.setNegativeButton(getString(R.string.no), null);
                clearHistoryDialog = builder.show();
            }
        });
        setClearBtnVisibility();
    }

    private void prepareRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        // Unsubscribing first stops a replaced adapter from getting updates for views it no longer
        // owns. This runs on every InitUI and after each clear.
        if (adapter != null)
            adapter.unsubscribe();
        View anchorView = findViewById(R.id.anchorView);
        adapter = new EventAdapter(this, recyclerView, emptyView, anchorView, device);
        adapter.setEventsEmptyOrNotEmptyRunnable(new Runnable() {
            @Override
            public void run() {
                setClearBtnVisibility();
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setItemViewCacheSize(0);

        // The visibility is set once here from the starting item count. Later changes are reported
        // through the runnable set above.
        if (adapter.getItemCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * The count is read from the RecyclerView's current adapter, so it follows whatever adapter
     * prepareRecyclerView bound last.
     */
    private void setClearBtnVisibility() {
        boolean show = false;
        if (recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > 0)
            show = true;
        // INVISIBLE rather than GONE keeps the button's space in the toolbar, so the layout does
        // not shift when events appear or are cleared.
        clearBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public static PendingIntent GetStartActivityPendingIntent(Context context) {
        Intent notificationIntent = new Intent(context, EventsActivity.class);
        // A random request code makes each call produce a separate PendingIntent.
        // FLAG_CANCEL_CURRENT replaces a match only if two calls happen to draw the same code.
        return PendingIntent.getActivity(context, new Random().nextInt(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
