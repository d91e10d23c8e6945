/*
 * Builds a new fragment for each tab position and reads each title from TITLES by position.
 * getCount returns the numOfTabs passed in, so that number must not exceed the four entries of
 * TITLES. Only the last tab's fragment gets arguments.
 */
package com.zalrodor.catchapp.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.fragments.LocalFilesFragment;
import com.zalrodor.catchapp.fragments.LocalImagesFragment;
import com.zalrodor.catchapp.fragments.LocalMusicFragment;
import com.zalrodor.catchapp.fragments.LocalVideosFragment;

/**
 * MainActivity's tabs, in OpenedTab order: images, videos, music, files.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * Indexed by position in getPageTitle, in the same order as the cases in getItem.
     */
    private static final int[] TITLES = {R.string.tab_local_images, R.string.tab_local_video, R.string.tab_local_music, R.string.tab_local_files};
    private final Context context;
    private final int numOfTabs;

    public MainPagerAdapter(Context context, FragmentManager fm, int numOfTabs) {
        super(fm);
        this.context = context;
        this.numOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new LocalImagesFragment();
            case 1:
                return new LocalVideosFragment();
            case 2:
                return new LocalMusicFragment();
            // Catches position 3 and any position above it.
            default:
                // The Files tab lists files as well as folders.
                Fragment files = new LocalFilesFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("isShowFiles", true);
                files.setArguments(bundle);
                return files;
        }
    }

    @Override
    public int getCount() {
        return numOfTabs;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getString(TITLES[position]);
    }
}
