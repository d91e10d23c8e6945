/*
 * Shows an about screen with home page and privacy policy rows, each opening its address in a
 * browser through ACTION_VIEW, plus rows for the app version and the connection protocol version.
 * onCreate wires the toolbar arrow to finish and then fills each row once.
 */
package com.zalrodor.catchapp.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.zalrodor.catchapp.CatchApplication;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.BaseActivity;
import com.zalrodor.catchapp.view.ClickablePreferenceItem;

public class PreferenceAboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each prepare method fills a separate row, so their order does not matter.
        prepareHomePage();
        preparePrivacy();
        prepareAppVersion();
        prepareProtocolVersion();
    }

    private void prepareHomePage() {
        ClickablePreferenceItem homePage = (ClickablePreferenceItem) findViewById(R.id.homePage);
        homePage.setBody("https://vendor.example/transfer-files-from-pc-to-android-ios");
        homePage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://vendor.example/transfer-files-from-pc-to-android-ios"));
                startActivity(browserIntent);
            }
        });
    }

    private void preparePrivacy() {
        ClickablePreferenceItem privacy = (ClickablePreferenceItem) findViewById(R.id.privacyPolicy);
        privacy.setBody("https://vendor.example/privacy");
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/privacy"));
                startActivity(browserIntent);
            }
        });
    }

    private void prepareAppVersion() {
        ClickablePreferenceItem appVersion = (ClickablePreferenceItem) findViewById(R.id.appVersion);
        // Stays "Unknown" if the package lookup throws; the row is filled either way.
        String version = "Unknown";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
            // The log tag names a fragment, not this activity, so log searches must use that tag.
            Log.e("PreferenceAboutFragment", "Unable to get application version");
        }
        appVersion.setBody(version);
    }

    private void prepareProtocolVersion() {
        ClickablePreferenceItem protocolVersion = findViewById(R.id.protocolVersion);
        // Stays "Unknown" if getting the handler or its protocol throws, since both calls sit
        // inside the try.
        String version = "Unknown";
        try {
            version = CatchApplication.getConnectionLibHandler().GetProtocol();
        } catch (Exception e) {
            Log.e("PreferenceAboutFragment", "Unable to get protocol version");
        }
        protocolVersion.setBody(version);
    }
}
