/*
 * Robolectric tests of the events screen, fed by a real send from this device to itself.
 * shareAndSend puts n images in the fake media store, shares them into ShareActivity, waits for
 * the device search and picks the first device found; the events screen, opened from the drawer,
 * then holds a THROW card for the sending side and, once allowed, a CATCH card for the receiving
 * side. card and text read those cards out of the RecyclerView, and the tests wait with
 * App.waitUntil wherever the transfer runs on its own.
 */
package com.zalrodor.catchapp.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrodor.catchapp.R;
import com.zalrodor.catchapp.activities.EventActionsListActivity;
import com.zalrodor.catchapp.activities.MainActivity;
import com.zalrodor.catchapp.activities.ShareActivity;
import com.zalrodor.catchapp.enums.events.EventType;
import com.zalrodor.catchapp.view.events.base.EventView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import testsupport.App;
import testsupport.FakeMediaStore;

@RunWith(RobolectricTestRunner.class)
public class EventsJobsTest {

    @Test
    public void eventsOfASendToThisDevice() throws Exception {
        Activity main = shareAndSend(6);
        Activity events = App.drawer(main, R.id.events);
        RecyclerView cards = events.findViewById(R.id.recyclerView);
        // The Allow button exists only while the receiving side's permission question shows, and
        // until then the sending card reports it is waiting.
        App.waitUntil("the receiver's question", () -> events.findViewById(R.id.btnAllow) != null);
        assertEquals("Waiting for permission…", text(card(cards, EventType.THROW), R.id.taskSummary));
        events.findViewById(R.id.btnAllow).performClick();
        // card gives null until the CATCH card is shown, so it is checked before its text is
        // compared.
        App.waitUntil("both sides done", () -> App.services() && card(cards, EventType.CATCH) != null
                && "Caught 6 files".equals(text(card(cards, EventType.CATCH), R.id.taskSummary)));
        assertEquals("Thrown 6 files", text(card(cards, EventType.THROW), R.id.taskSummary));
        assertEquals(2, cards.getAdapter().getItemCount());

        card(cards, EventType.CATCH).findViewById(R.id.btnExpand).performClick();
        App.idle();
        ViewGroup items = card(cards, EventType.CATCH).findViewById(R.id.items);
        // Six children: five files, then a sixth row reading "and 1 more" for the remaining file.
        assertEquals(6, items.getChildCount());
        assertEquals("and 1 more", text(items.getChildAt(5), R.id.and_more));
        items.getChildAt(5).performClick();
        Activity actions = App.next();
        assertEquals(EventActionsListActivity.class, actions.getClass());
        RecyclerView rows = actions.findViewById(R.id.recyclerView);
        // The actions list has one row per file, six in all.
        assertEquals(6, rows.getAdapter().getItemCount());
        // All six transfers succeeded, so tapping the success chip empties the list; tapping the
        // fail chip and then the success chip again brings all six back.
        actions.findViewById(R.id.chipSuccess).performClick();
        assertEquals(0, rows.getAdapter().getItemCount());
        actions.findViewById(R.id.chipFail).performClick();
        actions.findViewById(R.id.chipSuccess).performClick();
        assertEquals(6, rows.getAdapter().getItemCount());
        // The first row is read as a child view only after the idle.
        App.idle();
        rows.getChildAt(0).performClick();
        // Tapping a file asks the system to view it as image/jpeg; the started intent is read from
        // the application's shadow.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/jpeg", open.getType());

        // Clearing needs the dialog's yes; after it no cards remain, the empty view shows, and its
        // button starts MainActivity with OPEN_IMAGES_TAB_ACTION.
        events.findViewById(R.id.btnClear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(0, cards.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, events.findViewById(R.id.empty).getVisibility());
        events.findViewById(R.id.btnOpenMainActivity).performClick();
        Intent images = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), images.getComponent().getClassName());
        assertEquals(MainActivity.OPEN_IMAGES_TAB_ACTION, images.getAction());
    }

    @Test
    public void cancelOnOngoingCards() throws Exception {
        Activity main = shareAndSend(1);
        Activity events = App.drawer(main, R.id.events);
        RecyclerView cards = events.findViewById(R.id.recyclerView);
        App.waitUntil("the receiver's question", () -> events.findViewById(R.id.btnAllow) != null);
        // Cancelling from the sending card also takes away the receiving side's question.
        card(cards, EventType.THROW).findViewById(R.id.btnCancel).performClick();
        App.waitUntil("the send cancelled", () -> "Cancelled.".equals(text(card(cards, EventType.THROW), R.id.taskSummary)));
        App.waitUntil("the question gone", () -> events.findViewById(R.id.btnAllow) == null);

        // App.openBrowseSession starts a browse of this device, which shows a BROWSING_ME card
        // that is cancelled the same way.
        App.openBrowseSession(main);
        App.waitUntil("the browse card", () -> card(cards, EventType.BROWSING_ME) != null);
        assertEquals("Browsing this device", text(card(cards, EventType.BROWSING_ME), R.id.taskSummary));
        card(cards, EventType.BROWSING_ME).findViewById(R.id.btnCancel).performClick();
        App.waitUntil("the browse ended", () -> "Browsing ended. Cancelled.".equals(text(card(cards, EventType.BROWSING_ME), R.id.taskSummary)));
    }

    /** Another app shares n images with this one; the person picks this device; returns the main screen. */
    private static Activity shareAndSend(int n) throws Exception {
        // Media access is granted before images are added and the share starts.
        App.grantMedia();
        FakeMediaStore store = App.mediaStore();
        ArrayList<Uri> images = new ArrayList<>();
        // Each image gets its own name and bytes: p0.jpg with {1, 2, 0}, p1.jpg with {1, 2, 1},
        // and so on.
        for (int k = 0; k < n; k++) images.add(App.addImage(store, "p" + k + ".jpg", new byte[]{1, 2, (byte) k}, 1000 + k));
        Activity main = App.startToMain();
        Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, images)).setup();
        // The share screen starts the device search; once an activity has been started, App.next
        // returns it.
        App.waitUntil("the device search", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ListView found = App.next().findViewById(R.id.list);
        App.waitUntil("this device found", () -> found.getCount() > 0);
        // Position 0 is the first device in the search list, which these tests expect to be this
        // one.
        found.performItemClick(null, 0, 0);
        App.services();
        return main;
    }

    /**
     * Only child views now attached to the RecyclerView are searched, so a card not yet shown
     * gives null; the first card of the type wins.
     */
    static EventView card(RecyclerView cards, EventType type) {
        for (int k = 0; k < cards.getChildCount(); k++) {
            EventView v = (EventView) cards.getChildAt(k);
            if (v.getEvent().getType() == type) return v;
        }
        return null;
    }

    /**
     * A null view gives null text, so wait conditions can be evaluated before the card exists, and
     * "Cancelled.".equals(null) is just false.
     */
    static String text(View in, int id) {
        return in == null ? null : ((TextView) in.findViewById(id)).getText().toString();
    }
}
