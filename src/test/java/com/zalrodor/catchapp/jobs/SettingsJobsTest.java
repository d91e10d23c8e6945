/*
 * Drives the settings screen end to end in one Robolectric test. It checks that an illegal device
 * name shows an error and is not kept. It checks that a port above 65535 is flagged, while a valid
 * name and port are still there after leaving and reopening, and that the browse card then shows
 * both. It then opens the about screen from settings and picks the dark theme from the dropdown,
 * checking the global night mode and the label after reopening. The two helpers just cast found
 * views to the widget types the test reads.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.AutoCompleteTextView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.zalrodor.catchapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.App;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    @Test
    public void nameIsCheckedPortReInitsThemeAndAbout() throws Exception {
        Activity main = App.startToMain();
        Activity prefs = App.drawer(main, R.id.settings);
        // Kept so the rejected name below can be checked against it: after back and reopen the
        // field must show this value again, proving the illegal name was not saved.
        String name = field(prefs, R.id.name).getText().toString();
        field(prefs, R.id.name).setText("Kitchen/Tablet");
        assertEquals("The name can't contain any of these characters: \\/:*?\"<>|%",
                ((TextInputLayout) prefs.findViewById(R.id.nameLayout)).getError().toString());
        prefs.onBackPressed();
        prefs = App.drawer(main, R.id.settings);
        assertEquals(name, field(prefs, R.id.name).getText().toString());

        field(prefs, R.id.name).setText("Kitchen tablet");
        // 70000 is above the 65535 ceiling named in the error, so the layout shows it; 45800 lies
        // inside 1 to 65535 and is the value checked after reopening.
        field(prefs, R.id.port).setText("70000");
        assertEquals("The port must be a number from 1 to 65535.", ((TextInputLayout) prefs.findViewById(R.id.portLayout)).getError().toString());
        field(prefs, R.id.port).setText("45800");
        prefs.onBackPressed();
        prefs = App.drawer(main, R.id.settings);
        assertEquals("Kitchen tablet", field(prefs, R.id.name).getText().toString());
        assertEquals("45800", field(prefs, R.id.port).getText().toString());
        prefs.onBackPressed();
        // The library now answers on the new port, under the new name: the browsed side's card shows both.
        App.openBrowseSession(main);
        RecyclerView cards = App.drawer(main, R.id.events).findViewById(R.id.recyclerView);
        App.waitUntil("the browse card", () -> cards.getChildCount() == 1);
        assertEquals("Kitchen tablet", text(cards.getChildAt(0).findViewById(R.id.deviceName)));
        // The card's info line is host and port, so the loopback address pairs with the port saved
        // above.
        assertEquals("127.0.0.1:45800", text(cards.getChildAt(0).findViewById(R.id.deviceInfo)));

        prefs = App.drawer(main, R.id.settings);
        // The about entry is a compound view, so the click goes to its inner root view; the about
        // screen is then taken as the next started activity.
        prefs.findViewById(R.id.about).findViewById(R.id.root).performClick();
        Activity about = App.next();
        assertEquals("3.4.726", text(about.findViewById(R.id.appVersion).findViewById(R.id.body)));
        assertEquals("1.0", text(about.findViewById(R.id.protocolVersion).findViewById(R.id.body)));

        // prefs still holds the settings activity reopened before the about screen, so the
        // dropdown is looked up there.
        AutoCompleteTextView theme = prefs.findViewById(R.id.themeDropdown);
        theme.showDropDown();
        App.idle();
        // Robolectric records the dropdown's popup window; its content view is the options list,
        // and position 1 is the option that the MODE_NIGHT_YES check and the Dark label after
        // reopening expect.
        ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        options.performItemClick(options.getChildAt(1), 1, 1);
        App.idle();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        prefs = App.drawer(main, R.id.settings);
        assertEquals("Dark", text(prefs.findViewById(R.id.themeDropdown)));
    }

    /**
     * Casts through findViewById's generic return: a view that isn't an EditText fails with a
     * ClassCastException, and a missing id gives null.
     */
    private static EditText field(Activity prefs, int id) {
        return prefs.findViewById(id);
    }

    /**
     * Fails with ClassCastException for views that aren't TextViews; AutoCompleteTextView is one,
     * so this also reads the theme dropdown's label.
     */
    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }
}
