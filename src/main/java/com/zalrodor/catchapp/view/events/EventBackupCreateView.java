/*
 * Shows a backup-creation event. While it is ONGOING the row has a progress bar, a longer info
 * line naming the connection, and a cancel button. Once FINISHED it shows a success or failure
 * line, and after a successful run a button opens BackupTaskInfoActivity for the task. onEventSet
 * binds the EventBackupCreate, and setupContent reads its state and error to choose which views to
 * show. Only an ongoing event can be expanded.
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
import com.zalrodor.catchapp.models.events.EventBackupCreate;
import com.zalrodor.catchapp.models.events.base.Event;
import com.zalrodor.catchapp.view.events.base.EventExpandableView;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.BackupTaskBaseInfo;
import com.google.android.material.button.MaterialButton;

public class EventBackupCreateView extends EventExpandableView {

  /*
      Fields
  */

  private EventBackupCreate event;

  private TextView infoShort;
  private ProgressBar progressbar;
  private TextView infoLong;
  private MaterialButton btnCancel;
  private MaterialButton btnDetails;

  /**
   * Reads the bound event, so onEventSet must have run first.
   */
  @Override
  public boolean canExpand() {
    return event.getState() == EventState.ONGOING;
  }

  /*
      Constructors
  */

  public EventBackupCreateView(Context context) {
    super(context);
  }

  public EventBackupCreateView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EventBackupCreateView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /*
      Overrides
  */

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    infoShort = findViewById(R.id.infoShort);
    progressbar = findViewById(R.id.progress);
    infoLong = findViewById(R.id.infoLong);

    btnCancel = findViewById(R.id.btnCancel);

    btnCancel.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if(event != null) {
          event.cancel();
        }
      }
    });

    btnDetails = findViewById(R.id.btnDetails);
    btnDetails.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The activity receives the destination device id, source device id and task id under
        // those extra keys. With no base info the tap does nothing.
        BackupTaskBaseInfo baseInfo = event.getBackupTaskBaseInfo();
        if (baseInfo != null) {
          Intent intent = new Intent(getContext(), BackupTaskInfoActivity.class);
          intent.putExtra("destinationDeviceId", baseInfo.getDestinationDeviceId());
          intent.putExtra("sourceDeviceId", baseInfo.getSourceDeviceId());
          intent.putExtra("taskId", baseInfo.getTaskId());
          getContext().startActivity(intent);
        }
      }
    });

  }

  @Override
  public void onEventSet(Event event) {
    super.onEventSet(event);
    if(event instanceof EventBackupCreate == false) {
      throw new ClassCastException("Invalid event type! Expecting EventBackupCreate");
    }

    this.event = (EventBackupCreate) event;

  }

  @Override
  public void setupContent() {
    super.setupContent();

    setupInfo();
    setupButton();
  }

  /*
      Methods
  */

  private void setupInfo() {
    // States other than ONGOING and FINISHED leave texts and visibility unchanged.
    if (event.getState() == EventState.ONGOING) {
      infoShort.setText(getContext().getString(R.string.event_backup_creating));
      progressbar.setVisibility(View.VISIBLE);
      infoLong.setVisibility(View.VISIBLE);
      infoLong.setText(getContext().getString(R.string.event_backup_creating_info, event.getConnInfo().getName()));
    } else if (event.getState() == EventState.FINISHED)  {
      progressbar.setVisibility(View.GONE);
      // Success needs both DTERR_SUCCESS and the backup task info. If either is missing, the
      // failed text is shown with the error's description. Example: a finished run with
      // DTERR_SUCCESS but null base info still shows the failed text.
      if(event.getError() == DTError.DTERR_SUCCESS && event.getBackupTaskBaseInfo() != null) {
        infoShort.setText(getContext().getString(R.string.event_backup_created_success, event.getTaskName()));
      } else {
        infoShort.setText(getContext().getString(R.string.event_backup_created_failed, CoreUtils.getStringFromDTError(getContext(), event.getError())));
      }
      infoLong.setVisibility(View.GONE);
    }

  }

  private void setupButton() {
    // Cancel is shown only while ONGOING. Any other state with DTERR_SUCCESS shows Details
    // instead.
    if (event.getState() == EventState.ONGOING) {
      btnCancel.setVisibility(View.VISIBLE);
      btnDetails.setVisibility(View.GONE);
    } else {
      btnCancel.setVisibility(View.GONE);
      if (event.getError() == DTError.DTERR_SUCCESS) {
        btnDetails.setVisibility(View.VISIBLE);
      } else {
        btnDetails.setVisibility(View.GONE);
      }
    }
  }

}
