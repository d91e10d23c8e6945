/*
 * Renders a throw or catch transfer event as an expandable list card with a summary line, a
 * progress details view and a cancel panel. onFinishInflate wires cancel, onEventSet gives the
 * event to the base class and keeps a typed reference, and setupContent fills progress, summary
 * and buttons from it. Once the event is finished, the summary counts successful and failed action
 * items as files or shows the error. Before that, it shows a waiting message until progress data
 * arrives.
 */
package com.zalrodor.catchapp.view.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.models.events.EventActionItem;
import com.zalrodor.catchapp.models.events.EventTransfer;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.models.events.base.EventExpandable;
import com.zalrodor.catchapp.view.events.base.EventItemsListView;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.connectionlib.enums.DTError;
import com.google.android.material.button.MaterialButton;

public class EventTransferView extends EventItemsListView {

  //----------------------
  //
  //  Fields
  //
  //----------------------

  private EventTransfer       event;
  private ViewGroup           buttonPanel;
  private TextView            taskSummary;
  private EventProgressInfoView progressInfoView;
  private MaterialButton      btnCancel;


  //----------------------
  //
  //  Lifecycle
  //
  //----------------------

  public EventTransferView(Context context) {
    super(context);
  }

  public EventTransferView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EventTransferView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  //----------------------
  //
  //  EventTransferView
  //
  //----------------------

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    taskSummary        = findViewById(R.id.taskSummary);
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
    // Expansion needs at least one action item, so an empty list keeps the card collapsed.
    return event.getActionItems().size() > 0;
  }

  @Override
  public void animateExpand() {
    super.animateExpand();
  }

  @Override
  public void onEventSet(Event ev) {
    // The base class gets the event before the type check, so it has already seen the event even
    // when the check throws.
    super.onEventSet(ev);
    if (ev instanceof EventTransfer) {
      event = (EventTransfer) ev;
    } else {
      throw new ClassCastException("Invalid event type! Expecting EventThrow");
    }
  }

  @Override
  public void setupContent() {
    super.setupContent();
    setupProgressInfo();
    setupTaskSummary();
    setupButtons();
  }

  private void setupProgressInfo() {
    // Unlike the browse card, this card has no placeholder bar: details appear only when the event
    // is ongoing and has progress data, and otherwise nothing is shown.
    if (event.getState() == EventState.ONGOING && event.getProgressInfo() != null) {
      progressInfoView.setVisibility(View.VISIBLE);
      progressInfoView.setProgressInfo(event.getType(), event.getProgressInfo());
    } else {
      progressInfoView.setVisibility(View.GONE);
    }
  }

  private void setupTaskSummary() {
    if (event.getState() == EventState.FINISHED) {
      taskSummary.setVisibility(View.VISIBLE);

      // Each action item whose error is anything other than DTERR_SUCCESS counts as failed. For
      // example, five items with two errors give countSuccess 3 and countFailed 2.
      int countSuccess = 0;
      int countFailed = 0;
      for (EventActionItem item : event.getActionItems()) {
        if (item.getError() != DTError.DTERR_SUCCESS) {
          countFailed++;
        } else {
          countSuccess++;
        }
      }

      String outText;
      // On overall success, the success count becomes a pluralized file phrase, and the failed
      // count is added only when it is non-zero. Any type other than THROW uses the caught
      // strings. With 3 succeeded and 2 failed, the with-failed template receives the phrase for 3
      // and the number 2.
      if (event.getError() == DTError.DTERR_SUCCESS) {
        if (countFailed > 0) {
          outText = getContext().getString(event.getType() == EventType.THROW ? R.string.event_thrown_with_failed_param : R.string.event_caught_with_failed_param,
                  getContext().getResources().getQuantityString(R.plurals.plural_file, countSuccess, countSuccess),
                  countFailed);
        } else {
          outText = getContext().getString(event.getType() == EventType.THROW ? R.string.event_thrown_param : R.string.event_caught_param,
                  getContext().getResources().getQuantityString(R.plurals.plural_file, countSuccess, countSuccess));
        }
      } else {
        // On overall failure the item counts are ignored, and only the error message is shown,
        // using the same three short messages and CoreUtils fallback as the browse card.
        String errMsg;
        if (event.getError() == DTError.DTERR_AUTH_WIN_GUI_IS_OFF) {
          errMsg = getContext().getString(R.string.err_win_disabled_short);
        } else if (event.getError() == DTError.DTERR_AUTH_MAC_GUI_IS_OFF) {
          errMsg = getContext().getString(R.string.err_mac_disabled_short);
        } else if (event.getError() == DTError.DTERR_CONNECT_FAILED) {
          errMsg = getContext().getString(R.string.err_no_response);
        } else {
          errMsg = CoreUtils.getStringFromDTError(getContext(), event.getError());
        }
        outText = errMsg;
      }

      taskSummary.setText(outText);
    } else {
      // if no progress info yet then we are waiting for authorization
      if (event.getProgressInfo() == null) {
        taskSummary.setVisibility(View.VISIBLE);
        taskSummary.setText(getContext().getString(R.string.info_notif_waiting_for_authorization));
      } else {
        // Once progress data exists, the details view carries the information, so the summary is
        // hidden.
        taskSummary.setVisibility(View.GONE);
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
