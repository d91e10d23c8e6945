/*
 * Renders a browsing event, in either the BROWSING_ME or BROWSING_THEM direction, as an expandable
 * list card with a summary line, a progress area and a cancel panel. onFinishInflate finds the
 * children and wires cancel. onEventSet passes the event to the base class and keeps a typed
 * reference, and setupContent later fills the views from that reference. getEvent exposes the
 * stored event to the base list class, and canExpand allows expanding only when the event has
 * action items. The summary text depends on state, error code and browse direction.
 */
package com.zalrodor.catchapp.view.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.EventBrowse;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.events.base.EventExpandable;
import com.zalrodor.catchapp.view.events.base.EventItemsListView;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.connectionlib.enums.DTError;
import com.google.android.material.button.MaterialButton;

public class EventBrowseView extends EventItemsListView {

  //----------------------
  //
  //  Fields
  //
  //----------------------

  private EventBrowse            event;
  private TextView               taskSummary;
  private ProgressBar            progress;
  private EventProgressInfoView  progressInfoView;
  private ViewGroup              buttonPanel;
  private MaterialButton         btnCancel;


  //----------------------
  //
  //  Lifecycle
  //
  //----------------------

  public EventBrowseView(Context context) {
    super(context);
  }

  public EventBrowseView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EventBrowseView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  //----------------------
  //
  //  EventBrowseView
  //
  //----------------------

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    taskSummary        = findViewById(R.id.taskSummary);
    progress           = findViewById(R.id.progress);
    progressInfoView   = findViewById(R.id.eventProgressInfo);
    buttonPanel        = findViewById(R.id.buttonPanel);

    btnCancel = findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The event model performs the cancel; clicks before an event is set are ignored.
        if (event != null) {
          event.cancel();
        }
      }
    });
  }

  @Override
  public EventExpandable getEvent() {
    return event;
  }

  @Override
  public boolean canExpand() {
    // Expansion needs at least one action item, so an empty list keeps the card collapsed; an
    // event must already be set, since the list is read from it.
    return event.getActionItems().size() > 0;
  }

  @Override
  public void animateExpand() {
    super.animateExpand();
  }


  @Override
  public void onEventSet(Event ev) {
    // The base class receives the event before the type check, so it has already seen the event
    // even when the check below throws.
    super.onEventSet(ev);
    if (ev instanceof EventBrowse) {
      event = (EventBrowse) ev;
    } else {
      throw new ClassCastException("Invalid event type! Expecting EventThrow");
    }
  }

  @Override
  public void setupContent() {
    // Progress is set up before the summary and the button panel; all three read the typed event.
    super.setupContent();
    setupProgressInfo();
    setupTaskSummary();
    setupButtons();
  }

  private void setupProgressInfo() {
    if (event.getState() == EventState.ONGOING) {
      // With no progress data yet, the plain bar acts as a placeholder; once data arrives, the
      // detailed view replaces it.
      if (event.getProgressInfo() == null) {
        progress.setVisibility(View.VISIBLE);
        progressInfoView.setVisibility(View.GONE);
      } else {
        progress.setVisibility(View.GONE);
        progressInfoView.setProgressInfo(event.getType(), event.getProgressInfo());
        progressInfoView.setVisibility(View.VISIBLE);
      }
    } else {
      progress.setVisibility(View.GONE);
      progressInfoView.setVisibility(View.GONE);
    }
  }

  private void setupTaskSummary() {
    // The summary is always shown on this card. Each text choice also depends on the event type,
    // so a type other than the two browsing types leaves the previous text unchanged.
    taskSummary.setVisibility(View.VISIBLE);
    if (event.getState() == EventState.FINISHED) {
      if (event.getError() == DTError.DTERR_SUCCESS) {
        if (getEvent().getType() == EventType.BROWSING_ME) {
          taskSummary.setText(getContext().getString(R.string.event_browsing_me_finished_success));
        } else if (getEvent().getType() == EventType.BROWSING_THEM) {
          taskSummary.setText(getContext().getString(R.string.event_browsing_them_finished_success));
        }
      } else {
        String errMsg;
        // Three error codes get short fixed messages and any other falls back to the CoreUtils
        // text. For example, DTERR_CONNECT_FAILED becomes the no-response string, which is then
        // inserted into the direction-specific error template.
        if (event.getError() == DTError.DTERR_AUTH_WIN_GUI_IS_OFF) {
          errMsg = getContext().getString(R.string.err_win_disabled_short);
        } else if (event.getError() == DTError.DTERR_AUTH_MAC_GUI_IS_OFF) {
          errMsg = getContext().getString(R.string.err_mac_disabled_short);
        } else if (event.getError() == DTError.DTERR_CONNECT_FAILED) {
          errMsg = getContext().getString(R.string.err_no_response);
        } else {
          errMsg = CoreUtils.getStringFromDTError(getContext(), event.getError());
        }
        if (getEvent().getType() == EventType.BROWSING_ME) {
          taskSummary.setText(getContext().getString(R.string.event_browsing_me_finished_error_param, errMsg));
        } else if (getEvent().getType() == EventType.BROWSING_THEM) {
          taskSummary.setText(getContext().getString(R.string.event_browsing_them_finished_error_param, errMsg));
        }
      }
    } else {
      // Every state other than FINISHED, ongoing included, shows the browsing-now text for the
      // event's direction.
      if (getEvent().getType() == EventType.BROWSING_ME) {
        taskSummary.setText(getContext().getString(R.string.event_browsing_me_now));
      } else if (getEvent().getType() == EventType.BROWSING_THEM) {
        taskSummary.setText(getContext().getString(R.string.event_browsing_them_now));
      }
    }
  }

  private void setupButtons() {
    // The cancel panel stays visible in every state except FINISHED.
    if (event.getState() == EventState.FINISHED) {
      buttonPanel.setVisibility(View.GONE);
    } else {
      buttonPanel.setVisibility(View.VISIBLE);
    }
  }
}
