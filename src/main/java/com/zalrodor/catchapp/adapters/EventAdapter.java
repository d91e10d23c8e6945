/*
 * Shows the app's event list in a RecyclerView and keeps that list in step with a shared events
 * helper. Every item count, view type and bound event is read live from the helper's list,
 * filtered by one device. The constructor registers the adapter as an event lifecycle listener, so
 * the helper's add, remove and update callbacks become insert, remove and change notifications
 * until unsubscribe is called. Each event type's integer value serves as the view type and selects
 * one of six holder classes, each wrapping a custom event view. When an event arrives while the
 * list is scrolled away from the top, a balloon hint is shown instead of auto-scrolling.
 */
package com.zalrodor.catchapp.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.interfaces.IEventLifecycle;
import com.zalrodor.catchapp.models.NetworkDevice;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.view.events.EventAuthorizeMeView;
import com.zalrodor.catchapp.view.events.EventAuthorizeThemView;
import com.zalrodor.catchapp.view.events.EventBackupCreateView;
import com.zalrodor.catchapp.view.events.EventBackupExecuteView;
import com.zalrodor.catchapp.view.events.EventBrowseView;
import com.zalrodor.catchapp.view.events.EventTransferView;
import com.zalrodor.common.adapters.EmptyViewAdapter;
import com.skydoves.balloon.ArrowOrientation;
import com.skydoves.balloon.Balloon;
import com.skydoves.balloon.BalloonAnimation;

/**
 * View Adapter
 */
public class EventAdapter extends EmptyViewAdapter implements IEventLifecycle {

    /**
     * List this adapter drives; it is also used to toggle visibility, test whether the list is at
     * the top, and scroll.
     */
    private RecyclerView recyclerView;
    private Context context;//Context for balloon
    private Balloon balloon;//Balloon to alert user about new notification at the top if he is not on the top
    private View anchorView;//Anchor for balloon
    /**
     * Called with no null check in onEventAdded and onEventGone, so set it through the setter
     * before any event callback can arrive.
     */
    Runnable eventsEmptyOrNotEmptyRunnable;//Run when the events list becomes empty or not empty
    /**
     * Passed to every getEvents call, so the count, the view types and the bound items all come
     * from the same filtered list.
     */
    private NetworkDevice deviceFilter;//Device filter to use

    /**
     * From the end of this constructor the helper can call the lifecycle methods below, so the
     * RecyclerView and its anchor must already exist when the adapter is built.
     */
    public EventAdapter(Context context, RecyclerView recyclerView, View emptyView, View anchorView, NetworkDevice deviceFilter) {
        super(emptyView);
        this.context = context;
        this.recyclerView = recyclerView;
        this.anchorView = anchorView;
        this.deviceFilter = deviceFilter;
        //Subscribe for events changes
        CatchApplication.getEventsHelper().addListener(this);
    }

    public void setEventsEmptyOrNotEmptyRunnable(Runnable eventsEmptyOrNotEmptyRunnable) {
        this.eventsEmptyOrNotEmptyRunnable = eventsEmptyOrNotEmptyRunnable;
    }

