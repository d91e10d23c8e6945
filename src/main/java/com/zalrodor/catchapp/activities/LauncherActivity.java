/*
 * Shows a swipeable onboarding tutorial on the first launch, and otherwise hands off at once to
 * the app's main flow. The tutorial pages are all inflated up front and passed to a ViewPager
 * through LauncherPagerAdapter. Each page's buttons either step forward with ShowPage or leave
 * through StartMainActivity. Two more walkthroughs, for the move to major version 3 and for the
 * latest update, are built the same way. StartMainActivity records the installed version name and
 * update id so the update checks turn false next time, opens the next screen and finishes this
 * activity. curPageIndex, written by the page-change listeners, lets a configuration change
 * rebuild the pages and return to the same page.
 */
package com.zalrodor.catchapp.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.BaseActivity;
import com.zalrodor.catchapp.activities.base.SelectDefaultAppDirectoryActivity;
import com.zalrodor.catchapp.models.VersionNumber;
import com.zalrodor.catchapp.tools.Settings;
import com.zalrodor.common.tools.UtilsCommon;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Each branch in this class that leaves a walkthrough or skips it ends in StartMainActivity,
 * either directly in onCreate or from a page button or an error handler.
 */
public class LauncherActivity extends BaseActivity {
    /**
     * Marker saved by StartMainActivity and compared in IsAppUpdate, so a higher build counts as
     * an update only until this value has been stored once; changing it makes the next launch with
     * a higher build count as an update again.
     */
    public static final String APP_LATEST_UPDATE_ID = "android14";
    /**
     * Number of tutorial_pageN layouts HandleFirstLaunch inflates, counted from 1;
     * PrepareTutorialPage wires buttons only for 1 to 6, so raising this needs both a new layout
     * and a new branch.
     */
    public static final int TUTORIAL_PAGES_COUNT = 6;
    /**
     * Must match the page indexes that PrepareAppUpdateV3Page handles, each backed by its own
     * update_whats_new_v3_N layout.
     */
    public static final int APP_UPDATE_TO_V3_PAGES_COUNT = 6;
    /**
     * Must match the page indexes that PrepareAppUpdateLatestPage handles.
     */
    public static final int APP_UPDATE_TO_LATEST_PAGES_COUNT = 1;

    /**
     * Store link for the TV app, passed as text by the share buttons and parsed into a Uri by the
     * open-in-store buttons on the last tutorial page and on the latest-update page.
     */
    public static final String ANDROID_TV_URL = "https://play.google.com/store/apps/details?id=com.zalrodor.catchtv";

    /**
     * Zero-based index of the page last selected in whichever ViewPager is showing, written by the
     * page-change listeners and read in onConfigurationChanged.
     */
    private int curPageIndex = 0;


    //region events
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested after super.onCreate but before any setContentView call in HandleLaunchLogic,
        // because window features must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // True only when the tutorial has been set up and is waiting for the user; otherwise
        // nothing is shown and the activity hands off at once.
        if (!HandleLaunchLogic()) {
            StartMainActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs the launch check for the new configuration; on a first launch this calls
        // setContentView again and inflates fresh pages, replacing the old pager.
        HandleLaunchLogic();
        // ShowPage takes a 1-based number, so adding 1 to the saved 0-based index returns to the
        // same page: index 2 becomes ShowPage(3), which selects item 2.
        ShowPage(curPageIndex + 1);
    }
    //endregion


    //region logic
    private boolean HandleLaunchLogic() {
        // A first launch shows the tutorial and skips the update check entirely.
        if (Settings.isFirstLaunch(this)) {
            HandleFirstLaunch();
            return true;
        } else {
            // On a later launch with a newer build, only old notification channels are removed; no
            // pages are shown, so false is still returned and onCreate moves on.
            if (IsAppUpdate()) {
                deleteOldNotificationChannels();
            }
        }

        return false;
    }

