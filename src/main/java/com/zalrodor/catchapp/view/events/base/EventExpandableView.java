/*
 * Card that shows or hides a detail section with a button that rotates between 0 and 180 degrees;
 * the layout must provide btnExpand and expandableView, checked at inflation. The expanded flag
 * lives in the EventExpandable model rather than the view, so setupContent re-applies it whenever
 * the card is rebound. toggleExpand flips that flag, starts the matching animation, marks the card
 * as animating and then runs an optional callback. The animation end actions clear the animating
 * mark so later rebinds set the rotation directly again.
 */
package com.zalrodor.catchapp.view.events.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.events.base.EventExpandable;

public abstract class EventExpandableView extends EventDeviceInfoView {

    private ImageView btnExpand;
    private ViewGroup expandableView;
    /**
     * Same event the base class holds, kept here as EventExpandable; it stays null until setEvent
     * calls onEventSet, so toggling or setupContent before that would fail.
     */
    private EventExpandable event;
    /**
     * True from a toggle until the button rotation ends; setupContent reads it to avoid
     * overwriting the rotation mid-animation.
     */
    private boolean isAnimating;
    private Runnable runnable;

    public EventExpandableView(Context context) {
        super(context);
    }

    public EventExpandableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EventExpandableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        btnExpand = findViewById(R.id.btnExpand);

        if (btnExpand == null)
            throw new InflateException("View should contain Button with R.id.btnExpand!");

        btnExpand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExpand();
            }
        });

        expandableView = findViewById(R.id.expandableView);

        if (expandableView == null)
            throw new InflateException("View should contain ViewGroup with R.id.expandableView!");
    }

    /**
     * Subclasses decide whether the expand button is visible; the answer is re-read on every
     * setupContent.
     */
    public abstract boolean canExpand();

    /**
     * A single callback run after each toggle; setting it again replaces the previous one, and
     * null disables it.
     */
    public void setExpandCollapseRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    private void toggleExpand() {
        event.setExpanded(!event.isExpanded());

        if (!event.isExpanded()) {
            animateCollapse();
        } else {
            animateExpand();
        }

        // Set after the animation has started; the end actions only run later on the UI thread, so
        // the flag is still true when the callback below runs and possibly rebinds the card.
        isAnimating = true;

        if (runnable != null)
            runnable.run();
    }

    protected void animateCollapse() {
        // Collapsing hides the section at once with no fade; only the button rotates back to 0
        // over 150 ms.
        expandableView.setVisibility(GONE);
        btnExpand.animate()
                .rotation(0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(150)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        isAnimating = false;
                    }
                });
    }

    protected void animateExpand() {
        expandableView.setVisibility(VISIBLE);
        // The section starts transparent and fades in after a 100 ms delay over 200 ms, so it is
        // fully shown at 300 ms, while the button finishes rotating at 150 ms.
        expandableView.setAlpha(0);
        expandableView.animate()
                .alpha(1)
                .setDuration(200)
                .setStartDelay(100);

        btnExpand.animate()
                .rotation(180)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(150)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        isAnimating = false;
                    }
                });
    }

    @Override
    public void onEventSet(Event event) {
        // Checked before the cast so a wrong event type fails with a clear message instead of a
        // bare cast error.
        if (!(event instanceof EventExpandable))
            throw new ClassCastException("Invalid event type! Expecting EventExpandable");

        this.event = (EventExpandable) event;
    }

    @Override
    public void setupContent() {
        super.setupContent();

        // While rotating, the rotation is left alone; otherwise a rebind would snap the button to
        // its end angle.
        if (!isAnimating)
            btnExpand.setRotation(event.isExpanded() ? 180 : 0);

        // Visibility is applied on every bind, so a recycled card always matches the model's
        // expanded flag.
        expandableView.setVisibility(event.isExpanded() ? VISIBLE : GONE);

        if (canExpand())
            btnExpand.setVisibility(VISIBLE);
        else
            btnExpand.setVisibility(GONE);
    }
}
