package com.zalrodor.catchapp.activities;

import android.os.Bundle;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.BaseActivity;
import com.zalrodor.common.tools.UtilsCommon;

/**
 * Opens the share sheet with the app's links and closes; it has no layout of its own.
 */
public class ShareAppActivity extends BaseActivity {
    public static final String ANDROID_URL = "https://play.google.com/store/apps/details?id=com.zalrodor.catchapp";
    public static final String DOWNLOADS_URL = "https://downloads.example/transfer-files-from-pc-to-android-ios";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilsCommon.shareText(this, getString(R.string.info_share_app, getString(R.string.app_name), ANDROID_URL, DOWNLOADS_URL));
        finish();
    }
}
