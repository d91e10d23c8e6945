/*
 * Base card for one event; its layout must contain a date TextView, checked right after inflation.
 * setEvent stores the event, passes it to the subclass hook onEventSet, then calls setupContent.
 * Subclasses extend setupContent by calling super first, so the date is always written before
 * their own parts.
 */
package com.zalrodor.catchapp.view.events.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.models.events.base.Event;
import com.google.android.material.card.MaterialCardView;

public abstract class EventView extends MaterialCardView {

    private Event event;

    private TextView date;

    public EventView(Context context) {
        super(context);
    }

    public EventView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        date = findViewById(R.id.date);

        if (date == null)
            throw new InflateException("View should contain TextView with R.id.date!");
    }

    public Event getEvent() {
        return event;
    }

    /**
     * onEventSet runs before setupContent so subclasses have their typed copy of the event in
     * place before content that reads it is built.
     */
    public void setEvent(Event event) {
        this.event = event;
        onEventSet(event);
        setupContent();
    }

    public abstract void onEventSet(Event event);

    public void setupContent() {
        setupDate();
    }

    protected void setupDate() {
        // Only valid after setEvent; before that event is null.
        date.setText(event.getDateString());
    }
}
