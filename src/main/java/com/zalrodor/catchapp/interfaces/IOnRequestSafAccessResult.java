/*
 * Result callbacks for a Storage Access Framework access request; both URI arguments may be null.
 */
package com.zalrodor.catchapp.interfaces;

import android.net.Uri;

import androidx.annotation.Nullable;

public interface IOnRequestSafAccessResult {
    void onRequestSafAccessGranted(@Nullable Uri requestedUri, @Nullable Uri safUri);
    void onRequestSafAccessFail(@Nullable Uri requestedUri);
}
