/*
 * Renders one file action as a row: an icon chosen from the action type and its result, a path
 * line, and an error or warning line. The child views are looked up in onFinishInflate, so
 * setEventActionItem must only be called after inflation. It stores the item and fills the row
 * from it. When the file behind the item's URI exists, tapping the row opens it in the default
 * app.
 */
package com.zalrodor.catchapp.view.events;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.enums.events.EventActionType;
import com.zalrodor.catchapp.models.events.EventActionItem;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.catchcore.tools.CoreUtils;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.enums.DTWarning;

public class EventActionView extends LinearLayout {

  /*
      Fields
  */

  private EventActionItem item;

  private ImageView role;
  private TextView savePath;
  private TextView error;

  /*
      Contructors
  */

  public EventActionView(Context context) {
    super(context);
  }

  public EventActionView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EventActionView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /*
      Overrides
  */

  @Override
  public void onFinishInflate() {
    super.onFinishInflate();

    role = findViewById(R.id.role);
    savePath = findViewById(R.id.savePath);
    error = findViewById(R.id.txtError);
  }

  /*
      Method
  */

  public void setEventActionItem(EventActionItem item) {
    this.item = item;
    setupView();
  }

  /**
   * A null item leaves the row as it was and shows a long failure toast instead.
   */
  private void setupView() {
    if (this.item == null) {
      Toast.makeText(getContext(), R.string.err_fail_long, Toast.LENGTH_LONG).show();
      return;
    }

    // Clickability is decided by whether the file exists at the time of this call, not at tap
    // time.
    if (FilesObserver.isExists(getContext(), this.item.getUri())) {
      this.setClickable(true);
      this.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            UtilsCommon.openWithDefaultApp(getContext(), item.getUri());
        }
      });
    }
    else {
      this.setClickable(false);
    }

    // direction is the icon resource. directionText is a format string that takes the readable
    // path, and 0 means the path is shown alone. CATCH and THROW keep 0.
    int direction = R.drawable.ic_download;
    int directionText = 0;

    // Transfer types pick a plain or a fail icon depending on whether the error is DTERR_SUCCESS.
    // DELETE, CREATE_FOLDER and RENAME show a fixed icon whatever the error. Example: GRAB with
    // DTERR_SUCCESS gives ic_download, and the path is formatted into event_item_grabbed.
    switch (this.item.getType()) {
      case CATCH:
        if (this.item.getError() == DTError.DTERR_SUCCESS) {
          direction = R.drawable.ic_download;
        } else {
          direction = R.drawable.ic_download_fail;
        }
        break;
      case THROW:
        if (this.item.getError() == DTError.DTERR_SUCCESS) {
          direction = R.drawable.ic_upload;
        } else {
          direction = R.drawable.ic_upload_fail;
        }
        break;
      case GRAB:
        if (this.item.getError() == DTError.DTERR_SUCCESS) {
          direction = R.drawable.ic_download;
        } else {
          direction = R.drawable.ic_download_fail;
        }
        directionText = R.string.event_item_grabbed;
        break;
      case GIVE:
        if (this.item.getError() == DTError.DTERR_SUCCESS) {
          direction = R.drawable.ic_upload;
        } else {
          direction = R.drawable.ic_upload_fail;
        }
        directionText = R.string.event_item_thrown;
        break;
      case DELETE:
        direction = R.drawable.ic_delete;
        directionText = R.string.event_item_deleted;
        break;
      case CREATE_FOLDER:
        direction = R.drawable.ic_folder_created;
        directionText = R.string.event_item_new_folder;
        break;
      case RENAME:
        direction = R.drawable.ic_edit_catch2;
        directionText = R.string.event_item_renamed;
        break;
      case STREAM_OUT:
        if (this.item.getError() == DTError.DTERR_SUCCESS) {
          direction = R.drawable.ic_upload;
        } else if (this.item.getError() == DTError.DTERR_CANCELED_BY_REMOTE) {
          direction = R.drawable.ic_upload;
        } else {
          direction = R.drawable.ic_upload_fail;
        }
        directionText = R.string.event_item_streamed;
        break;
      default:
        direction = R.drawable.ic_upload;
        directionText = 0;
        break;
    }

    role.setImageResource(direction);

    // URIs without a scheme and media URIs show the item's stored relative path. Other URIs are
    // turned into a readable path by Utils.
    String readablePath;
    if (this.item.getUri().getScheme() == null) {
      readablePath = this.item.getRelativePath();
    } else {
      if (FilesObserver.isMediaUri(this.item.getUri())) {
        readablePath = this.item.getRelativePath();
      } else {
        readablePath = Utils.FileSystem.GetReadablePathFromUri(getContext(), this.item.getUri(), false);
      }
    }

    if (directionText == 0) {
      savePath.setText(readablePath);
    } else {
      savePath.setText(getContext().getString(directionText, readablePath));
    }

    // The warning text is written first. When an error is shown below, the error text replaces it.
    // In the remote-cancel stream case the line is hidden instead.
    if (this.item.getWarning() != null) {
      error.setText(CoreUtils.getStringFromDTWarning(getContext(), this.item.getWarning()));
    }

    if (this.item.getError() != DTError.DTERR_SUCCESS) {

      if (this.item.getType() == EventActionType.STREAM_OUT && this.item.getError() == DTError.DTERR_CANCELED_BY_REMOTE) {
        error.setVisibility(View.GONE);
      } else {
        error.setVisibility(View.VISIBLE);
        error.setText(CoreUtils.getStringFromDTError(getContext(), this.item.getError()));
      }

    } else {
      // On success the line appears only for a warning other than DTWARN_SUCCESS, and a null
      // warning counts as none.
      if (this.item.getWarning() == null || this.item.getWarning() == DTWarning.DTWARN_SUCCESS) {
        error.setVisibility(View.GONE);
      } else {
        error.setVisibility(View.VISIBLE);
        error.setText(CoreUtils.getStringFromDTWarning(getContext(), this.item.getWarning()));
      }
      error.setSelected(true);
    }
  }
}
