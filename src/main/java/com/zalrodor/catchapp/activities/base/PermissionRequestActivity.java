/*
 * Queues callbacks for runtime permission checks and asks for folder access through the Storage
 * Access Framework. The two check methods add runnables to pending granted and denied lists, then
 * let PermissionUtils decide. An existing grant runs the granted tasks at once, a disabled
 * permission runs the denied tasks, and otherwise the system dialog is shown and answered in
 * onRequestPermissionsResult. Every grant or denial clears both lists, so each queued task runs at
 * most once. requestSafAccess remembers its handler and uri, opens the folder picker, and on
 * return takes persistable access and calls the handler.
 */
package com.zalrodor.catchapp.activities.base;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.interfaces.IOnRequestSafAccessResult;
import com.zalrodor.catchapp.tools.PermissionHelper;
import com.zalrodor.common.filehelper.tools.PermissionUtils;

import java.util.ArrayList;

/**
 * Base class for activities which request runtime permissions and SAF access
 */
public abstract class PermissionRequestActivity extends BaseActivity {
  /**
   * Private, so only this class's onActivityResult acts on the folder picker's result.
   */
  private static final int SAF_ACCESS_REQUEST_CODE = 1651;
  public static final int PERMISSION_REQUEST_CODE = 15355;

  /**
   * Kept from the latest requestSafAccess call; a second call before the picker returns overwrites
   * both.
   */
  private IOnRequestSafAccessResult safRequestResultHandler;
  private Uri safRequestUri;

