/*
 * Renders one backup-run event as a card, switching a summary line, a progress area and two
 * buttons by the event's state. onFinishInflate finds the child views and wires the buttons,
 * onEventSet stores the event, and setupContent then reads that stored event to fill the views, so
 * the event must be set before setupContent runs. While the task is ongoing the card shows
 * progress and a cancel button. In any other state it hides progress and shows a details button
 * that opens the backup task screen for the same task.
 */
package com.zalrodor.catchapp.view.events;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.BackupTaskInfoActivity;
import com.zalrodor.catchapp.enums.events.EventState;
import com.zalrodor.catchapp.models.events.EventBackupExecute;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.view.events.base.EventDeviceInfoView;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.google.android.material.button.MaterialButton;

public class EventBackupExecuteView extends EventDeviceInfoView {

  //----------------------
  //
  //  Fields
  //
  //----------------------

  private EventBackupExecute event;
  private TextView taskSummary;
  private ProgressBar progress;
  private EventProgressInfoView progressInfoView;
  private MaterialButton btnCancel;
  private MaterialButton btnDetails;


  //----------------------
  //
  //  Lifecycle
  //
  //----------------------

  public EventBackupExecuteView(Context context) {
    super(context);
  }

  public EventBackupExecuteView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EventBackupExecuteView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  //----------------------
  //
  //  EventDeviceInfoView
  //
  //----------------------

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    taskSummary = findViewById(R.id.taskSummary);
    progress = findViewById(R.id.progress);
    progressInfoView = findViewById(R.id.eventProgressInfo);

    btnCancel = findViewById(R.id.btnCancel);
    // Cancelling is delegated to the event model, and a click before any event has been set is
    // ignored.
    btnCancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (event != null) {
          event.cancel();
        }
      }
    });

    btnDetails = findViewById(R.id.btnDetails);
    btnDetails.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The details screen is identified by destination device, source device and task id; when
        // the event carries no base info the click does nothing.
        BackupTaskBaseInfo backupTaskBaseInfo = event.getBackupTaskBaseInfo();
        if (backupTaskBaseInfo != null) {
          Intent in = new Intent(getContext(), BackupTaskInfoActivity.class);
          in.putExtra("destinationDeviceId", backupTaskBaseInfo.getDestinationDeviceId());
          in.putExtra("sourceDeviceId", backupTaskBaseInfo.getSourceDeviceId());
          in.putExtra("taskId", backupTaskBaseInfo.getTaskId());
          getContext().startActivity(in);
        }
      }
    });
  }

  @Override
  public void onEventSet(Event ev) {
    // Only backup-run events are accepted; any other subtype fails at once with ClassCastException
    // rather than leaving a mismatched event behind.
    if (ev instanceof EventBackupExecute) {
      event = (EventBackupExecute) ev;
    } else {
      throw new ClassCastException("Invalid event type! Expecting EventBackupExecute");
    }
  }

  @Override
  public void setupContent() {
    // Base content is filled first, then summary, progress and buttons, each of which reads the
    // event stored by onEventSet.
    super.setupContent();
    setupTaskSummary();
    setupProgressInfo();
    setupButtons();
  }

  private void setupProgressInfo() {
    // Three outcomes: ongoing with progress data shows the detailed view, ongoing without it shows
    // the plain bar as a placeholder, and any other state hides both.
    if (event.getState() == EventState.ONGOING) {
      if (event.getProgressInfo() != null) {
        progress.setVisibility(View.GONE);
        progressInfoView.setVisibility(View.VISIBLE);
        progressInfoView.setProgressInfo(event.getType(), event.getProgressInfo());
      } else {
        progress.setVisibility(View.VISIBLE);
        progressInfoView.setVisibility(View.GONE);
      }
    } else {
      progress.setVisibility(View.GONE);
      progressInfoView.setVisibility(View.GONE);
    }
  }

  private void setupTaskSummary() {
    // Only FINISHED switches to a success or error message. Every other state shows the backing-up
    // text with the task name, and because visibility is set only in this branch, the view keeps
    // whatever visibility it already had.
    if (event.getState() == EventState.FINISHED) {
      taskSummary.setVisibility(View.VISIBLE);
      if (event.getError() == DTError.DTERR_SUCCESS) {
        taskSummary.setText(getContext().getString(R.string.event_backup_task_finished_success, event.getTaskName()));
      } else {
        // The failure text combines the task name with a readable message that CoreUtils derives
        // from the error code.
        taskSummary.setText(getContext().getString(R.string.event_backup_task_finished_error, event.getTaskName(), CoreUtils.getStringFromDTError(getContext(), event.getError())));
      }
    } else {
      taskSummary.setText(getContext().getString(R.string.event_backing_up_param, event.getTaskName()));
    }
  }

  private void setupButtons() {
    // Cancel and details never show together: cancel appears only while ongoing, and details
    // appears in every other state.
    if (event.getState() == EventState.ONGOING) {
      btnCancel.setVisibility(View.VISIBLE);
      btnDetails.setVisibility(View.GONE);
    } else {
      btnCancel.setVisibility(View.GONE);
      btnDetails.setVisibility(View.VISIBLE);
    }
  }
}
