/*
 * Base activity that registers itself as the application's current activity while resumed, picks a
 * view to anchor snackbars, and completes file delete and rename actions that waited on a user
 * confirmation activity. onActivityResult looks the request code up in FileActionHelper, first as
 * one action and then as a batch, and passes each action to handleSingleActionResult. Deletes are
 * reported through the callback handler. Renames either report to a remote device and the events
 * helper, when the action's bundle carries devId, catPath and oldUri, or show a local failure
 * alert.
 */
package com.zalrodor.catchapp.activities.base;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.tools.Utils;
import com.zalrodor.common.filehelper.enums.FileActionResult;
import com.zalrodor.common.filehelper.enums.FileActionType;
import com.zalrodor.common.filehelper.models.DeleteFileInfo;
import com.zalrodor.common.filehelper.models.FileActionInfo;
import com.zalrodor.common.filehelper.models.FileActionResultInfo;
import com.zalrodor.common.filehelper.models.items.base.BaseItem;
import com.zalrodor.common.filehelper.tools.FileActionHelper;
import com.zalrodor.common.filehelper.tools.FilesObserver;
import com.zalrodor.common.tools.UtilsCommon;
import com.zalrodor.connectionlib.enums.DTError;
import com.zalrodor.connectionlib.models.FSItem;

import java.util.List;
import java.util.Objects;

public abstract class BaseActivity extends AppCompatActivity {
  /**
   * Anchor for snackbars. It is filled on the first onStart with the root of the inflated layout,
   * or the window's root view, and then kept for later starts.
   */
  private View contextViewForSnackbar;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();

    if (contextViewForSnackbar == null) {
      setDefaultContextViewForSnackbar();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    //save this activity as current
    CatchApplication.setCurrentActivity(this);
  }

