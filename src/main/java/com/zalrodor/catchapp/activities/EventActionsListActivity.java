/*
 * Shows the action items of one event, chosen by the "eventId" intent extra, in a list that can be
 * filtered by outcome. onCreate finds the event in the events helper's list and closes the screen
 * with a toast if the id is missing, the event is not actionable, or it has no action items.
 * Otherwise it binds an EventActionsAdapter, starts with both outcome filters on, and lets the two
 * chips rebuild a bitmask that goes to adapter.updateFilters. The adapter is unsubscribed in
 * onDestroy.
 */
package com.zalrodor.catchapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.PermissionRequestActivity;
import com.zalrodor.catchapp.adapters.EventActionsAdapter;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.events.base.EventActionable;
import com.google.android.material.chip.ChipGroup;

import java.util.List;

public class EventActionsListActivity extends PermissionRequestActivity {

    private EventActionable event;
    private RecyclerView recyclerView;
    private EventActionsAdapter adapter;
    private ChipGroup filterGroup;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent data = getIntent();
        // -1 is the marker for "no id": it is the default when there is no intent or no extra, and
        // both cases lead to the same error exit.
        int eventId = -1;
        if (data != null)
            eventId = data.getIntExtra("eventId", -1);
        if (eventId == -1) {
            Toast.makeText(this, R.string.err_failed_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The event is found by a linear scan of every event, using a null argument to getEvents.
        List<Event> events = CatchApplication.getEventsHelper().getEvents(null);
        // The loop variable shadows the field, so the match is stored through this.event. A match
        // that is not EventActionable leaves the field null, and the check below then rejects it.
        for (Event event : events) {
            if (event.getEventId() == eventId) {
                if (event instanceof EventActionable)
                    this.event = (EventActionable) event;
                // Ids are taken as unique, so the scan stops at the first match even when that
                // event is not actionable.
                break;
            }
        }
        // Here event is the field again, because the loop variable is out of scope. The layout is
        // only inflated once the event is known to have at least one action item.
        if (event == null || event.getActionItems() == null || event.getActionItems().size() == 0) {
            Toast.makeText(this, R.string.err_fail_long, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_event_actions);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(event.getConnInfo().getName());
        toolbar.setSubtitle(event.getDateString());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        View emptyView = findViewById(R.id.empty);
        recyclerView = findViewById(R.id.recyclerView);
        // The adapter gets the empty view as well, so it can show the empty view itself when
        // filtering hides every item.
        adapter = new EventActionsAdapter(recyclerView, event, emptyView);
        recyclerView.setAdapter(adapter);

        filterGroup = findViewById(R.id.chipGroup);
        // Both chips start checked so the initial filter value (both flags set) matches what the
        // chip group shows.
        filterGroup.check(R.id.chipSuccess);
        filterGroup.check(R.id.chipFail);
        // Filter flags: FLAG_SUCCESS = success, FLAG_FAIL = failed
        adapter.updateFilters(EventActionsAdapter.FLAG_SUCCESS | EventActionsAdapter.FLAG_FAIL);

        findViewById(R.id.chipSuccess).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateFilters();
            }
        });
        findViewById(R.id.chipFail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateFilters();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The early finish() exits in onCreate return before the adapter exists, so it may still
        // be null here.
        if (adapter != null)
            adapter.unsubscribe();
    }

    private void updateFilters() {
        // The flags are rebuilt from scratch on each click from the chips that are checked now.
        // With no chip checked the result is 0.
        int filters = 0;
        List<Integer> ids = filterGroup.getCheckedChipIds();
        for (Integer id : ids) {
            if (id.equals(R.id.chipSuccess))
                filters |= EventActionsAdapter.FLAG_SUCCESS;
            else if (id.equals(R.id.chipFail))
                filters |= EventActionsAdapter.FLAG_FAIL;
        }
        adapter.updateFilters(filters);
    }
}
