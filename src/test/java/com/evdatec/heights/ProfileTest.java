/*
 * Tests profile lists: the signed-in user's in Main's second tab, another user's in
 * ProfileActivity, plus the likes list and the profile-icon flow. Data is seeded with Host.post
 * calls to backend paths, then the helpers read the list adapter, whose row 0 is the header and
 * whose later rows are threads, newest first. openOwnProfile or an explicit assignment must set
 * the list field before rows, views or item run. Native graphics mode makes bitmap work real,
 * which the icon test's written PNG relies on.
 */
package com.evdatec.heights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.ui.HeightsViewHolder;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.MD5Util;
import com.evdatec.heights.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends WithBackend {

    private Activity main;
    private ListView list;

    /**
     * Registers with action 1 and the plain password "pw".
     */
    private static void account(String email, String name) throws Exception {
        Host.post("/register", "action", "1", "email", email, "pass", "pw", "name", name);
    }

    private static void thread(String owner, String title) throws Exception {
        Host.post("/heightsTxtPost", "ownerid", owner, "ownername", owner.split("@")[0], "os", "droid",
                "title", title, "content", "");
    }

    private void openOwnProfile() throws Exception {
        main = Host.launch();
        Main.mTabHost.setCurrentTab(1);
        list = main.findViewById(R.id.profile_list);
    }

    /**
     * Polls until the adapter exists and holds exactly count rows; returns false on timeout
     * instead of throwing, so callers assert the result.
     */
    private boolean rows(int count) {
        return Host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
    }

    /**
     * Asks the adapter for a row with no view to reuse and returns the holder kept as its tag.
     */
    private HeightsViewHolder views(int position) {
        return (HeightsViewHolder) list.getAdapter().getView(position, null, list).getTag();
    }

    /**
     * The adapter's items are holders too; heightsObj carries the thread data.
     */
    private HeightsObj item(int position) {
        return ((HeightsViewHolder) list.getAdapter().getItem(position)).heightsObj;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void ownProfileShowsTheHeaderCountsAndThreadsWithTheirLatestReply() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        account("bob@demo.example", "Bob");
        thread("ann@demo.example", "First");
        thread("ann@demo.example", "Second");
        // Bob replies to thread 1 and likes thread 2; the assertions show these are "First" and
        // "Second", in posting order.
        Host.post("/heightsTxtPost", "ownerid", "bob@demo.example", "ownername", "Bob", "os", "droid",
                "title", "", "content", "nice", "threadid", "1");
        Host.post("/heightsLike", "type", "0", "id", "2", "ownerid", "bob@demo.example",
                "ownername", "Bob", "status", "1");
        Host.post("/heightsFollow", "id", "ann@demo.example", "name", "Ann",
                "ownerid", "bob@demo.example", "ownername", "Bob", "status", "1");
        openOwnProfile();
        // Three rows: the header plus Ann's two threads.
        assertTrue(rows(3));

        HeightsViewHolder header = views(0);
        assertEquals("Ann", text(header.user_nick));
        assertEquals("ann@demo.example", text(header.user_id));
        assertEquals("2", text(header.heights_count));
        assertEquals("0", text(header.floor_count));
        assertEquals("1", text(header.like_count));
        assertEquals("1", text(header.follower_count));

        // Newest first, so "Second" sits at row 1 and "First", with Bob's reply, at row 2.
        assertEquals("Second", item(1).getTitle());
        assertEquals(View.GONE, views(1).latest_floor.getVisibility());
        HeightsViewHolder first = views(2);
        assertEquals(View.VISIBLE, first.latest_floor.getVisibility());
        assertEquals("Bob", text(first.floor_buddy_name));

        views(1).heights_item_likes.performClick();
        // Bob's like gave "Second" a count of 1; Ann's tap must raise it to 2 and mark her own
        // like with likechk 1.
        assertTrue(Host.waitUntil(() -> item(1).getLikes() == 2 && item(1).getLikechk() == 1));
    }

    @Test
    public void ownProfilePagesRefreshesAndReloadsOnLogin() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        for (int i = 1; i <= 27; i++) {
            thread("ann@demo.example", "t" + i);
        }
        openOwnProfile();
        // Twenty-six rows on the first page: the header plus 25 threads.
        assertTrue(rows(26));
        // Selecting the last row loads the next page: 28 rows, the header plus all 27 threads,
        // with the oldest "t1" at row 27.
        list.setSelection(25);
        assertTrue(rows(28));
        assertEquals("t1", item(27).getTitle());

        thread("ann@demo.example", "t28");
        pull();
        // A refresh reloads only the first page, so the count falls back to 26 with the new "t28"
        // on top.
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 26 && "t28".equals(item(1).getTitle())));

        account("bob@demo.example", "Bob");
        thread("bob@demo.example", "Bob's");
        // The stored login holds email, MD5 of the password and name, separated by commas;
        // broadcast action 3 makes the profile reload for Bob, giving his header and one thread.
        PrefUtils.putString("login", "bob@demo.example," + MD5Util.encode("pw") + ",Bob");
        main.sendBroadcast(new Intent(Constants.BROADCAST_ACTION[3]));
        assertTrue(rows(2));
        assertEquals("Bob's", item(1).getTitle());

        // A pull that reaches no backend still stops its progress line.
        backend.stop();
        ViewGroup layout = pull();
        // The last child of the list's parent is taken as the progress line.
        View progressLine = layout.getChildAt(layout.getChildCount() - 1);
        assertEquals(View.VISIBLE, progressLine.getVisibility());
        assertTrue(Host.waitUntil(() -> progressLine.getVisibility() == View.GONE));
    }

    /**
     * Scrolls to the top first, since the pull is only expected to start when the list cannot
     * scroll up, then sends a press at y = 10 and a move down by half the layout height; no
     * release follows, so the move alone must start the refresh.
     */
    private ViewGroup pull() {
        ViewGroup layout = (ViewGroup) list.getParent();
        list.setSelection(0);
        assertTrue(Host.waitUntil(() -> !list.canScrollVertically(-1)));
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20,
                10 + layout.getHeight() / 2f, 0));
        return layout;
    }

    /**
     * Counts registered receivers whose class name starts with the Profile fragment's name, which
     * also matches its nested and anonymous classes.
     */
    private static long profileReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver().getClass().getName().startsWith(
                        com.evdatec.heights.fragment.Profile.class.getName())).count();
    }

    /** Taps the avatar of the feed's first row, as a user does. */
    private Intent tapFeedAvatar() throws Exception {
        // Returns null when the avatar tap starts no activity.
        main = Host.launch();
        ListView feed = main.findViewById(android.R.id.list);
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() > 0));
        ((HeightsViewHolder) feed.getAdapter().getView(0, null, feed).getTag()).avatar.performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void anotherUsersProfileFromTheirAvatar() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        account("bob@demo.example", "Bob");
        thread("ann@demo.example", "Mine");
        // Tapping the avatar on one's own post opens nothing.
        assertNull(tapFeedAvatar());

        thread("bob@demo.example", "His");
        // Bob's thread, posted later, is now the feed's row 0 that the helper taps.
        Intent open = tapFeedAvatar();
        assertEquals(ProfileActivity.class.getName(), open.getComponent().getClassName());
        // Counted before the profile opens, so the comparison after destroy covers only receivers
        // that ProfileActivity's lifetime added.
        long receivers = profileReceivers();
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, open).setup();
        Activity profile = controller.get();
        list = profile.findViewById(R.id.profile_list);
        assertTrue(rows(2));
        HeightsViewHolder header = views(0);
        assertEquals("bob", text(header.user_nick));
        // Another user's email is hidden in the header.
        assertEquals(View.GONE, header.user_id.getVisibility());
        assertEquals("His", item(1).getTitle());
        views(1).avatar.performClick();
        // An avatar inside that user's own profile opens nothing further.
        assertNull(shadowOf(profile).getNextStartedActivity());

        header.follower_count.performClick();
        // Tapping the follower count follows Bob; the backend must then report one follower and an
        // action of type 3 in Bob's action list.
        assertTrue(Host.waitUntil(() -> Host.post("/profile", "email", "bob@demo.example")
                .contains("\"followers\":1")));
        assertTrue(Host.post("/heightsActionList", "ownerid", "bob@demo.example").contains("\"action\":3"));

        // Closed, the profile stops listening for sign-ins.
        controller.pause().stop().destroy();
        assertEquals(receivers, profileReceivers());
    }

    @Test
    public void followWhenSignedOutAsksToSignIn() throws Exception {
        thread("bob@demo.example", "His");
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, tapFeedAvatar()).setup().get();
        list = profile.findViewById(R.id.profile_list);
        assertTrue(rows(2));
        views(0).follower_count.performClick();
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likesCountOpensWhoLikedAndZeroOpensNothing() throws Exception {
        thread("bob@demo.example", "Unliked");
        thread("bob@demo.example", "Liked");
        // Ann likes thread 2, "Liked", which is newer and so sits at feed row 0; "Unliked" at row
        // 1 has a zero count, and tapping it must start nothing.
        Host.post("/heightsLike", "type", "0", "id", "2", "ownerid", "ann@demo.example",
                "ownername", "Ann", "status", "1");
        main = Host.launch();
        ListView feed = main.findViewById(android.R.id.list);
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() == 2));
        ((HeightsViewHolder) feed.getAdapter().getView(1, null, feed).getTag()).heights_item_likes_cnt.performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        ((HeightsViewHolder) feed.getAdapter().getView(0, null, feed).getTag()).heights_item_likes_cnt.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Likes.class.getName(), open.getComponent().getClassName());

        Activity likes = Robolectric.buildActivity(Likes.class, open).setup().get();
        ListView likers = likes.findViewById(android.R.id.list);
        assertTrue(Host.waitUntil(() -> likers.getAdapter().getCount() == 1));
        View row = likers.getAdapter().getView(0, null, likers);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.row_feed_photo_profile_name)).getText().toString());
    }

    @Test
    public void profileIconIsPickedSavedAndTheProfileReloads() throws Exception {
        // Under the "media" authority the picked URI below resolves through MediaStoreProvider: id
        // 1 maps to the first entry of PATHS, this PNG.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "me.png");
        // A real 300x300 image file, so the picked picture can be decoded.
        ImageIO.write(new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB), "png", picture);
        MediaStoreProvider.PATHS.add(picture.getPath());
        Host.signIn("ann@demo.example", "Ann");
        // The thumbnail response before saving, compared afterwards to prove the upload changed
        // it.
        String before = Host.post("/accIconThumbShow", "email", "ann@demo.example");
        openOwnProfile();
        assertTrue(rows(1));

        views(0).user_headicon.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileIcon.class.getName(), open.getComponent().getClassName());
        Activity icon = Robolectric.buildActivity(ProfileIcon.class, open).setup().get();
        Host.click(icon, "Choose a picture");
        ShadowActivity.IntentForResult pick = shadowOf(icon).getNextStartedActivityForResult();
        // 1000 is the request code the icon screen uses for its picker.
        assertEquals(1000, pick.requestCode);
        shadowOf(icon).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        Host.click(icon, "Save");
        // Saving finishes the screen asynchronously, so the test waits for it.
        assertTrue(Host.waitUntil(icon::isFinishing));
        assertTrue(!before.equals(Host.post("/accIconThumbShow", "email", "ann@demo.example")));
        // Broadcast action 3 is the one that makes profiles reload, as the paging test also relies
        // on.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Constants.BROADCAST_ACTION[3].equals(i.getAction())));
    }
}
