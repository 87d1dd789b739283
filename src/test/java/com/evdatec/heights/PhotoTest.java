/*
 * Drives the Photo viewer in two modes: opened from a feed post, and opened with a list of local
 * files while composing. The open helper builds the viewer from an Intent and stores its pager and
 * title view in fields that later assertions and currentPage read, so it must run first. The tests
 * check the "n/total" title, stepping back page by page, hiding and showing the bars, reloading
 * after recreation, the round trip through the Photos grid for a result, and the paths handed back
 * after deleting.
 */
package com.evdatec.heights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.evdatec.heights.ui.HeightsViewHolder;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class PhotoTest extends WithBackend {

    private Activity photo;
    private ViewPager pager;
    private TextView title;

    private void open(Intent intent) {
        // setup runs the activity through create, start and resume, so the views looked up next
        // already exist.
        photo = Robolectric.buildActivity(Photo.class, intent).setup().get();
        pager = photo.findViewById(R.id.viewPager);
        title = photo.findViewById(R.id.topic_title);
    }

    /** Taps the second photo of the feed's first post, as a user does. */
    private Intent tapSecondPhotoInTheFeed() throws Exception {
        // Posts two photos by Bob, each given as 300x600; the width of 300 asserted later matches
        // the first number.
        Host.postPhotos("bob@demo.example", "Peak", null, "300x600", "300x600");
        Activity main = Host.launch();
        ListView feed = main.findViewById(android.R.id.list);
        assertTrue(Host.waitUntil(() -> feed.getAdapter().getCount() == 1));
        HeightsViewHolder row = (HeightsViewHolder) feed.getAdapter().getView(0, null, feed).getTag();
        // Child 1 of the two-photo layout is the second photo, which is why the viewer opens at
        // item 1 with the title "2/2 @bob".
        row.photo_layout2h.getChildAt(1).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void photoViewerLoadsThePhotoAndTogglesItsBarsAndBackSteps() throws Exception {
        Intent intent = tapSecondPhotoInTheFeed();
        assertEquals(Photo.class.getName(), intent.getComponent().getClassName());
        open(intent);
        assertEquals("2/2 @bob", title.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        // The delete button stays hidden for photos from the feed; only the composing mode shows
        // it.
        assertEquals(View.GONE, photo.findViewById(R.id.deleteBtn).getVisibility());

        View page = currentPage();
        SubsamplingScaleImageView image = page.findViewById(R.id.imageView);
        ProgressWheel progress = page.findViewById(R.id.progress);
        // The progress wheel is expected to be gone only once the image has decoded.
        assertTrue(Host.waitUntil(image::hasImage));
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(300, image.getSWidth());

        // The first tap hides both bars as INVISIBLE, which keeps their space, and the second tap
        // shows them again.
        image.performClick();
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.footerBar).getVisibility());
        assertEquals(View.INVISIBLE, photo.findViewById(R.id.headerBar).getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, photo.findViewById(R.id.headerBar).getVisibility());

        // Back on page 1 steps to page 0 instead of closing; only Back on page 0 finishes the
        // viewer.
        photo.onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2 @bob", title.getText().toString());
        photo.onBackPressed();
        assertTrue(photo.isFinishing());
    }

    @Test
    public void pagesComeBackWithTheirPhotoWhenTheSystemRecreatesTheViewer() throws Exception {
        ActivityController<Photo> viewer = Robolectric.buildActivity(Photo.class, tapSecondPhotoInTheFeed()).setup();
        photo = viewer.get();
        pager = photo.findViewById(R.id.viewPager);
        assertTrue(Host.waitUntil(((SubsamplingScaleImageView) currentPage().findViewById(R.id.imageView))::hasImage));
        // recreate builds a new activity instance, so the pager field is read again and the shown
        // page must load its image anew.
        photo = viewer.recreate().get();
        pager = photo.findViewById(R.id.viewPager);
        SubsamplingScaleImageView image = currentPage().findViewById(R.id.imageView);
        assertTrue(Host.waitUntil(image::hasImage));
        assertEquals(300, image.getSWidth());
    }

    /**
     * ViewPager keeps neighbouring pages as children; the shown one is the child whose left edge
     * equals the pager's scroll offset, e.g. with width w on item 1 both are w.
     */
    private View currentPage() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() - pager.getScrollX() == 0) {
                return page;
            }
        }
        // Fails the test instead of returning null, so callers can use the page directly.
        throw new AssertionError("no page shown");
    }

    @Test
    public void gridButtonOpensPhotosAndATapTurnsToThatPhoto() throws Exception {
        open(tapSecondPhotoInTheFeed());
        photo.findViewById(R.id.gridBtn).performClick();
        ShadowActivity.IntentForResult request = shadowOf(photo).getNextStartedActivityForResult();
        assertEquals(Photos.class.getName(), request.intent.getComponent().getClassName());

        ActivityController<Photos> photos = Robolectric.buildActivity(Photos.class, request.intent).setup();
        GridView grid = photos.get().findViewById(R.id.grid_view);
        assertEquals(2, grid.getAdapter().getCount());
        // Tapping the first cell finishes Photos; receiveResult then hands its result code and
        // intent to the viewer, which turns to item 0.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        assertTrue(photos.get().isFinishing());
        shadowOf(photo).receiveResult(request.intent, shadowOf(photos.get()).getResultCode(),
                shadowOf(photos.get()).getResultIntent());
        assertEquals(0, pager.getCurrentItem());
        assertEquals("1/2 @bob", title.getText().toString());
    }

    @Test
    public void deletingWhileComposingReturnsTheRemainingPhotos() {
        String[] files = {"/sdcard/a.jpg", "/sdcard/b.jpg", "/sdcard/c.jpg"};
        // Composing mode gets file paths under "photos" and a start index under "position", and
        // its title carries no owner.
        open(new Intent().putExtra("photos", files).putExtra("position", 1));
        assertEquals(View.VISIBLE, photo.findViewById(R.id.deleteBtn).getVisibility());
        assertEquals("2/3", title.getText().toString());

        // Deleting item 1 of three leaves a.jpg and c.jpg, and the title then reads "1/2".
        photo.findViewById(R.id.deleteBtn).performClick();
        assertEquals("1/2", title.getText().toString());
        photo.findViewById(R.id.back).performClick();
        assertArrayEquals(new String[]{"/sdcard/a.jpg", "/sdcard/c.jpg"},
                shadowOf(photo).getResultIntent().getStringArrayExtra("photos"));

        // The system Back key on the first photo hands the remaining photos back too.
        open(new Intent().putExtra("photos", files).putExtra("position", 1));
        // After the delete the viewer is on page 0, so this Back finishes rather than stepping.
        photo.findViewById(R.id.deleteBtn).performClick();
        photo.onBackPressed();
        assertTrue(photo.isFinishing());
        assertArrayEquals(new String[]{"/sdcard/a.jpg", "/sdcard/c.jpg"},
                shadowOf(photo).getResultIntent().getStringArrayExtra("photos"));

        // With no position extra and a single photo, deleting it finishes the viewer at once with
        // RESULT_OK and an empty path array.
        open(new Intent().putExtra("photos", new String[]{"/sdcard/a.jpg"}));
        photo.findViewById(R.id.deleteBtn).performClick();
        assertTrue(photo.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        assertEquals(0, shadowOf(photo).getResultIntent().getStringArrayExtra("photos").length);
    }
}
