package com.evdatec.heights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.evdatec.heights.db.dto.HeightsObj;
import com.evdatec.heights.ui.HeightsViewHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

public class ThreadTest extends WithBackend {

    private Activity thread;
    private ListView list;

    private static void reply(String owner, String threadid, String content) throws Exception {
        Host.post("/heightsTxtPost", "ownerid", owner, "ownername", owner.split("@")[0], "os", "droid",
                "title", "", "content", content, "threadid", threadid);
    }

    private void openFromFeed() throws Exception {
        openFromFeed(0);
    }

    /** Opens a thread of the feed with a tap on its row, as a user does. */
    private void openFromFeed(int position) throws Exception {
        Activity main = Host.launch();
        ListView feed = main.findViewById(android.R.id.list);
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() > position));
        feed.performItemClick(feed.getAdapter().getView(position, null, feed), position, 0);
        thread = Robolectric.buildActivity(HeightsSurfDetail.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        list = thread.findViewById(R.id.main_list);
    }

    private boolean rows(int count) {
        return Host.waitUntil(() -> list.getAdapter().getCount() == count);
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private HeightsViewHolder views(int position) {
        return (HeightsViewHolder) row(position).getTag();
    }

    private HeightsObj item(int position) {
        return ((HeightsViewHolder) list.getAdapter().getItem(position)).heightsObj;
    }

    @Test
    public void threadShowsHeadSeparatorAndRepliesOldestFirstAndPages() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        Host.post("/heightsTxtPost", "ownerid", "bob@demo.example", "ownername", "bob", "os", "m01",
                "title", "Summit", "content", "head");
        for (int i = 1; i <= 27; i++) {
            reply(i == 2 ? "ann@demo.example" : "cat@demo.example", "1", "r" + i);
        }
        openFromFeed();
        assertEquals("Summit", thread.getActionBar().getTitle());
        assertTrue(rows(27));
        assertEquals("head", ((TextView) views(0).heights_item_content).getText().toString());
        HeightsViewHolder separator = views(1);
        assertEquals("27 floors", separator.heights_detail_separator.getText().toString());
        assertEquals(View.VISIBLE, separator.heights_type_icon.getVisibility());
        HeightsViewHolder first = views(2);
        assertEquals("r1", first.heights_item_content.getText().toString());
        assertEquals("#2", first.floor_view.getText().toString());
        assertEquals("cat", first.buddy_name_view.getText().toString());
        assertEquals(0xffffd5d5, ((ColorDrawable) row(3).getBackground()).getColor());
        assertNull(row(2).getBackground());
        // A recycled row of her own keeps no highlight for another's post.
        assertNull(list.getAdapter().getView(2, row(3), list).getBackground());

        list.setSelection(26);
        assertTrue(rows(29));
        assertEquals("r27", item(28).getContent());
        list.setSelection(28);
        long settle = System.currentTimeMillis() + 1000;
        Host.waitUntil(() -> System.currentTimeMillis() > settle);
        assertEquals(29, list.getAdapter().getCount());
        // A bot thread offers no reply.
        assertFalse(shadowOf(thread).getOptionsMenu().findItem(R.id.menu_add_floor).isVisible());
    }

    @Test
    public void giftThreadShowsItsGiftsAndAThreadWithoutRepliesHasNoSeparator() throws Exception {
        Host.post("/heightsTxtPost", "ownerid", "giftheights@demo.example", "ownername", "gifts", "os", "droid",
                "title", "Win", "content", "");
        reply("cat@demo.example", "1", "mine");
        Host.post("/heightsTxtPost", "ownerid", "bob@demo.example", "ownername", "bob", "os", "droid",
                "title", "Alone", "content", "");
        openFromFeed();
        assertTrue(rows(1));
        long settle = System.currentTimeMillis() + 500;
        Host.waitUntil(() -> System.currentTimeMillis() > settle);
        assertEquals(1, list.getAdapter().getCount());

        thread.finish();
        openFromFeed(1);
        assertTrue(rows(3));
        HeightsViewHolder gift = views(2);
        assertEquals(View.VISIBLE, gift.heights_item_gift.getVisibility());
        assertEquals(View.VISIBLE, views(1).heights_type_icon.getVisibility());
        assertEquals(View.INVISIBLE, views(0).floor_view.getVisibility());
    }

    @Test
    public void likeTheHeadAndAReplyAndReportFromTheThread() throws Exception {
        Host.signIn("ann@demo.example", "Ann");
        Host.post("/heightsTxtPost", "ownerid", "bob@demo.example", "ownername", "bob", "os", "droid",
                "title", "Peak", "content", "");
        reply("bob@demo.example", "1", "r1");
        openFromFeed();
        assertTrue(rows(3));

        views(0).heights_item_likes.performClick();
        assertTrue(Host.waitUntil(() -> item(0).getLikes() == 1));
        views(2).heights_item_likes.performClick();
        assertTrue(Host.waitUntil(() -> item(2).getLikes() == 1));
        assertEquals("[{\"ownerid\":\"ann@demo.example\",\"ownername\":\"Ann\"}]",
                Host.post("/heightsLikeList", "id", "2", "type", "1"));
        // Bob hears of both likes: the head's and the reply's.
        String notices = Host.post("/heightsActionList", "ownerid", "bob@demo.example");
        assertTrue(notices.contains("\"info6\":\"0\"") && notices.contains("\"info6\":\"1\""));

        views(2).heights_item_likes.performClick();
        assertTrue(Host.waitUntil(() -> item(2).getLikes() == 0));

        views(2).heights_item_flag.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(Host.waitUntil(() -> backend.reports.size() == 1));
        assertEquals("2", backend.reports.get(0)[1]);
    }

    @Test
    public void gridShowsEveryPhotoAndOpensDetailsPhotoAtIt() throws Exception {
        Host.postPhotos("bob@demo.example", "Peak", null, "40x30", "40x30");
        Host.postPhotos("cat@demo.example", "", "1", "30x40", "30x40", "30x40");
        openFromFeed();
        assertTrue(rows(3));

        shadowOf(thread).clickMenuItem(R.id.menu_grid);
        GridView grid = thread.findViewById(R.id.grid_view);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(5, grid.getAdapter().getCount());
        assertEquals(item(2).getImages().split(",")[1], grid.getAdapter().getItem(3));

        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 0);
        Intent open = shadowOf(thread).getNextStartedActivity();
        assertEquals(DetailsPhoto.class.getName(), open.getComponent().getClassName());
        Activity details = Robolectric.buildActivity(DetailsPhoto.class, open).setup().get();
        TextView title = details.findViewById(R.id.topic_title);
        assertTrue(Host.waitUntil(() -> title.getText().length() > 0));
        assertEquals("4/5   2/3 @cat", title.getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.deleteBtn).getVisibility());

        shadowOf(thread).clickMenuItem(R.id.menu_grid);
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void addFloorOpensComposerAndAPostReloadsTheThread() throws Exception {
        Host.post("/heightsTxtPost", "ownerid", "bob@demo.example", "ownername", "bob", "os", "droid",
                "title", "Peak", "content", "");
        openFromFeed();
        assertTrue(rows(1));

        shadowOf(thread).clickMenuItem(R.id.menu_add_floor);
        Intent compose = shadowOf(thread).getNextStartedActivity();
        assertEquals(Composer.class.getName(), compose.getComponent().getClassName());
        assertEquals(1, ((HeightsObj) compose.getParcelableExtra("heightsObj")).getId());

        for (int i = 1; i <= 26; i++) {
            reply("cat@demo.example", "1", i == 1 ? "new floor" : "r" + i);
        }
        shadowOf(thread).receiveResult(compose, Activity.RESULT_OK,
                new Intent().putExtra("returnStatus", "POST_OK"));
        assertTrue(rows(27));
        assertEquals("new floor", item(2).getContent());
        // The reloaded thread pages on as it does at the start.
        list.setSelection(26);
        assertTrue(rows(28));
    }

    @Test
    public void readOnlyThreadHasNoMenu() throws Exception {
        Host.post("/heightsTxtPost", "ownerid", "bob@demo.example", "ownername", "bob", "os", "droid",
                "title", "Peak", "content", "");
        openFromFeed();
        Intent readOnly = new Intent(thread.getIntent()).putExtra("readonly", 1);
        Activity viewer = Robolectric.buildActivity(HeightsSurfDetail.class, readOnly).setup().get();
        assertNull(shadowOf(viewer).getOptionsMenu().findItem(R.id.menu_add_floor));
    }

    @Test
    public void gridPositionsMapAcrossPostsWithoutPhotos() throws Exception {
        Host.postPhotos("bob@demo.example", "Peak", null, "40x30");
        reply("cat@demo.example", "1", "no photo");
        Host.postPhotos("dan@demo.example", "", "1", "30x40", "30x40");
        openFromFeed();
        assertTrue(rows(4));
        GridView grid = thread.findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(item(0).getImages(), grid.getAdapter().getItem(0));
        assertEquals(item(3).getImages().split(",")[0], grid.getAdapter().getItem(1));
        assertNull(grid.getAdapter().getItem(3));

        ArrayList<HeightsObj> posts = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            posts.add(item(i));
        }
        Intent open = new Intent(thread, DetailsPhoto.class).putExtra("position", 0)
                .putParcelableArrayListExtra("heightsObjs", posts);
        Activity details = Robolectric.buildActivity(DetailsPhoto.class, open).setup().get();
        TextView title = details.findViewById(R.id.topic_title);
        assertTrue(Host.waitUntil(() -> title.getText().length() > 0));
        assertEquals("1/3   1/1 @bob", title.getText().toString());
        ((android.support.v4.view.ViewPager) details.findViewById(R.id.viewPager)).setCurrentItem(2);
        assertEquals("3/3   2/2 @dan", title.getText().toString());
    }
}
