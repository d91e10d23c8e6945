/*
 * Walks the app's first start through the tutorial pager and the folder screen to the main screen,
 * and a later start that goes straight to main. Both tests go through firstLaunchToMain. The
 * second test finishes that walk's main screen before it launches again, so the state the first
 * walk leaves behind decides where the new launch lands. assertMainIsReady is the shared end
 * check: the connection library is started, the error panel is not visible and the main layout is
 * built.
 */
package com.zalrodor.catchapp.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.base.SelectDefaultAppDirectoryActivity;
import com.zalrodor.catchapp.tools.ConnectionLibStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Launcher;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    @Test
    public void firstLaunchShowsTutorialThenFolderChoiceThenMain() throws Exception {
        assertMainIsReady(firstLaunchToMain());
    }

    @Test
    public void laterLaunchGoesStraightToMain() throws Exception {
        // The first walk must run before this launch, since it is that walk that makes the next
        // launch open MainActivity instead of the tutorial.
        firstLaunchToMain().finish();
        Activity main = Launcher.launch();
        assertEquals(MainActivity.class, main.getClass());
        assertMainIsReady(main);
    }

    private static Activity firstLaunchToMain() throws Exception {
        Activity tutorial = Launcher.launch();
        assertEquals(LauncherActivity.class, tutorial.getClass());
        ViewPager pager = tutorial.findViewById(R.id.viewPager);
        assertEquals(6, pager.getAdapter().getCount());
        ((View) tutorial.findViewById(R.id.skip).getParent()).findViewById(R.id.next).performClick();
        assertEquals(1, pager.getCurrentItem());
        Activity folder = Launcher.tap(tutorial, "skip");
        assertEquals(SelectDefaultAppDirectoryActivity.class, folder.getClass());
        Activity main = Launcher.tap(folder, "nextBtn");
        return main;
    }

    private static void assertMainIsReady(Activity main) {
        assertTrue(ConnectionLibStatus.getInstance().isInited());
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.error_panel).getVisibility());
        // The main screen must show exactly four tabs.
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        assertTrue(main.findViewById(R.id.drawer_layout) != null);
    }
}
