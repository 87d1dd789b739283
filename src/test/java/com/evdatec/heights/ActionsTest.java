/*
 * Checks the notification list on Main's third tab: rows built from backend actions with their
 * texts, photos and read state, the unread badge, taps on rows and avatars, pull-to-refresh, and a
 * reload after a sign-in broadcast. bobActsOnAnn seeds the backend with one thread by Ann and
 * three actions by Bob on it, so most tests expect three rows, newest first. The last test calls
 * ActionObj.getActionDescription directly for every action code and two locales, without the UI.
 */
package com.evdatec.heights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatec.heights.db.dto.ActionObj;
import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.MD5Util;
import com.evdatec.heights.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

public class ActionsTest extends WithBackend {

    private Activity main;
    /**
     * Set by openNotifications and read by the row helpers; its adapter fills asynchronously,
     * which is why rows polls.
     */
    private ListView list;

    /** Ann is signed in; Bob follows her, replies to her thread with five photos and likes it. */
    private void bobActsOnAnn() throws Exception {
        Host.post("/register", "action", "1", "email", "ann@demo.example", "pass", "pw", "name", "Ann");
        Host.post("/register", "action", "1", "email", "bob@demo.example", "pass", "pw", "name", "Bob");
        PrefUtils.putString("login", "ann@demo.example," + MD5Util.encode("pw") + ",Ann");
        // The like below names thread id "1", which the tests take to be this first thread.
        Host.post("/heightsTxtPost", "ownerid", "ann@demo.example", "ownername", "Ann", "os", "droid",
                "title", "Peak", "content", "");
        Host.post("/heightsFollow", "id", "ann@demo.example", "name", "Ann",
                "ownerid", "bob@demo.example", "ownername", "Bob", "status", "1");
        // The five 10x10 sizes give Bob's reply five photos, which the first test expects as five
        // thumbnails and a "5 photos" count.
        Host.postPhotos("bob@demo.example", "", "1", "10x10", "10x10", "10x10", "10x10", "10x10");
        Host.post("/heightsLike", "type", "0", "id", "1", "ownerid", "bob@demo.example",
                "ownername", "Bob", "status", "1");
    }

    private void openNotifications() throws Exception {
        main = Host.launch();
        Main.mTabHost.setCurrentTab(2);
        list = main.findViewById(R.id.action_list);
    }

    private boolean rows(int count) {
        // True once the adapter holds exactly count rows; callers assert on the boolean
        // Host.waitUntil returns.
        return Host.waitUntil(() -> list.getAdapter().getCount() == count);
    }