    //Unsubscribe listener on event changes
    public void unsubscribe() {
        // Call this when the owning screen goes away; otherwise the adapter stays registered and
        // keeps receiving event callbacks.
        CatchApplication.getEventsHelper().removeListener(this);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is the value produced by getItemViewType, so getById must map each event type's
        // getValue back to the same type.
        EventType inType = EventType.getById(viewType);
        switch (inType) {
            case AUTHORIZE_THEM: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_event_authorize_them, parent, false);
                return new EventAdapter.AuthorizeThemViewHolder(v);
            }
            case AUTHORIZE_ME: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_event_authorize_me, parent, false);
                return new EventAdapter.AuthorizeMeViewHolder(v);
            }
            // Throw and catch events share one layout and holder; only the bound event tells them
            // apart.
            case THROW:
            case CATCH: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_event_transfer, parent, false);
                return new EventAdapter.TransferViewHolder(v);
            }
            // Both browsing directions use the same browse layout and holder.
            case BROWSING_ME:
            case BROWSING_THEM: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_event_browse, parent, false);
                return new EventAdapter.BrowseViewHolder(v);
            }
            case BACKUP_CREATE: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_event_backup_create, parent, false);
                return new EventAdapter.BackupCreateViewHolder(v);
            }
            case BACKUP_EXECUTE: {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_event_backup_execute, parent, false);
                return new EventAdapter.BackupExecuteViewHolder(v);
            }
        }
        //TODO: implement for all event types
        Log.e("!!!!!!!!!!", "onCreateViewHolder returns null: implement");
        // Any event type without a case above ends here and logs an error.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Partial binds with payloads are not overridden, so RecyclerView's default sends them
        // here as well, and every change notification causes a full rebind.
        bind(holder, position);
    }

    /**
     * The holder's class, picked from the view type, decides which view's setEvent receives the
     * item. For example, a CATCH event at position 3 gets a TransferViewHolder, so
     * EventTransferView.setEvent gets the fourth event in the filtered list.
     */
    private void bind(RecyclerView.ViewHolder holder, int position) {
        System.currentTimeMillis();
        //Bind data to the event view holders depending on the type
        if (holder instanceof EventAdapter.AuthorizeThemViewHolder) {
            ((EventAdapter.AuthorizeThemViewHolder) holder).view.setEvent(CatchApplication.getEventsHelper().getEvents(deviceFilter).get(position));
        } else if (holder instanceof EventAdapter.AuthorizeMeViewHolder) {
            ((EventAdapter.AuthorizeMeViewHolder) holder).view.setEvent(CatchApplication.getEventsHelper().getEvents(deviceFilter).get(position));
        } else if (holder instanceof EventAdapter.TransferViewHolder) {
            ((EventAdapter.TransferViewHolder) holder).view.setEvent(CatchApplication.getEventsHelper().getEvents(deviceFilter).get(position));
        } else if (holder instanceof EventAdapter.BrowseViewHolder) {
            ((EventAdapter.BrowseViewHolder) holder).view.setEvent(CatchApplication.getEventsHelper().getEvents(deviceFilter).get(position));
        } else if (holder instanceof EventAdapter.BackupCreateViewHolder) {
            ((EventAdapter.BackupCreateViewHolder) holder).view.setEvent(CatchApplication.getEventsHelper().getEvents(deviceFilter).get(position));
        } else if (holder instanceof EventAdapter.BackupExecuteViewHolder) {
            ((EventAdapter.BackupExecuteViewHolder) holder).view.setEvent(CatchApplication.getEventsHelper().getEvents(deviceFilter).get(position));
        } else {
            //TODO: implement for all
            Log.e("!!!!!!!!!!!", "implement viewholder bind !!!");
        }
    }

    /**
     * The count is the helper's current size, so the helper's list must already include each
     * change when the matching callback fires.
     */
    @Override
    public int getItemCount() {
        return CatchApplication.getEventsHelper().getEvents(deviceFilter).size();
    }

    /**
     * The integer returned here is the viewType that onCreateViewHolder receives.
     */
    @Override
    public int getItemViewType(int position) {
        //Each view type corresponds to event type
        return CatchApplication.getEventsHelper().getEvents(deviceFilter).get(position).getType().getValue();
    }

    //region Event lifecycle (adding/removing/updating events. Used for animations)
    @Override
    public void onEventAdded(Event added, int position) {
        // This runs on every addition while the list is non-empty, not only when it first becomes
        // non-empty, so the callback may run many times in a row.
        if (CatchApplication.getEventsHelper().getEvents(deviceFilter).size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            eventsEmptyOrNotEmptyRunnable.run();
        }
        //Automatically show on top new item if we are already on top
        boolean isTop = !recyclerView.canScrollVertically(-1);
        // isTop was read before this insert, so it reflects the scroll position the user had
        // before the new row shifted the content.
        notifyItemInserted(position);
        if (isTop) {
            // Scrolls to the last index of the filtered list; with 5 events that is position 4.
            recyclerView.scrollToPosition(CatchApplication.getEventsHelper().getEvents(deviceFilter).size() - 1);
        } else {
            //Show balloon to tell user that new notifications appear on top
            if (balloon == null) {
                // The balloon is built once and then reused. The scroll listener is added in the
                // same branch, so only one listener is ever attached.
                balloon = new Balloon.Builder(context)
                        .setArrowSize(10)
                        .setPaddingTop(4)
                        .setPaddingBottom(4)
                        .setPaddingLeft(6)
                        .setPaddingRight(6)
                        .setArrowOrientation(ArrowOrientation.TOP)
                        .setBackgroundColorResource(R.color.colorSecondary)
                        .setTextResource(R.string.event_balloon_new_events)
                        .setBalloonAnimation(BalloonAnimation.NONE)
                        .build();
                //Dismiss the balloon once the list is scrolled back to the top
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // On any scroll state change that leaves the list at its top, an open
                        // balloon is closed, so the hint disappears once the user has scrolled up.
                        if (!recyclerView.canScrollVertically(-1) && balloon != null && balloon.isShowing()) {
                            balloon.dismiss();
                        }
                    }
                });
            }
            //Do not re-show already showing balloon
            if (!balloon.isShowing()) {
                // Shows the hint just below anchorView.
                balloon.showAlignBottom(anchorView);
            }
        }
    }

    @Override
    public void onEventGone(Event gone, int position) {
        // The list is hidden and the callback runs only when this removal leaves the filtered list
        // empty.
        if (CatchApplication.getEventsHelper().getEvents(deviceFilter).size() == 0) {
            recyclerView.setVisibility(View.GONE);
            eventsEmptyOrNotEmptyRunnable.run();
        }
        //Remove only item from the list
        notifyItemRemoved(position);
    }

    @Override
    public void onEventUpdated(Event event, int position) {
        // A non-null payload lets RecyclerView's default animator update the existing holder in
        // place instead of cross-fading two copies of the row.
        notifyItemChanged(position, Boolean.TRUE);
    }
    //endregion

    //region Holders
    //Hold view for detailed event
    private class AuthorizeThemViewHolder extends RecyclerView.ViewHolder {
        /**
         * The inflated layout's root itself is this view, which is why the constructor can cast it
         * directly.
         */
        public EventAuthorizeThemView view;

        /**
         * The cast requires the inflated layout's root to be an EventAuthorizeThemView.
         */
        public AuthorizeThemViewHolder(View v) {
            super(v);
            this.view = ((EventAuthorizeThemView) v);
            //To be able to notify over view on exp/col clicked
            this.view.setExpandCollapseRunnable(new Runnable() {
                @Override
                public void run() {
                    // The view runs this after expanding or collapsing, so RecyclerView rebinds
                    // and re-measures the row at its current adapter position.
                    notifyItemChanged(getAdapterPosition(), Boolean.TRUE);
                }
            });
        }
    }

    //Hold view for detailed event
    private class AuthorizeMeViewHolder extends RecyclerView.ViewHolder {
        public EventAuthorizeMeView view;

        /**
         * No expand/collapse callback is set here, so size changes of this view do not trigger a
         * change notification.
         */
        public AuthorizeMeViewHolder(View v) {
            super(v);
            this.view = ((EventAuthorizeMeView) v);
        }
    }

    //Hold view for detailed event
    private class TransferViewHolder extends RecyclerView.ViewHolder {
        public EventTransferView view;

        /**
         * The cast requires the transfer layout's root to be an EventTransferView.
         */
        public TransferViewHolder(View v) {
            super(v);
            this.view = ((EventTransferView) v);
            //To be able to notify over view on exp/col clicked
            this.view.setExpandCollapseRunnable(new Runnable() {
                @Override
                public void run() {
                    // This is the same rebind-on-toggle hook as in AuthorizeThemViewHolder, here
                    // for transfer rows.
                    notifyItemChanged(getAdapterPosition(), Boolean.TRUE);
                }
            });
        }
    }

    //Hold view for detailed event
    private class BrowseViewHolder extends RecyclerView.ViewHolder {
        public EventBrowseView view;

        /**
         * The cast requires the browse layout's root to be an EventBrowseView.
         */
        public BrowseViewHolder(View v) {
            super(v);
            this.view = ((EventBrowseView) v);
            //To be able to notify over view on exp/col clicked
            this.view.setExpandCollapseRunnable(new Runnable() {
                @Override
                public void run() {
                    // A browse row that expands or collapses is rebound at its current position.
                    notifyItemChanged(getAdapterPosition(), Boolean.TRUE);
                }
            });
        }
    }

    //Hold view for detailed event
    private class BackupCreateViewHolder extends RecyclerView.ViewHolder {
        public EventBackupCreateView view;

        /**
         * The cast requires the backup-create layout's root to be an EventBackupCreateView.
         */
        public BackupCreateViewHolder(View v) {
            super(v);
            this.view = ((EventBackupCreateView) v);
            //To be able to notify over view on exp/col clicked
            this.view.setExpandCollapseRunnable(new Runnable() {
                @Override
                public void run() {
                    // A backup-create row that expands or collapses is rebound at its current
                    // position.
                    notifyItemChanged(getAdapterPosition(), Boolean.TRUE);
                }
            });
        }
    }

    //Hold view for detailed event
    private class BackupExecuteViewHolder extends RecyclerView.ViewHolder {
        public EventBackupExecuteView view;

        public BackupExecuteViewHolder(View v) {
            super(v);
            // As with AuthorizeMeViewHolder, no expand/collapse callback is set, so this row is
            // rebound only by events from the helper.
            this.view = ((EventBackupExecuteView) v);
        }
    }
    //endregion
}
