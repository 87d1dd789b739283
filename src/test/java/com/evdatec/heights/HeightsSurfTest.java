/*
 * Drives the launcher activity's heights list against a local backend. Each test first posts
 * threads, replies, photos or likes as other users through Host, then launches the app. It then
 * waits on the main looper until the list adapter holds the expected row count, and checks row
 * views, menus, started intents or backend state. Posts made before open are on the first page;
 * the row helpers read the list that open found, so they need open first.
 */
package com.evdatec.heights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.ui.HeightsViewHolder;
import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.PrefUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

public class HeightsSurfTest extends WithBackend {

    /**
     * Both are set by open and replaced on each reopen, so after a finish and open they point at
     * the new activity and its list.
     */
    private Activity main;
    private ListView list;

    private void open() throws Exception {
        main = Host.launch();
        list = main.findViewById(android.R.id.list);
    }

    /**
     * Pumps the main looper until the count is exactly count, and gives false after Host's
     * ten-second limit, so callers wrap it in assertTrue; a larger count than expected fails too.
     */
    private boolean rows(int count) {
        return Host.waitUntil(() -> list.getAdapter().getCount() == count);
    }

    /**
     * A null convert view makes the adapter build a new row, so asking again after a change, as
     * the like test does, reads the current state.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A row's views; the row gives some of them its position as their id. */
    private static HeightsViewHolder of(View row) {
        return (HeightsViewHolder) row.getTag();
    }

    private HeightsViewHolder views(int position) {
        return of(row(position));
    }

