/*
 * Calls three helpers directly under Robolectric: the DatabaseHelper singleton and its download
 * pictures table, the spans and relative age text a Comment builds, and the distance and bearing
 * math in Utils. Each test only checks results through the helpers' own public calls.
 */
package com.evdatec.heights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.evdatec.heights.db.DatabaseHelper;
import com.evdatec.heights.model.Comment;
import com.evdatec.heights.model.User;
import com.evdatec.heights.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The public helpers that no screen calls yet, each through its own public call. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void databaseHelperOpensHeightsDbWithTheDownloadPicturesTable() {
        DatabaseHelper helper = DatabaseHelper.getInstance();
        assertEquals("heights.db", helper.getDatabaseName());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("url", "http://example.test/a.jpg");
        row.put("path", "/cache/a.jpg");
        // The second identical insert must throw a constraint error because url is the key, and
        // the query then finds the one stored path.
        db.insertOrThrow("download_pictures_table", null, row);
        try {
            db.insertOrThrow("download_pictures_table", null, row);
            throw new AssertionError("url is the primary key");
        } catch (SQLiteConstraintException expected) {
            // a second row with the same url is refused
        }
        try (Cursor cursor = db.query("download_pictures_table", new String[]{"path"}, "url = ?",
                new String[]{"http://example.test/a.jpg"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("/cache/a.jpg", cursor.getString(0));
        }
    }

    @Test
    public void commentShowsTheLinkedBoldNameThenTheTextAndItsAge() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // A comment 30 seconds old: "Ann" spans 0 to 3 with the link colour and bold, and the text
        // after the space has no bold span.
        Comment comment = new Comment(1, "great view", now - 30_000, new User("Ann", null));
        CharSequence text = comment.getFormattedCommentText();
        assertEquals("Ann great view", text.toString());
        Spanned spans = (Spanned) text;
        ForegroundColorSpan colour = spans.getSpans(0, 3, ForegroundColorSpan.class)[0];
        assertEquals(context.getResources().getColor(R.color.link_color), colour.getForegroundColor());
        assertEquals(3, spans.getSpanEnd(colour));
        assertEquals(Typeface.BOLD, spans.getSpans(0, 3, StyleSpan.class)[0].getStyle());
        assertEquals(0, spans.getSpans(4, text.length(), StyleSpan.class).length);

        assertEquals("30 seconds ago", comment.getFormattedDate(context).toString());
        // Only the first value of each pair, the age in ms, is used: 60 s reads as 1 minute, 2 h
        // as 2 hours, 3 days as 3 days, and 15 days as 2 weeks.
        long[][] ages = {{60_000, 1}, {2 * 3_600_000, 2}, {3 * 86_400_000L, 3}, {15 * 86_400_000L, 2}};
        String[] texts = {"1 minute ago", "2 hours ago", "3 days ago", "2 weeks ago"};
        for (int i = 0; i < ages.length; i++) {
            Comment old = new Comment(2, "x", now - ages[i][0], new User("Bob", null));
            assertEquals(texts[i], old.getFormattedDate(context).toString());
        }
    }

    @Test
    public void distanceAndBearingBetweenTwoPoints() {
        // The same point twice gives exactly 0, with no tolerance.
        assertEquals(0, Utils.distance(25.03, 121.56, 25.03, 121.56), 0);
        // One degree of longitude along the equator, 111,319 m, within the 0.5% that the single,
        // not iterated, pass of the formula allows.
        assertEquals(111_319, Utils.distance(0, 0, 0, 1), 560);
        // Taipei 101 to Tokyo Tower, about 2,100 km.
        assertEquals(2_100_000, Utils.distance(25.0340, 121.5645, 35.6586, 139.7454), 20_000);
        // A third of the equator, past a quarter of the globe: 13,358 km.
        assertEquals(13_358_339, Utils.distance(0, 0, 0, 120), 66_800);

        // bearingP1toP2 is an instance method returning whole degrees with north as 0: one degree
        // north and one east gives 44, not 45, and the way back gives 225.
        Utils utils = new Utils();
        assertEquals(0, utils.bearingP1toP2(0, 0, 1, 0));
        assertEquals(44, utils.bearingP1toP2(0, 0, 1, 1));
        assertEquals(225, utils.bearingP1toP2(1, 1, 0, 0));
        // Due west comes out a hair under 270 and the whole degrees are cut, not rounded.
        assertEquals(269, utils.bearingP1toP2(0, 0, 0, -1));
    }
}