  @Override
  protected void onDestroy() {
    // The comparison matters when a newer activity has already resumed and registered itself
    // before this one is destroyed; clearing without it would wipe the newer registration.
    super.onDestroy();

    //check if we are leaving current activity
    if (Objects.equals(CatchApplication.getCurrentActivity(), this)) {
      //reset activity
      CatchApplication.setCurrentActivity(null);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    //check for single action
    FileActionInfo fa = FileActionHelper.getInstance().extract(requestCode);
    // One request code stands either for a single action or for a batch, so the single lookup is
    // tried first.
    if (fa != null) {
      //handle only a single action
      handleSingleActionResult(resultCode, fa);
    } else {
      //check multi action requests
      List<FileActionInfo> actions = FileActionHelper.getInstance().extractMultiple(requestCode);
      // A null here means the code is not one of FileActionHelper's, and this method does nothing
      // more with it.
      if (actions != null) {
        // Every action in a batch shares the one resultCode, so a single approval or refusal
        // decides them all.
        for (FileActionInfo fareq : actions) {
          handleSingleActionResult(resultCode, fareq);
        }
      }
    }
  }

  /**
   * Turns the user's answer to a system confirmation into the real file operation and its
   * notifications. Only DELETE and RENAME actions with a non-null uri are handled; any other
   * action type is ignored.
   */
  private void handleSingleActionResult(int resultCode, FileActionInfo fa) {
    if (fa.type == FileActionType.DELETE) {
      if (fa.uri != null) {
        // If the item can still be read, its name goes into the notice and the delete is carried
        // out here once it is approved.
        BaseItem item = FilesObserver.getItem(this, fa.uri);
        if (item != null) {
          if (resultCode == Activity.RESULT_OK) {
            // The result from FilesObserver.delete is forwarded as is, so an approved delete can
            // still be reported as a failure.
            FileActionResult result = FilesObserver.delete(this, this, fa.uri);
            CatchApplication.getCallbackHandler().NotifyFileRemovedAfterUserResponse(new DeleteFileInfo(fa.uri, item.getName()), result);
          } else {
            CatchApplication.getCallbackHandler().NotifyFileRemovedAfterUserResponse(new DeleteFileInfo(fa.uri, item.getName()), FileActionResult.FAIL);
          }
        } else {
          // The item can no longer be read, so its name is reported as "unknown". On Android 11
          // and newer an approved request counts as SUCCESS; on older versions this case always
          // counts as FAIL.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (resultCode == Activity.RESULT_OK) {
              CatchApplication.getCallbackHandler().NotifyFileRemovedAfterUserResponse(new DeleteFileInfo(fa.uri, "unknown"), FileActionResult.SUCCESS);
            } else {
              CatchApplication.getCallbackHandler().NotifyFileRemovedAfterUserResponse(new DeleteFileInfo(fa.uri, "unknown"), FileActionResult.FAIL);
            }
          } else {
            CatchApplication.getCallbackHandler().NotifyFileRemovedAfterUserResponse(new DeleteFileInfo(fa.uri, "unknown"), FileActionResult.FAIL);
          }
        }
      }
    } else if (fa.type == FileActionType.RENAME) {
      if (fa.uri != null) {
        // A rename needs the bundle and a newName in it. Without either, a local failure alert is
        // shown and no remote device is told anything.
        if (fa.bundle == null) {
          Log.e("BaseActivity", "bundle is null while renaming!");
          showRenameFailedDialog();
          return;
        }

        String newName = fa.bundle.getString("newName");
        if (newName == null) {
          Log.e("BaseActivity", "newName is null while renaming!");
          showRenameFailedDialog();
          return;
        }
        // These three values are present only for renames that must be reported back to a device.
        // All three are needed, otherwise the local path is used.
        String devId = fa.bundle.getString("devId");
        String catPath = fa.bundle.getString("catPath");
        Uri oldUri = fa.bundle.getParcelable("oldUri");

        if (resultCode == Activity.RESULT_OK) {
          //renaming was approved by user -> rename now
          FileActionResultInfo result = FilesObserver.rename(this, this, fa.uri, newName, fa.bundle);
          if (devId != null && catPath != null && oldUri != null) {
            if (result.result == FileActionResult.SUCCESS) {
              //renaming was successful -> notify remote device
              Uri newUri = fa.bundle.getParcelable("newUri");

              // targetFolder stays null if newUri is missing or its item can't be read, and a
              // successful rename is then reported as DTERR_FAILED.
              FSItem targetFolder = null;
              if (newUri != null) {
                BaseItem targetItem = FilesObserver.getItem(CatchApplication.getAppContext(), newUri);
                if (targetItem != null) {
                  //get FSItem equivalent
                  targetFolder = Utils.Convertor.BaseItemToFSItem(targetItem, catPath);
                }
              } else {
                Log.e("BaseActivity", "newUri is null after renaming!");
              }

              if (targetFolder != null) {
                // Both the connection library and the events helper get the same outcome. Only on
                // success is the FSItem describing the new name sent; on failure it is null.
                CatchApplication.getConnectionLibHandler().NotifyFileRenamed(devId, oldUri.toString(), targetFolder, DTError.DTERR_SUCCESS.getValue());
                CatchApplication.getEventsHelper().onFileRenamed(devId, oldUri, newName, DTError.DTERR_SUCCESS);
              } else {
                CatchApplication.getConnectionLibHandler().NotifyFileRenamed(devId, oldUri.toString(), null, DTError.DTERR_FAILED.getValue());
                CatchApplication.getEventsHelper().onFileRenamed(devId, oldUri, newName, DTError.DTERR_FAILED);
              }
            } else {
              //renaming has failed -> notify remote device
              CatchApplication.getConnectionLibHandler().NotifyFileRenamed(devId, oldUri.toString(), null, DTError.DTERR_FAILED.getValue());
              CatchApplication.getEventsHelper().onFileRenamed(devId, oldUri, newName, DTError.DTERR_FAILED);
            }
          } else {
            // For a local rename only a FAIL result shows an alert; any other result is silent.
            if (result.result == FileActionResult.FAIL) {
              showRenameFailedDialog();
            }
          }
        } else {
          //renaming was not agreed by user -> return info to remote device
          if (devId != null && catPath != null && oldUri != null) {
            CatchApplication.getConnectionLibHandler().NotifyFileRenamed(devId, oldUri.toString(), null, DTError.DTERR_FAILED.getValue());
            CatchApplication.getEventsHelper().onFileRenamed(devId, oldUri, newName, DTError.DTERR_FAILED);

          } else {
            // A refused local rename shows the same failure alert as a failed one.
            showRenameFailedDialog();
          }
        }

      }
    }
  }

  private void showRenameFailedDialog() {
    UtilsCommon.Dialog.showOkAlert(this, getString(R.string.err_fail), getString(R.string.err_rename_failed), null);
  }

  /**
   * Returns null until the first onStart has run.
   */
  public View getContextViewForSnackbar() {
    return contextViewForSnackbar;
  }

  private void setDefaultContextViewForSnackbar() {
    // The first child of android.R.id.content is the root of the layout given to setContentView.
    // If no layout has been set yet, the decor view's root is used instead.
    ViewGroup contentDiv = (ViewGroup) findViewById(android.R.id.content);
    View contentChild = null;
    if (contentDiv != null) {
      contentChild = contentDiv.getChildAt(0);
    }
    contextViewForSnackbar = contentChild != null ? contentChild : getWindow().getDecorView().getRootView();
  }
}