    private void HandleFirstLaunch() {
        // This layout must contain the R.id.viewPager that PrepareTutorialViewPager and ShowPage
        // look up.
        setContentView(R.layout.activity_first_launch);
        ArrayList<View> pages = new ArrayList<>();

        // Pages are numbered from 1 to match the tutorial_pageN layout names, and all of them are
        // inflated before the pager is set up.
        for (int i = 1; i <= TUTORIAL_PAGES_COUNT; i++) {
            try {
                View page = PrepareTutorialPage(i);
                pages.add(page);
            } catch (Resources.NotFoundException ex) {
                Log.v("LauncherActivity", "Resources.NotFoundException. Skipping tutorial...");
                StartMainActivity();
                return;
            }
        }

        PrepareTutorialViewPager(pages);
    }

    private void PrepareTutorialViewPager(ArrayList<View> pages) {
        ViewPager mViewPager = findViewById(R.id.viewPager);
        // Without a pager in the layout, the pages are never attached; ShowPage treats the same
        // null case by moving on to the next screen.
        if (mViewPager != null) {
            LauncherPagerAdapter mPagerAdapter = new LauncherPagerAdapter(pages);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    try {
                        // Stored before the animation lookup, so a configuration change can
                        // restore this page even when the lookup returns early.
                        curPageIndex = i;

                        // Index is 0-based, so 1, 2 and 3 are the second to fourth tutorial pages,
                        // each with its own animated image view; Glide starts loading an animation
                        // only when its page is selected.
                        if (i == 1) {
                            ImageView image = findViewById(R.id.animation);
                            // The view is searched for across the whole window and is found only
                            // while its page is attached to the pager; when it is not found, no
                            // animation is loaded.
                            if (image == null) return;
                            Glide.with(LauncherActivity.this).load(R.drawable.ic_animation).into(image);
                        } else if (i == 2) {
                            ImageView image = findViewById(R.id.animation_browsing);
                            if (image == null) return;
                            Glide.with(LauncherActivity.this).load(R.drawable.ic_animation_browsing).into(image);
                        } else if (i == 3) {
                            ImageView image = findViewById(R.id.animation_browsed);
                            if (image == null) return;
                            Glide.with(LauncherActivity.this).load(R.drawable.ic_animation_browsed).into(image);
                        }
                    } catch (Exception ex) {
                        // Any failure while loading an animation ends the tutorial and moves on,
                        // rather than leaving a half-built page on screen.
                        StartMainActivity();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            // A limit of 3 keeps up to three neighbours attached on each side, so with six pages
            // every page is attached once the third or fourth page is selected.
            mViewPager.setOffscreenPageLimit(3);
        }


    }

    private View PrepareTutorialPage(final int pageIdx) {
        View page = null;

        // The layout is resolved by name at run time; an unknown name gives id 0, which makes
        // View.inflate throw Resources.NotFoundException, the case HandleFirstLaunch catches.
        int res = getResources().getIdentifier("tutorial_page" + pageIdx, "layout", getPackageName());
        page = View.inflate(LauncherActivity.this, res, null);
        // Pages 1 to 5 follow one pattern: the string is spread over text and text2, then Next
        // advances. Page 1 also has Skip, and page 6 has its own buttons instead.
        if (pageIdx == 1) {
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_tutorial_throw_some_files);
            // Exactly one line break splits the string across both views, e.g. "Catch\nfiles" puts
            // "Catch" in text and "files" in text2. With no break, or with two or more, the whole
            // string goes to text2 and text keeps its layout value. A lone trailing break is
            // dropped by split, so "Catch\n" counts as one part.
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }
            Button btnSkip = (Button) page.findViewById(R.id.skip);
            // Skip leaves through the same exit as finishing the tutorial, so the version and
            // update id are recorded either way.
            btnSkip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StartMainActivity();
                }
            });

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // pageIdx is 1-based and ShowPage subtracts 1, so pageIdx + 1 selects 0-based
                    // item pageIdx, the following page: page 1 leads to item 1, the second page.
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 2) {
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_tutorial_what_and_to_whom);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 3) {
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_tutorial_browse_other_devices);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 4) {
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_tutorial_let_dt_browse_you);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 5) {
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_tutorial_backup_files);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 6) {
            // The last page has no Next. The share and store buttons hand the TV app link to other
            // apps without finishing this activity, while R.id.cool ends the tutorial.
            Button btnShare = (Button) page.findViewById(R.id.shareLink);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UtilsCommon.shareText(LauncherActivity.this, ANDROID_TV_URL);
                }
            });

            Button btnOpenInStore = (Button) page.findViewById(R.id.openInStore);
            btnOpenInStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(ANDROID_TV_URL);
                    UtilsCommon.openTextWithAnyApp(LauncherActivity.this, uri);
                }
            });

            Button btnLetsCatch = (Button) page.findViewById(R.id.cool);
            btnLetsCatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StartMainActivity();
                }
            });
        }

        // For a pageIdx with no branch, the layout is still inflated and returned, just without
        // listeners.
        return page;
    }

    private void HandleAppUpdateV3() {
        // Same flow as HandleFirstLaunch, but for the version 3 notes; activity_app_update must
        // also provide R.id.viewPager.
        setContentView(R.layout.activity_app_update);
        ArrayList<View> pages = new ArrayList<>();

        for (int i = 1; i <= APP_UPDATE_TO_V3_PAGES_COUNT; i++) {
            try {
                View page = PrepareAppUpdateV3Page(i);
                pages.add(page);
            } catch (Resources.NotFoundException ex) {
                Log.e("LauncherActivity", "Resources.NotFoundException. Skipping tutorial...");
                StartMainActivity();
                return;
            }
        }

        PrepareAppUpdateV3ViewPager(pages);
    }

    private void PrepareAppUpdateV3ViewPager(ArrayList<View> pages) {
        ViewPager mViewPager = findViewById(R.id.viewPager);
        if (mViewPager != null) {
            LauncherPagerAdapter mPagerAdapter = new LauncherPagerAdapter(pages);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    try {
                        curPageIndex = i;

                        // 0-based index 3 is the fourth page, update_whats_new_v3_4, whose
                        // R.id.animation view receives the animated image.
                        if (i == 3) {
                            ImageView image = findViewById(R.id.animation);
                            Glide.with(LauncherActivity.this).load(R.drawable.ic_update_v3_4).into(image);
                        }
                    } catch (Exception ex) {
                        // Any exception while loading the animation ends the walkthrough and moves
                        // on to the next screen.
                        StartMainActivity();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            mViewPager.setOffscreenPageLimit(3);
        }
    }

    private View PrepareAppUpdateV3Page(final int pageIdx) {
        View page = null;

        // Each 1-based index has its own update_whats_new_v3_N layout and message string, split
        // across text and text2 in the same way as the tutorial pages.
        if (pageIdx == 1) {
            page = View.inflate(LauncherActivity.this, R.layout.update_whats_new_v3_1, null);
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_update_3_some_huge_changes);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 2) {
            page = View.inflate(LauncherActivity.this, R.layout.update_whats_new_v3_2, null);
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_update_3_to_keep_caught_files_safe);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 3) {
            page = View.inflate(LauncherActivity.this, R.layout.update_whats_new_v3_3, null);
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_update_3_to_let_other_devices_browse_you);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 4) {
            page = View.inflate(LauncherActivity.this, R.layout.update_whats_new_v3_4, null);
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_update_3_to_backup_device);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 5) {
            page = View.inflate(LauncherActivity.this, R.layout.update_whats_new_v3_5, null);
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_update_3_to_keep_files_in_different_folders);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            Button btnNext = (Button) page.findViewById(R.id.next);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowPage(pageIdx + 1);
                }
            });
        } else if (pageIdx == 6) {
            page = View.inflate(LauncherActivity.this, R.layout.update_whats_new_v3_6, null);
            TextView tv = page.findViewById(R.id.text);
            TextView tv2 = page.findViewById(R.id.text2);
            String txt = getString(R.string.info_update_3_finally_good_news);
            if (txt.split("\n").length == 2) {
                String txtLine1 = txt.split("\n")[0];
                String txtLine2 = txt.split("\n")[1];
                tv.setText(txtLine1);
                tv2.setText(txtLine2);
            } else {
                tv2.setText(txt);
            }

            // Uses the same R.id.next id as the earlier pages, but on this last page it ends the
            // walkthrough through StartMainActivity instead of advancing.
            Button btnOK = (Button) page.findViewById(R.id.next);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StartMainActivity();
                }
            });
        }

        return page;
    }

    private void HandleAppUpdate() {
        // Single-page walkthrough for the latest update, built the same way and in the same
        // activity_app_update layout.
        setContentView(R.layout.activity_app_update);
        ArrayList<View> pages = new ArrayList<>();

        for (int i = 1; i <= APP_UPDATE_TO_LATEST_PAGES_COUNT; i++) {
            try {
                View page = PrepareAppUpdateLatestPage(i);
                pages.add(page);
            } catch (Resources.NotFoundException ex) {
                Log.e("LauncherActivity", "Resources.NotFoundException. Skipping tutorial...");
                StartMainActivity();
                return;
            }
        }

        PrepareAppUpdateLatestViewPager(pages);
    }

    private void PrepareAppUpdateLatestViewPager(ArrayList<View> pages) {
        ViewPager mViewPager = findViewById(R.id.viewPager);
        if (mViewPager != null) {
            LauncherPagerAdapter mPagerAdapter = new LauncherPagerAdapter(pages);
            mViewPager.setAdapter(mPagerAdapter);
            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageSelected(int i) {
                    try {
                        curPageIndex = i;

                        if (i == 1) {
                            ImageView image = findViewById(R.id.animation);
                            Glide.with(LauncherActivity.this).load(R.drawable.ic_update_1).into(image);
                        }
                    } catch (Exception ex) {
                        StartMainActivity();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {

                }
            });
            mViewPager.setOffscreenPageLimit(3);
        }
    }

    private View PrepareAppUpdateLatestPage(final int pageIdx) {
        View page = null;

        // The page offers the TV app link through share and store buttons, and an OK button on
        // R.id.cool that leaves.
        if (pageIdx == 1) {
            page = View.inflate(LauncherActivity.this, R.layout.update_whats_new_latest_1, null);

            Button btnShare = (Button) page.findViewById(R.id.shareLink);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UtilsCommon.shareText(LauncherActivity.this, ANDROID_TV_URL);
                }
            });

            Button btnOpenInStore = (Button) page.findViewById(R.id.openInStore);
            btnOpenInStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri uri = Uri.parse(ANDROID_TV_URL);
                    UtilsCommon.openTextWithAnyApp(LauncherActivity.this, uri);
                }
            });

            Button btnOK = (Button) page.findViewById(R.id.cool);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StartMainActivity();
                }
            });
        }

        return page;
    }

    private boolean IsAppUpdate() {
        VersionNumber savedVersionName = Settings.getSavedVersionName(this);

        // A saved version still at its default means no version was ever stored, and that case
        // counts as an update.
        if (savedVersionName.isDefault()) {
            return true;
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            VersionNumber currentVersionName = new VersionNumber(pInfo.versionName);

            // an update counts only once per update id
            boolean isUpdateChecked = Objects.equals(Settings.getUpdateId(this), APP_LATEST_UPDATE_ID);
            // True only when the stored build is lower than the installed one and the stored
            // update id differs. For example, saved build 40, installed build 42 and an older
            // stored id give true; once StartMainActivity saves APP_LATEST_UPDATE_ID, the same
            // check gives false on the next start.
            return savedVersionName.build < currentVersionName.build && !isUpdateChecked;

        } catch (PackageManager.NameNotFoundException e) {
            // If the app's own package info cannot be read, the method falls through and reports
            // no update.
            e.printStackTrace();
        }

        return false;
    }

    private boolean IsUpdateTo3OrHigher() {
        VersionNumber savedVersionName = Settings.getSavedVersionName(this);

        if (savedVersionName.isDefault()) {
            return true;
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            VersionNumber currentVersionName = new VersionNumber(pInfo.versionName);

            // Detects a crossing of the major version 3 boundary: saved 2.x with installed 3.x
            // gives true, while 3.x to 4.x, or 1.x to 2.x, gives false.
            return savedVersionName.major < 3 && currentVersionName.major >= 3;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return false;
    }

    private void ShowPage(int pageNum) {
        ViewPager mViewPager = findViewById(R.id.viewPager);
        // A missing pager means no walkthrough is on screen, so the user is sent on instead of
        // being left on an empty layout.
        if (mViewPager == null) {
            StartMainActivity();
            return;
        }
        // Converts the 1-based number to the pager's 0-based index and animates the scroll; the
        // page-change listener then updates curPageIndex.
        mViewPager.setCurrentItem(pageNum - 1, true);
    }

    private void StartMainActivity() {
        try {
            // Saving the installed version name and the update id here is what makes IsAppUpdate
            // and IsUpdateTo3OrHigher return false on the next launch. A lookup failure skips the
            // save but still continues to the next screen.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            Settings.setVersionName(this, pInfo.versionName);
            Settings.setUpdateId(this, APP_LATEST_UPDATE_ID);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Until the default-directory dialog has been shown once, the user goes through
        // SelectDefaultAppDirectoryActivity instead of MainActivity.
        boolean startMainActivityDirectly = Settings.isSelectDefaultAppDirectoryDlgShown(this);
        if (startMainActivityDirectly) {
            Intent mainActivityIntent = new Intent(this, MainActivity.class);
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mainActivityIntent);
        } else {
            Intent selectDirectoryIntent = new Intent(this, SelectDefaultAppDirectoryActivity.class);
            selectDirectoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(selectDirectoryIntent);
        }
        // Finishing removes this launcher from the back stack, so Back from the next screen does
        // not return to the walkthrough.
        finish();
    }

    private void deleteOldNotificationChannels() {
        // Notification channels exist only from Android 8.0 (API 26), so older devices have
        // nothing to delete.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // Channels are deleted by id in this order; an exception is swallowed so startup
                // continues, but it also skips the deletions listed after the one that failed.
                try {
                    notificationManager.deleteNotificationChannel("CatchAppProgressNotification");
                    notificationManager.deleteNotificationChannel("CatchAppDefaultNotification");
                    notificationManager.deleteNotificationChannel("CatchAppBrowseNotification");
                    notificationManager.deleteNotificationChannel("CatchAppBackupNotification");
                    notificationManager.deleteNotificationChannel("MightyChannel");
                } catch (Exception ex) {
                    //ignore
                }
            }
        }
    }
    //endregion

    //region data types
    public class LauncherPagerAdapter extends PagerAdapter {
        /**
         * Holds the pages already inflated, in display order. The adapter never creates views; it
         * only attaches and detaches these instances.
         */
        List<View> pages;

        LauncherPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The page view itself is returned as the key object, which is why isViewFromObject
            // can compare the view with the key directly.
            View p = pages.get(position);
            collection.addView(p, 0);
            return p;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Detaching leaves the instance in the list, so it can be added again later with its
            // listeners and text intact.
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            // The count comes from the list, so the pager shows exactly as many pages as the
            // builder loop produced.
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }
    }
    //endregion

}
