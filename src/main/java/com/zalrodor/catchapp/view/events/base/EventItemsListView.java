/*
 * Expandable event card whose hidden section lists the event's action items. It shows at most the
 * five most recent items that have a URI, newest on top. When the event has more than five items,
 * a "plus N more" row is added that opens EventActionsListActivity for this event's id. The list
 * is rebuilt from scratch when the section expands and on each rebind while it is expanded.
 */
package com.zalrodor.catchapp.view.events.base;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.EventActionsListActivity;
import com.zalrodor.catchapp.models.events.EventActionItem;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.events.base.EventActionable;
import com.zalrodor.catchapp.view.events.EventActionView;

import java.util.ArrayList;
import java.util.List;

public class EventItemsListView extends EventExpandableView {

    private static final int MAX_ITEMS_IN_LIST = 5;
    /**
     * Same event as in the parent classes, kept here as EventActionable so its action items can be
     * read.
     */
    EventActionable event;
    private LinearLayout items;

    public EventItemsListView(Context context) {
        super(context);
    }

    public EventItemsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventItemsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        items = findViewById(R.id.items);
    }

    @Override
    public void animateExpand() {
        super.animateExpand();
        // Rows are built on expand because setupContent only builds them for events that are
        // already expanded.
        setupItems();
    }

    @Override
    public void onEventSet(Event event) {
        // The parent check runs first, so the event must be both EventExpandable and
        // EventActionable or a ClassCastException is thrown.
        super.onEventSet(event);

        if (!(event instanceof EventActionable))
            throw new ClassCastException("Invalid event type! Expecting EventActionable");

        this.event = (EventActionable) event;
    }

    @Override
    public void setupContent() {
        super.setupContent();
        if (event.isExpanded())
            setupItems();
    }

    private void setupItems() {
        // Clearing first keeps repeated calls from stacking duplicate rows.
        items.removeAllViews();
        if (event.getActionItems().size() == 0)
            return;

        // Only the most recent items are shown, newest on top
        List<EventActionItem> list = event.getActionItems().size() > MAX_ITEMS_IN_LIST ? event.getActionItems().subList(event.getActionItems().size() - MAX_ITEMS_IN_LIST, event.getActionItems().size()) : new ArrayList<>(event.getActionItems());
        // With 8 items, the sublist holds items 3 to 7; inserting each at index 0 puts item 7 on
        // top. Items without a URI are skipped, so fewer than five rows can appear.
        for (EventActionItem item : list) {
            if (item.getUri() == null)
                continue;
            EventActionView view = (EventActionView) inflate(getContext(), R.layout.view_event_action, null);
            view.setEventActionItem(item);
            items.addView(view, 0);
        }

        if (event.getActionItems().size() > MAX_ITEMS_IN_LIST) {

            View more = inflate(getContext(), R.layout.listview_item_event_more_actions, null);
            ((TextView) more.findViewById(R.id.and_more)).setText(getContext().getString(R.string.info_plus_x_more, event.getActionItems().size() - MAX_ITEMS_IN_LIST));
            more.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), EventActionsListActivity.class);
                    i.putExtra("eventId", event.getEventId());
                    getContext().startActivity(i);
                }
            });

            // Placed after the item rows: with 5 rows the index is 5, and with 4 rows (one
            // skipped) it is 4, the end of the list.
            items.addView(more, Math.min(MAX_ITEMS_IN_LIST, items.getChildCount()));
        }
    }

    @Override
    public boolean canExpand() {
        // This card always offers the expand button.
        return true;
    }
}