  /**
   * Tasks pile up across check calls until an outcome arrives, then run together and are cleared.
   */
  private ArrayList<Runnable> internal_onPermissionGrantedTasks = new ArrayList<Runnable>();
  private ArrayList<Runnable> internal_onPermissionNotGrantedTasks = new ArrayList<Runnable>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // This layout shows until a subclass calls setContentView with its own.
    setContentView(R.layout.activity_need_permissions);
  }

  public void requestSafAccess(IOnRequestSafAccessResult handler, Uri uri) {
    this.safRequestResultHandler = handler;
    this.safRequestUri = uri;

    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    // setFlags replaces any flags on the intent rather than adding to them.
    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    // EXTRA_INITIAL_URI exists only from Android 8.0. fromTreeUri turns a tree uri into its
    // document uri; if that fails, the raw uri is passed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      DocumentFile tmpDoc = DocumentFile.fromTreeUri(this, uri);
      if (tmpDoc != null) {
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, tmpDoc.getUri());
      } else {
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
      }
    }
    try {
      // If no app can handle the picker, a toast is shown and the handler gets neither callback.
      startActivityForResult(intent, SAF_ACCESS_REQUEST_CODE);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(this, getString(R.string.err_fail_long), Toast.LENGTH_SHORT).show();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intentData) {
    // super runs first so BaseActivity can handle its file action codes before the picker code is
    // checked.
    super.onActivityResult(requestCode, resultCode, intentData);
    if (requestCode == SAF_ACCESS_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        if (intentData != null) {
          Uri uriData = intentData.getData();
          if (uriData != null) {
            // Taking a persistable grant keeps access to the chosen folder after the app restarts,
            // not just for this session.
            int takeFlags    = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            this.getContentResolver().takePersistableUriPermission(uriData, takeFlags);

            if (this.safRequestResultHandler != null) {
              // The handler gets both the requested uri and the one picked, which differ when the
              // user chooses another folder.
              this.safRequestResultHandler.onRequestSafAccessGranted(safRequestUri, uriData);
            }
            return;
          } else {
            Log.w("!!!!!!!!!!", "Intent data Uri is null!");
          }
        } else {
          Log.w("!!!!!!!!!!", "Intent data is null!");
        }
      } else {
        Log.w("!!!!!!!!!!", "SAF_ACCESS_REQUEST_CODE Permission not granted! :(");
      }

      // Cancellation, missing data and a missing uri all end here and report a failure for the
      // requested uri.
      if (this.safRequestResultHandler != null) {
        this.safRequestResultHandler.onRequestSafAccessFail(safRequestUri);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == PERMISSION_REQUEST_CODE) {
      // An interrupted request gives empty arrays. The queued tasks stay pending for a later
      // result and are not run.
      if (grantResults.length == 0) {
        return;
      }

      // Only the first entry decides. For a request for {A, B} where A is granted and B is denied,
      // the granted tasks run and A is reported as a success.
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        runGrantedTasks();

        PermissionHelper.getInstance().notifySuccess(permissions[0]);
      } else {
        // Denied tasks run before both lists are cleared, and PermissionHelper hears of the
        // failure between those steps.
        for (Runnable runnable : internal_onPermissionNotGrantedTasks) {
          if (runnable != null) {
            runnable.run();
          }
        }

        PermissionHelper.getInstance().notifyFail(permissions[0]);
        clearRunnables();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * True when PermissionUtils finds no need to ask, which the check callbacks treat as already
   * granted.
   */
  public boolean checkPermission(String permission) {
    return !PermissionUtils.shouldAskPermission(this, permission);
  }

  /**
   * Checks and requests the same single permission.
   */
  public void checkRequestPermissionLegacy(final String permission, Runnable onPermissionGranted_legacy, Runnable onPermissionNotGranted_legacy) {
    if (onPermissionGranted_legacy != null) {
      internal_onPermissionGrantedTasks.add(onPermissionGranted_legacy);
    }
    if (onPermissionNotGranted_legacy != null) {
      internal_onPermissionNotGrantedTasks.add(onPermissionNotGranted_legacy);
    }

    PermissionUtils.checkPermission(this,
        permission,
        new PermissionUtils.PermissionAskListener() {
          @Override  //If permission ask needs to be shown to the user.
          public void onPermissionAsk() {
            Log.v("PermissionRequestActiv", "onPermissionAsk");
            ActivityCompat.requestPermissions(PermissionRequestActivity.this, new String[]{permission}, PERMISSION_REQUEST_CODE);
          }

          @Override  //If permission has already been denied previously.
          public void onPermissionPreviouslyDenied() {
            Log.v("PermissionRequestActiv", "onPermissionPreviouslyDenied");
            ActivityCompat.requestPermissions(PermissionRequestActivity.this, new String[]{permission}, PERMISSION_REQUEST_CODE);
          }

          @Override  //If permission has already been granted.
          public void onPermissionGranted() {
            Log.v("PermissionRequestActiv", "onPermissionGranted");
            runGrantedTasks();
          }

          @Override
          public void onPermissionDisabled() {
            // A disabled permission runs the denied tasks without a dialog, and here
            // PermissionHelper is not notified.
            Log.v("PermissionRequestActiv", "onPermissionDisabled");
            for (Runnable runnable : internal_onPermissionNotGrantedTasks) {
              if (runnable != null) {
                runnable.run();
              }
            }
            clearRunnables();
          }
        }
    );
  }

  /**
   * The permission checked and the array requested can differ. The dialog result is still read
   * from the first entry of permissionsToRequest.
   */
  public void checkRequestPermissionApi33(final String perm_api16_32_33tiramisu, final String[] permissionsToRequest, Runnable onPermissionGranted, Runnable onPermissionNotGranted) {
    if (onPermissionGranted != null) {
      internal_onPermissionGrantedTasks.add(onPermissionGranted);
    }
    if (onPermissionNotGranted != null) {
      internal_onPermissionNotGrantedTasks.add(onPermissionNotGranted);
    }

    PermissionUtils.checkPermission(this,
        perm_api16_32_33tiramisu,
        new PermissionUtils.PermissionAskListener() {
          @Override  //If permission ask needs to be shown to the user.
          public void onPermissionAsk() {
            Log.v("PermissionRequestActiv", "onPermissionAsk");
            ActivityCompat.requestPermissions(PermissionRequestActivity.this, permissionsToRequest, PERMISSION_REQUEST_CODE);
          }

          @Override  //If permission has already been denied previously.
          public void onPermissionPreviouslyDenied() {
            Log.v("PermissionRequestActiv", "onPermissionPreviouslyDenied");
            ActivityCompat.requestPermissions(PermissionRequestActivity.this, permissionsToRequest, PERMISSION_REQUEST_CODE);
          }

          @Override  //If permission has already been granted.
          public void onPermissionGranted() {
            Log.v("PermissionRequestActiv", "onPermissionGranted");

            runGrantedTasks();
          }

          @Override
          public void onPermissionDisabled() {
            Log.v("PermissionRequestActiv", "onPermissionDisabled");
            for (Runnable runnable : internal_onPermissionNotGrantedTasks) {
              if (runnable != null) {
                runnable.run();
              }
            }
            clearRunnables();
          }
        }
    );
  }

  /**
   * Both lists are cleared before the granted tasks run, so a task may start another permission
   * check without changing the list being walked or losing the tasks that check queues.
   */
  private void runGrantedTasks() {
    ArrayList<Runnable> grantedTasks = new ArrayList<Runnable>(internal_onPermissionGrantedTasks);
    clearRunnables();
    for (Runnable runnable : grantedTasks) {
      if (runnable != null) {
        runnable.run();
      }
    }
  }

  /**
   * Clears both lists together, so tasks from one request never carry over into the outcome of the
   * next.
   */
  private void clearRunnables() {
    internal_onPermissionGrantedTasks.clear();
    internal_onPermissionNotGrantedTasks.clear();
  }
}
