/*
 * Tests the More tab, index 3 of the main screen: the version row, the guide pages, rows that hand
 * over to other apps, the cache size and its clearing, and the single-photo-pick checkbox.
 * openMore must run before tap and cacheSize, which read the main field it sets. Cache sizes come
 * from files the test writes into the app's cache directory before the screen measures them.
 */
package com.evdatec.heights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdatec.heights.util.Constants;
import com.evdatec.heights.util.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class SettingsTest extends WithBackend {

    private Activity main;

    private void openMore() throws Exception {
        main = Host.launch();
        Main.mTabHost.setCurrentTab(3);
    }

    /**
     * Returns the intent the click started, or null when the row started nothing.
     */
    private Intent tap(int row) {
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Writes the given number of zero bytes; the try block closes the stream so the full size is
     * on disk before the screen measures it.
     */
    private static void cacheFile(String name, int bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getCacheDir(), name))) {
            out.write(new byte[bytes]);
        }
    }

    private String cacheSize() {
        return ((TextView) main.findViewById(R.id.txt_theme_value)).getText().toString();
    }

    @Test
    public void showsTheVersionFromTheManifest() throws Exception {
        openMore();
        assertEquals("1.0", ((TextView) main.findViewById(R.id.config_nid_title_desc)).getText().toString());
    }

    @Test
    public void guideRowOpensThePagesWithADotForEach() throws Exception {
        openMore();
        Intent guide = tap(R.id.area_my_info);
        assertEquals(GuidePages.class.getName(), guide.getComponent().getClassName());
        Activity pages = Robolectric.buildActivity(GuidePages.class, guide).setup().get();
        ViewPager pager = pages.findViewById(R.id.func_pager);
        LinearLayout dots = pages.findViewById(R.id.pages_footer);
        assertEquals(4, pager.getAdapter().getCount());
        // One dot per guide page, four of each.
        assertEquals(4, dots.getChildCount());
        // The dot of the current page is black and the others white: after turning to page 2, dot
        // 2 is black and dot 0 white.
        assertEquals(R.drawable.guide_dot_black, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable())
                .getCreatedFromResId());
        pager.setCurrentItem(2);
        assertEquals(R.drawable.guide_dot_black, shadowOf(((ImageView) dots.getChildAt(2)).getDrawable())
                .getCreatedFromResId());
        assertEquals(R.drawable.guide_dot_white, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable())
                .getCreatedFromResId());
        ImageView page = (ImageView) pager.getChildAt(0);
        assertEquals(R.drawable.guide1en, shadowOf(page.getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void guideShowsTheTaiwanPicturesInThatLocale() throws Exception {
        openMore();
        Activity pages = Robolectric.buildActivity(GuidePages.class, tap(R.id.area_my_info)).setup().get();
        ImageView page = (ImageView) ((ViewPager) pages.findViewById(R.id.func_pager)).getChildAt(0);
        assertEquals(R.drawable.guide1zh_tw, shadowOf(page.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rateFeedbackAndLinksHandOverToOtherApps() throws Exception {
        openMore();
        // Rate opens a market URI with the "#rate" fragment.
        assertEquals("market://details?id=com.evdatec.heights#rate", tap(R.id.area_rate_app).getDataString());
        Intent mail = tap(R.id.area_feedback);
        // Feedback is addressed to the Gmail package, and its body must carry the version line
        // "Heights ver: 1.0".
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Heights ver: 1.0"));
        assertEquals("http://facebook.com/example.page", tap(R.id.area_facebook_groups).getDataString());
        assertEquals(Constants.SYS_URL + "/app/", tap(R.id.area_apps_groups).getDataString());

        // Without a store app to take it, rate opens nothing and the app stays.
        shadowOf(main.getApplication()).checkActivities(true);
        assertNull(tap(R.id.area_rate_app));
        assertFalse(main.isFinishing());
    }

    @Test
    public void cacheRowShowsTheSizeAndClearsItOnYes() throws Exception {
        cacheFile("a", 2500);
        openMore();
        // 2500 bytes show as 2500 / 1000 = "2.50KB", so a kilobyte here is 1000 bytes, with two
        // decimals.
        assertEquals("2.50KB", cacheSize());

        main.findViewById(R.id.area_theme).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear the cache?", shadowOf(ask).getMessage().toString());
        // No keeps the cache, so the size text must stay "2.50KB" after the dialog closes.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitUntil(() -> !ask.isShowing()));
        assertEquals("2.50KB", cacheSize());

        main.findViewById(R.id.area_theme).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Yes empties the cache directory and the size then reads "0.00" with no unit.
        assertTrue(Host.waitUntil(() -> "0.00".equals(cacheSize())));
        assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().listFiles().length);
    }

    @Test
    public void cacheSizeIsShownInBytesKilobytesOrMegabytes() throws Exception {
        cacheFile("a", 800);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        // Sizes under 1000 bytes show two decimals and no unit: 800 gives "800.00".
        assertEquals("800.00", cacheSize());
        cacheFile("b", 2_499_200);
        // Pausing and resuming measures again: 800 + 2,499,200 = 2,500,000 bytes, shown as
        // "2.50MB".
        controller.pause().resume();
        assertEquals("2.50MB", cacheSize());
    }

    @Test
    public void singlePhotoPickIsShownAndKept() throws Exception {
        // Set before the tab opens so the box starts checked.
        PrefUtils.putBoolean("single_photo_pick", true);
        openMore();
        CheckBox single = main.findViewById(R.id.single_picker);
        assertTrue(single.isChecked());
        single.performClick();
        // Each click flips both the box and the stored preference; the default passed to
        // getBoolean is the opposite of the expected value, so the assertion proves a value was
        // stored.
        assertFalse(PrefUtils.getBoolean("single_photo_pick", true));
        single.performClick();
        assertTrue(PrefUtils.getBoolean("single_photo_pick", false));
    }
}
