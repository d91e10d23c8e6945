/*
 * Shows the action items of one event in a RecyclerView, filtered by success, failure or both
 * through bit flags. updateFilters builds filteredList from the event's actions, and the events
 * helper calls onEventUpdated whenever an event changes. When the update is for this adapter's
 * event, the newest action is appended or refreshed. The constructor registers the adapter with
 * the events helper, and it stays registered until unsubscribe is called.
 */
package com.zalrodor.catchapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.interfaces.IEventLifecycle;
import com.zalrodor.catchapp.models.events.EventActionItem;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.events.base.EventActionable;
import com.zalrodor.catchapp.view.events.EventActionView;
import com.zalrodor.common.adapters.EmptyViewAdapter;
import com.zalrodor.connectionlib.enums.DTError;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EventActionsAdapter extends EmptyViewAdapter implements IEventLifecycle {

    /**
     * The two flags are separate bits, so FLAG_SUCCESS | FLAG_FAIL (0b11) selects every action.
     */
    public static final int FLAG_SUCCESS = 0b00000001;
    public static final int FLAG_FAIL = 0b00000010;

    private List<EventActionItem> filteredList = new ArrayList<>();

    private final RecyclerView recyclerView;
    private final EventActionable event;

    /**
     * Stays 0 until updateFilters runs, and with 0 onEventUpdated drops every action.
     */
    private int currentFilterFlags;
    /**
     * Size of filteredList at the last notification; comparing it with the new size decides
     * between an insert and a change.
     */
    private int lastCnt;

    public EventActionsAdapter(RecyclerView recyclerView, EventActionable event, View emptyView) {
        super(emptyView);
        this.recyclerView = recyclerView;
        this.event = event;
        CatchApplication.getEventsHelper().addListener(this);
    }

    public void unsubscribe() {
        CatchApplication.getEventsHelper().removeListener(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The root of view_event_action has to be an EventActionView, or this cast throws.
        EventActionView view = (EventActionView) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_event_action, parent, false);
        return new EventActionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof EventActionViewHolder) {
            EventActionItem actionItem = filteredList.get(position);
            ((EventActionViewHolder) holder).view.setEventActionItem(actionItem);
        }
    }

    private class EventActionViewHolder extends RecyclerView.ViewHolder {
        EventActionView view;

        public EventActionViewHolder(EventActionView view) {
            super(view);

            this.view = view;
        }
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    @Override
    public void onEventAdded(Event event, int index) {

    }

    @Override
    public void onEventGone(Event event, int index) {
    }

    @Override
    public void onEventUpdated(Event event, int index) {
        // Events other than this adapter's are ignored. The newest action is taken as the last
        // item, so the event must hold at least one action item when it is updated.
        if (!Objects.equals(this.event, event)) return;
        EventActionItem currentAction = this.event.getActionItems().get(this.event.getActionItems().size() - 1);

        // The action passes when its result matches a set flag: success with FLAG_SUCCESS, or any
        // other error with FLAG_FAIL.
        if (((currentFilterFlags & FLAG_SUCCESS) != 0 && (currentAction.getError() == DTError.DTERR_SUCCESS))
                || ((currentFilterFlags & FLAG_FAIL) != 0 && (currentAction.getError() != DTError.DTERR_SUCCESS))) {

        } else return;
        // With both flags, filteredList is the event's own list and already holds the action, so
        // its last item is the action and nothing is added.
        if (filteredList.isEmpty() || filteredList.get(filteredList.size() - 1) != currentAction) filteredList.add(currentAction);
        // Read before notifying, so the list only follows new items when the view was already
        // scrolled to its top edge.
        boolean onTop = !recyclerView.canScrollVertically(-1);
        // If lastCnt is 3 and the list now holds 4, row 3 is inserted; if the size is unchanged,
        // the last row is re-bound with a payload.
        if (lastCnt != filteredList.size()) notifyItemInserted(filteredList.size() - 1);
        else notifyItemChanged(filteredList.size() - 1, true);
        if (onTop) recyclerView.scrollToPosition(filteredList.size() - 1);
        lastCnt = filteredList.size();
    }

    /**
     * Rebuilds the visible list from scratch. Both flags share the event's own list, one flag
     * copies the matching actions, and no flag leaves the list empty.
     */
    public void updateFilters(int flags) {
        filteredList = new ArrayList<>();
        currentFilterFlags = flags;

        if ((flags & FLAG_SUCCESS) == FLAG_SUCCESS && (flags & FLAG_FAIL) == FLAG_FAIL) {
            filteredList = event.getActionItems();
        } else if ((flags & FLAG_SUCCESS) == FLAG_SUCCESS) {
            for (EventActionItem a : event.getActionItems()) {
                if (a.getError() == DTError.DTERR_SUCCESS) filteredList.add(a);
            }
        } else if ((flags & FLAG_FAIL) == FLAG_FAIL) {
            for (EventActionItem a : event.getActionItems()) {
                if (a.getError() != DTError.DTERR_SUCCESS) filteredList.add(a);
            }
        }
        // Resets the baseline that onEventUpdated compares against, so the next new action counts
        // as an insert.
        lastCnt = filteredList.size();
        notifyDataSetChanged();
    }
}
