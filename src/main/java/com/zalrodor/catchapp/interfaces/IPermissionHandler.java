/*
 * Callbacks for whether a requested permission was granted or not.
 */
package com.zalrodor.catchapp.interfaces;

public interface IPermissionHandler {
    void onPermissionGranted();
    void onPermissionNotGranted();
}