    private HeightsObj item(int position) {
        // The adapter's items are view holders rather than posts, so the post is read from their
        // heightsObj field.
        return ((HeightsViewHolder) list.getAdapter().getItem(position)).heightsObj;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void post(String owner, String title, String content, String... more) throws Exception {
        String[] pairs = {"ownerid", owner, "ownername", owner.split("@")[0], "os", "droid",
                "title", title, "content", content};
        // copyOf leaves more.length null slots at the end, which the arraycopy then fills in
        // order.
        String[] all = java.util.Arrays.copyOf(pairs, pairs.length + more.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        Host.post("/heightsTxtPost", all);
    }

    @Test
    public void browseShowsTheNewestThreadHeadsWithTheirParts() throws Exception {
        // Five posts but four rows: the reply to thread 4 attaches to Peak, the fourth post,
        // instead of adding a row, and the heads list newest first.
        post("ann@demo.example", "Old", "first", "country", "TW");
        post("bot@demo.example", "Locked", "", "os", "m01");
        post("giftheights@demo.example", "Gift", "x");
        // Four content lines are cut to the first three plus " ...", and the one reply makes the
        // floors count 1, while zero likes hide the likes count.
        post("bob@demo.example", "Peak", "l1\nl2\nl3\nl4", "country", "JP");
        post("ann@demo.example", "Re", "reply", "threadid", "4");
        open();
        assertTrue(rows(4));

        View peak = row(0);
        assertEquals("Peak", text(peak, R.id.heights_item_title));
        assertEquals("bob", text(peak, R.id.buddy_name_view));
        assertEquals("l1\nl2\nl3 ...", text(peak, R.id.heights_item_content));
        assertTrue(text(peak, R.id.heights_item_time).endsWith("sec ago"));
        assertEquals("1", of(peak).heights_item_floors_cnt.getText().toString());
        assertEquals(View.GONE, of(peak).heights_item_likes_cnt.getVisibility());
        assertEquals(View.VISIBLE, peak.findViewById(R.id.heights_item_tag).getVisibility());

        View gift = row(1);
        assertEquals(View.VISIBLE, gift.findViewById(R.id.heights_gift).getVisibility());
        assertEquals(View.GONE, gift.findViewById(R.id.heights_locked).getVisibility());

        // The row posted with empty content and os m01 shows the locked view and hides likes,
        // content, floors count and tag.
        View locked = row(2);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.heights_locked).getVisibility());
        assertEquals(View.GONE, of(locked).heights_item_likes.getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.heights_item_content).getVisibility());
        assertEquals(View.GONE, of(locked).heights_item_floors_cnt.getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.heights_item_tag).getVisibility());
    }

    @Test
    public void photosGetTheLayoutTheirCountAndSizesCall() throws Exception {
        Host.postPhotos("ann@demo.example", "strip", null, "10x10", "10x10", "10x10", "10x10", "10x10");
        Host.postPhotos("ann@demo.example", "tall first", null, "300x600", "400x300", "400x300");
        Host.postPhotos("ann@demo.example", "wide first", null, "600x300", "300x600", "300x600");
        Host.postPhotos("ann@demo.example", "mixed two", null, "600x300", "300x600");
        Host.postPhotos("ann@demo.example", "two tall", null, "300x600", "300x600");
        Host.postPhotos("ann@demo.example", "two wide", null, "600x300", "600x300");
        Host.postPhotos("ann@demo.example", "one", null, "400x300");
        open();
        assertTrue(rows(7));
        // Indexed by row, newest first: row 0 is one photo, rows 1 to 3 the two-photo posts (two
        // wide gets 2v, two tall and mixed two get 2h), rows 4 and 5 the three-photo posts (wide
        // first 3v, tall first 3h), and row 6 the five-photo strip in the default layout.
        int[] layouts = {R.id.photo_layout1, R.id.photo_layout2v, R.id.photo_layout2h, R.id.photo_layout2h,
                R.id.photo_layout3v, R.id.photo_layout3h, R.id.photo_layout_defalut};
        // For each row exactly its expected layout must be visible and every other one gone.
        int[] all = {R.id.photo_layout1, R.id.photo_layout2h, R.id.photo_layout2v, R.id.photo_layout3h,
                R.id.photo_layout3v, R.id.photo_layout_defalut};
        for (int i = 0; i < layouts.length; i++) {
            View row = row(i);
            for (int id : all) {
                assertEquals("row " + i, id == layouts[i] ? View.VISIBLE : View.GONE,
                        row.findViewById(id).getVisibility());
            }
        }
        // The default layout's first child holds one view per photo, five here, and the count text
        // reads "5 photos", while the single-photo row hides the count container.
        View strip = row(6);
        assertEquals("5 photos", text(strip, R.id.post_photo_count_text));
        assertEquals(5, ((ViewGroup) ((ViewGroup) strip.findViewById(R.id.photo_layout_defalut))
                .getChildAt(0)).getChildCount());
        assertEquals(View.GONE, row(0).findViewById(R.id.listitem_post_photo_count_text_container)
                .getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPageAndAShortPageEndsPaging() throws Exception {
        // Thirty heads, t30 newest: the first page holds 25, and selecting the last row loads a
        // second page with the other 5.
        for (int i = 1; i <= 30; i++) {
            post("ann@demo.example", "t" + i, "");
        }
        open();
        assertTrue(rows(25));
        assertEquals("t30", item(0).getTitle());
        list.setSelection(24);
        assertTrue(rows(30));
        assertEquals("t1", item(29).getTitle());

        // t31 now exists on the backend, but the short page of 5 ended paging, so selecting the
        // end again must leave the count at 30.
        post("ann@demo.example", "t31", "");
        list.setSelection(29);
        // waitUntil serves here as a one-second looper pump; its result is ignored.
        long settle = System.currentTimeMillis() + 1000;
        Host.waitUntil(() -> System.currentTimeMillis() > settle);
        assertEquals(30, list.getAdapter().getCount());

        // A refresh and a search each page anew from their first page.
        surf().onRefreshStarted(list);
        // At least 25, because both pages may already be in by the time this is checked; 31 posts
        // page as 25 and then 6.
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() >= 25));
        list.setSelection(24);
        assertTrue(rows(31));
        // The query "t" matches all 31 titles, so search pages 25 and then 6 just as the refresh
        // does.
        MenuItem search = shadowOf(main).getOptionsMenu().findItem(R.id.menu_search_heights);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("t", false);
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() >= 25));
        list.setSelection(24);
        assertTrue(rows(31));
    }

    /**
     * Looks up the list fragment by its container id, so it only works after open.
     */
    private HeightsSurf surf() {
        return (HeightsSurf) main.getFragmentManager().findFragmentById(R.id.heights_surf_tab);
    }

    @Test
    public void aStalledServerTimesOutAndStopsTheRefresh() throws Exception {
        // The handler neither answers nor closes the exchange, so only the socket timeout, cut to
        // 500 ms, can end the app's first load.
        HttpServer stalled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stalled.createContext("/", exchange -> { });
        stalled.start();
        Constants.SYS_URL = "http://127.0.0.1:" + stalled.getAddress().getPort() + "/twnm";
        int socketTimeout = Constants.TIMEOUT_SOCKET;
        Constants.TIMEOUT_SOCKET = 500;
        try {
            open();
            // The refresh flag is set once the activity is up and must clear when the timeout ends
            // the load.
            assertTrue(surf().isRefreshing);
            assertTrue(Host.waitUntil(() -> !surf().isRefreshing));
        } finally {
            // Restored in finally so a failure here cannot leave the short timeout for later
            // tests.
            Constants.TIMEOUT_SOCKET = socketTimeout;
            stalled.stop(0);
        }
    }

    @Test
    public void pullingTheListDownReloadsTheFirstPage() throws Exception {
        post("ann@demo.example", "first", "");
        open();
        assertTrue(rows(1));
        post("ann@demo.example", "second", "");

        // The pull is a down at y 10 on the list's parent, then a move half the layout's height
        // lower 50 ms later.
        ViewGroup layout = (ViewGroup) list.getParent();
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 20,
                10 + layout.getHeight() / 2f, 0));
        // Passes only once the reload shows both posts, with the newer "second" first.
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 2
                && "second".equals(item(0).getTitle())));
    }

    @Test
    public void latestFloorsListsThreadsByTheirLatestReplyAndIsKept() throws Exception {
        // Only Busy, id 2, gets a reply, so the latest floors list shows just Busy, with the
        // reply's author, text and tag.
        post("ann@demo.example", "Quiet", "no replies");
        post("ann@demo.example", "Busy", "head");
        post("bob@demo.example", "", "bob's reply", "threadid", "2", "country", "JP");
        open();
        assertTrue(rows(2));

        shadowOf(main).clickMenuItem(R.id.latest_floors);
        assertTrue(rows(1));
        assertEquals("Latest floors", main.getActionBar().getTitle());
        // The mode is stored under latest_floors, so a finish and relaunch open in it, and
        // choosing default_heights sets it back to false.
        assertTrue(PrefUtils.getBoolean("latest_floors", false));
        View row = row(0);
        assertEquals("Busy", text(row, R.id.heights_item_title));
        assertEquals("bob", text(row, R.id.buddy_name_view));
        assertEquals("bob's reply", text(row, R.id.heights_item_content));
        assertEquals(View.VISIBLE, row.findViewById(R.id.heights_item_tag).getVisibility());
        assertEquals(View.GONE, of(row).heights_item_flag.getVisibility());

        main.finish();
        open();
        assertTrue(rows(1));
        assertEquals("Latest floors", main.getActionBar().getTitle());
        shadowOf(main).clickMenuItem(R.id.default_heights);
        assertTrue(rows(2));
        assertEquals("Heights", main.getActionBar().getTitle());
        assertFalse(PrefUtils.getBoolean("latest_floors", true));
    }

    @Test
    public void searchSendsTheWordsAndClosingListsEverything() throws Exception {
        post("ann@demo.example", "Alps peak", "");
        post("ann@demo.example", "Sea", "");
        open();
        assertTrue(rows(2));
        Menu menu = shadowOf(main).getOptionsMenu();
        MenuItem item = menu.findItem(R.id.menu_search_heights);
        item.expandActionView();
        // Quick typing: only the last words' rows are listed.
        ((SearchView) item.getActionView()).setQuery("a", false);
        ((SearchView) item.getActionView()).setQuery("peak", false);
        // Only "Alps peak" matches, and the title gains " - " plus the query.
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 1
                && "Alps peak".equals(item(0).getTitle())));
        assertEquals("Heights - peak", main.getActionBar().getTitle());

        // Collapsing the search view lists both posts again.
        item.collapseActionView();
        assertTrue(rows(2));
    }

    @Test
    public void likeAndUnlikeFromTheRowWhenSignedIn() throws Exception {
        // Registers ann and stores her login, so the like clicks below are sent as her.
        Host.signIn("ann@demo.example", "Ann");
        post("bob@demo.example", "Peak", "");
        open();
        assertTrue(rows(1));

        // The item's like count changes only after the backend answers, so the test waits on it,
        // then rebuilds the row to read its count text and colour.
        views(0).heights_item_likes.performClick();
        assertTrue(Host.waitUntil(() -> item(0).getLikes() == 1));
        View liked = row(0);
        assertEquals("1", of(liked).heights_item_likes_cnt.getText().toString());
        assertEquals(0xff108ac6, of(liked).heights_item_likes.getCurrentTextColor());
        // The backend's like list for post 1, type 0, shows the like stored under ann's id and
        // name.
        assertEquals("[{\"ownerid\":\"ann@demo.example\",\"ownername\":\"Ann\"}]",
                Host.post("/heightsLikeList", "id", "1", "type", "0"));

        of(liked).heights_item_likes.performClick();
        assertTrue(Host.waitUntil(() -> item(0).getLikes() == 0));
        View unliked = row(0);
        assertEquals(View.GONE, of(unliked).heights_item_likes_cnt.getVisibility());
        assertEquals(0xff9ea3af, of(unliked).heights_item_likes.getCurrentTextColor());
        assertEquals("[]", Host.post("/heightsLikeList", "id", "1", "type", "0"));

        // A refresh before the like's answer is handled lists the post as the backend has it.
        of(unliked).heights_item_likes.performClick();
        // Polls the backend directly, up to 200 times 20 ms, until the third like is stored, then
        // refreshes before the looper runs the app's answer; the refreshed item must show the
        // backend's one like.
        for (int i = 0; i < 200 && Host.post("/heightsLikeList", "id", "1", "type", "0").equals("[]"); i++) {
            Thread.sleep(20);
        }
        surf().onRefreshStarted(list);
        assertTrue(Host.waitUntil(() -> list.getAdapter().getCount() == 1 && item(0).getLikes() == 1));
    }

    @Test
    public void likeWhenSignedOutAsksToSignIn() throws Exception {
        post("bob@demo.example", "Peak", "");
        open();
        assertTrue(rows(1));
        // Signed out, the click only shows a toast asking to sign in.
        views(0).heights_item_likes.performClick();
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportingAPostReachesTheBackend() throws Exception {
        post("bob@demo.example", "Spam", "");
        open();
        assertTrue(rows(1));
        // The flag opens a list dialog whose first choice reports. The backend then records an
        // array with the post id at index 1 and the reported owner at index 2.
        views(0).heights_item_flag.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Report inappropriate", dialog.getListView().getAdapter().getItem(0));
        shadowOf(dialog).clickOnItem(0);
        assertEquals("Report submitted", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.waitUntil(() -> backend.reports.size() == 1));
        assertEquals("1", backend.reports.get(0)[1]);
        assertEquals("bob@demo.example", backend.reports.get(0)[2]);
    }

    @Test
    public void rowsOpenTheThreadAndTheComposer() throws Exception {
        post("bob@demo.example", "Peak", "");
        open();
        assertTrue(rows(1));
        View row = row(0);
        // A row click opens the thread with the post as the heightsObj extra, the floors view
        // opens the composer with the same post, and the new-heights menu opens it with no post.
        list.performItemClick(row, 0, 0);
        Intent thread = shadowOf(main).getNextStartedActivity();
        assertEquals(HeightsSurfDetail.class.getName(), thread.getComponent().getClassName());
        assertEquals("Peak", ((HeightsObj) thread.getParcelableExtra("heightsObj")).getTitle());

        of(row).heights_item_floors.performClick();
        Intent reply = shadowOf(main).getNextStartedActivity();
        assertEquals(Composer.class.getName(), reply.getComponent().getClassName());
        assertEquals(1, ((HeightsObj) reply.getParcelableExtra("heightsObj")).getId());

        shadowOf(main).clickMenuItem(R.id.menu_new_heights);
        Intent compose = shadowOf(main).getNextStartedActivity();
        assertEquals(Composer.class.getName(), compose.getComponent().getClassName());
        assertFalse(compose.hasExtra("heightsObj"));
    }
}