    private View row(int position) {
        // Builds a new row view from the adapter's current data instead of reading a child of the
        // list, so a row's read state is rendered afresh after each tap.
        return list.getAdapter().getView(position, null, list);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.item_title)).getText().toString();
    }

    private static int background(View row) {
        // Row backgrounds are ColorDrawables, and their colors are compared as ARGB ints.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void listShowsTheNotificationsNewestFirstWithTextsPhotosAndUnreadRows() throws Exception {
        bobActsOnAnn();
        openNotifications();
        assertTrue(rows(3));
        View like = row(0);
        assertEquals("Bob likes your thread: Peak", title(like));
        // The like was posted last, so it is row 0; unread rows have this color, while the next
        // test shows a read row as 0xffffffff.
        assertEquals(0xfffff8c6, background(like));
        View reply = row(1);
        assertEquals("bob replied to your thread: Peak", title(reply));
        assertEquals(View.VISIBLE, reply.findViewById(R.id.photo_container).getVisibility());
        assertEquals(5, ((ViewGroup) reply.findViewById(R.id.photo_list)).getChildCount());
        assertEquals("5 photos", ((TextView) reply.findViewById(R.id.post_photo_count_text)).getText().toString());
        View follow = row(2);
        assertEquals("Bob followed you", title(follow));
        assertEquals(View.GONE, follow.findViewById(R.id.photo_container).getVisibility());
        // An action only seconds old is shown in the smallest unit, so its time text ends in "sec
        // ago".
        assertTrue(((TextView) follow.findViewById(R.id.item_time)).getText().toString().endsWith("sec ago"));

        // Leaving before the list arrives: its late rows are no crash.
        synchronized (backend) {
            Robolectric.buildActivity(Main.class).setup().pause().stop().destroy();
        }
        // There is no assertion here: the test passes if the late answer for the destroyed Main
        // arrives during this 1 s wait without an exception.
        long settle = System.currentTimeMillis() + 1000;
        Host.waitUntil(() -> System.currentTimeMillis() > settle);
    }

    @Test
    public void badgeCountsUnreadAndATapReadsTheRowAndOpensItsThread() throws Exception {
        bobActsOnAnn();
        openNotifications();
        assertTrue(rows(3));
        // The badge shows the unread count, three for the three new rows.
        assertTrue(Host.waitUntil(() -> Main.notificationsBadge.isShown()
                && "3".equals(Main.notificationsBadge.getText().toString())));

        // Tapping the reply row marks it read and drops the badge to 2, opens its thread in
        // HeightsSurfDetail with the HeightsObj parcel, and reports the read to the backend, whose
        // /heightsCommon count then reads 2.
        list.performItemClick(row(1), 1, 1);
        assertTrue(Host.waitUntil(() -> "2".equals(Main.notificationsBadge.getText().toString())));
        Intent thread = shadowOf(main).getNextStartedActivity();
        assertEquals(HeightsSurfDetail.class.getName(), thread.getComponent().getClassName());
        assertEquals("Peak", ((HeightsObj) thread.getParcelableExtra("heightsObj")).getTitle());
        assertEquals(0xffffffff, background(row(1)));
        assertTrue(Host.waitUntil(() -> Host.post("/heightsCommon", "ownerid", "ann@demo.example")
                .contains("\"notifications\":2")));

        // The like row also opens the thread, while the follow row opens nothing; once all three
        // are read no unread rows are left and the badge hides.
        list.performItemClick(row(0), 0, 0);
        assertEquals(HeightsSurfDetail.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        list.performItemClick(row(2), 2, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(Host.waitUntil(() -> !Main.notificationsBadge.isShown()));
    }

    @Test
    public void avatarOpensTheActorsProfileButNotOnesOwn() throws Exception {
        bobActsOnAnn();
        // Ann follows Bob back so that Bob's rename, /register action "2" with the old name, adds
        // a fourth action for Ann, listed first.
        Host.post("/heightsFollow", "id", "bob@demo.example", "name", "Bob",
                "ownerid", "ann@demo.example", "ownername", "Ann", "status", "1");
        Host.post("/register", "action", "2", "email", "bob@demo.example", "pass", MD5Util.encode("pw"),
                "name", "Bobby", "oldname", "Bob");
        openNotifications();
        assertTrue(rows(4));
        View renamed = row(0);
        assertEquals("Bobby is the new name of someone you follow", title(renamed));
        // The avatar is looked up by view id 0; clicking it opens ProfileActivity with the actor's
        // email as viewOwnerId.
        renamed.findViewById(0).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("bob@demo.example", profile.getStringExtra("viewOwnerId"));

        // Signed in as Bob, clicking his own avatar in the same row starts nothing.
        PrefUtils.putString("login", "bob@demo.example," + MD5Util.encode("pw") + ",Bobby");
        row(0).findViewById(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pullReloadsTheFirstPageAndSignInReloadsTheList() throws Exception {
        bobActsOnAnn();
        openNotifications();
        assertTrue(rows(3));
        // Both backend changes come after the first load, so the list only shows them after the
        // pull below, when it holds four rows with Cat's follow first.
        Host.post("/heightsLike", "type", "0", "id", "1", "ownerid", "bob@demo.example",
                "ownername", "Bob", "status", "0");
        Host.post("/heightsFollow", "id", "ann@demo.example", "name", "Ann",
                "ownerid", "cat@demo.example", "ownername", "Cat", "status", "1");

        ViewGroup layout = (ViewGroup) list.getParent();
        // Touches need laid-out children; the drag then goes from near the top down by half the
        // layout's height, which the list's parent treats as a pull that reloads the first page.
        assertTrue(Host.waitUntil(() -> list.getChildCount() > 0));
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20,
                10 + layout.getHeight() / 2f, 0));
        assertTrue(rows(4));
        assertEquals("Cat followed you", title(row(0)));
        assertTrue(Host.waitUntil(() -> "4".equals(Main.notificationsBadge.getText().toString())));

        // Switching the stored login to Bob and sending BROADCAST_ACTION[1], one of the signals a
        // sign-in sends, reloads the list for Bob, who has no notifications.
        PrefUtils.putString("login", "bob@demo.example," + MD5Util.encode("pw") + ",Bob");
        main.sendBroadcast(new Intent(Constants.BROADCAST_ACTION[1]));
        assertTrue(rows(0));
    }

    @Test
    public void descriptionFollowsTheActionCodeAndTheLocale() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Codes 0 to 8 index the expected texts: code 0 shows info7, code 8 gives an empty text,
        // and the others combine info2, the actor, with info3, the thread title.
        ActionObj action = new ActionObj();
        action.setInfo2("Bob");
        action.setInfo3("Peak");
        action.setInfo7("Maintenance tonight");
        action.setInfo8("今晚維護");
        String[] expected = {"Maintenance tonight", "Bob changed their picture",
                "Bob is the new name of someone you follow", "Bob followed you",
                "Bob started a new thread: Peak", "Bob replied to your thread: Peak",
                "Bob likes your reply in: Peak", "Bob accepted your follow", ""};
        for (int code = 0; code <= 8; code++) {
            action.setAction(code);
            assertEquals(expected[code], action.getActionDescription(context));
        }
        // Code 6 also reads info6: with "0" the text becomes "likes your thread:" instead of
        // "likes your reply in".
        action.setAction(6);
        action.setInfo6("0");
        assertEquals("Bob likes your thread: Peak", action.getActionDescription(context));

        // Under a Taiwan default locale code 0 shows info8 instead of info7; the previous default
        // is restored in finally so that later tests keep English texts.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.TAIWAN);
        try {
            action.setAction(0);
            assertEquals("今晚維護", action.getActionDescription(context));
        } finally {
            Locale.setDefault(before);
        }
    }
}
