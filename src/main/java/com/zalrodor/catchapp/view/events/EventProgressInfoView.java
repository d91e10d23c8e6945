/*
 * Shows details of a running transfer: a percentage bar, a line with the current file position and
 * name, and the transfer speed. Owning cards make the view visible and call setProgressInfo with
 * the event type and the latest progress snapshot. The children are looked up in onFinishInflate,
 * so setProgressInfo must not run before inflation has finished.
 */
package com.zalrodor.catchapp.view.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.models.TaskProgressInfo;

public class EventProgressInfoView extends FrameLayout {

  //----------------------
  //
  //  Fields
  //
  //----------------------

  private ProgressBar progress;
  private TextView    throwing;
  private TextView    speed;

  /**
   * Context given at construction, used for the speed format string.
   */
  private Context context;

  //----------------------
  //
  //  Lifecycle
  //
  //----------------------

  public EventProgressInfoView(Context context) {
    super(context);
    this.context = context;
  }

  public EventProgressInfoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public EventProgressInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
  }

  //----------------------
  //
  //  EventProgressInfoView
  //
  //----------------------

  public void setProgressInfo(EventType eventType, TaskProgressInfo progressInfo) {
    // The percentage is passed unscaled to the bar's progress value.
    progress.setProgress(progressInfo.getPercentage());

    // Visibility is reset on each call because a hiding branch below may have hidden the line on
    // an earlier call.
    throwing.setVisibility(View.VISIBLE);
    // The event type must be non-null, because switching on a null enum throws
    // NullPointerException. For THROW, BACKUP_EXECUTE and CATCH, file 3 of 10 produces "3/10" as
    // the template argument, and " • " plus the current file name is appended after the formatted
    // text. The types PREPARE through BROWSING_ME hide the line, and any other type leaves it
    // visible with its old text.
    switch (eventType) {
      case THROW:
        throwing.setText(getContext().getString(R.string.event_throwing_param, progressInfo.getCurrentFileNumber() + "/" + progressInfo.getTotalFiles()) + " • " + progressInfo.getCurrFileName());
        break;
      case BACKUP_EXECUTE:
        throwing.setText(getContext().getString(R.string.event_throwing_param, progressInfo.getCurrentFileNumber() + "/" + progressInfo.getTotalFiles()) + " • " + progressInfo.getCurrFileName());
        break;
      case CATCH:
        throwing.setText(getContext().getString(R.string.event_catching_param, progressInfo.getCurrentFileNumber() + "/" + progressInfo.getTotalFiles()) + " • " + progressInfo.getCurrFileName());
        break;
      case PREPARE:
      case AUTHORIZE_THEM:
      case AUTHORIZE_ME:
      case BACKUP_CREATE:
      case BROWSING_ME:
        // hide file info in the throwing view
        throwing.setVisibility(View.GONE);
        break;
      default:
        break;
    }

    // The speed in bytes per second is converted to a readable size and placed into the per-second
    // format string.
    speed.setText(String.format(context.getString(R.string.info_speed_per_second), UtilsCommon.Convertor.humanReadableByteCount(progressInfo.getSpeedBytesSec(), false)));

    invalidate();
  }

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();
    progress = findViewById(R.id.progress);
    throwing = findViewById(R.id.throwing);
    speed = findViewById(R.id.speed);
  }
}
