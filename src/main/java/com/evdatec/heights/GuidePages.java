/*
 * Shows the guide pictures in a swipeable pager, with a row of dots below where the dot of the
 * page on screen is black and the rest are white. onCreate picks the picture set by locale and
 * adds one ImageView dot per picture to the footer. It then has the pager build its pages on
 * demand from that same array, and repaints the dots on each page change. Dots and pages share the
 * array's length, so dot i always stands for page i.
 */
package com.evdatec.heights;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Locale;

/**
 * The guide: its pictures in a pager, with a dot for each page that marks the one shown.
 */
public class GuidePages extends BaseActivity {

    private static final int[] GUIDES_EN = {R.drawable.guide1en, R.drawable.guide2en,
            R.drawable.guide3en, R.drawable.guide4en};
    private static final int[] GUIDES_ZH_TW = {R.drawable.guide1zh_tw, R.drawable.guide2zh_tw,
            R.drawable.guide3zh_tw, R.drawable.guide4zh_tw};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_pages);

        // Locale's toString joins language and country with an underscore, so only Chinese for
        // Taiwan matches here; zh_CN, or zh with no country, gets the English set.
        final int[] guides = Locale.getDefault().toString().toLowerCase().equals("zh_tw")
                ? GUIDES_ZH_TW : GUIDES_EN;
        final LinearLayout dots = (LinearLayout) findViewById(R.id.pages_footer);
        for (int i = 0; i < guides.length; i++) {
            ImageView dot = new ImageView(this);
            // setPadding takes raw pixels, not dp, so the gap between dots looks narrower on
            // denser screens.
            dot.setPadding(6, 0, 6, 0);
            dots.addView(dot);
        }
        // Page 0 is marked by hand because the pager opens on its first page without firing
        // onPageSelected for it.
        showDot(dots, 0);

        ViewPager pager = (ViewPager) findViewById(R.id.func_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return guides.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView that instantiateItem returned, so the
                // two are compared by identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView page = new ImageView(GuidePages.this);
                page.setImageResource(guides[position]);
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Pages the pager lets go of are removed, so the container holds only the pages
                // near the one shown.
                container.removeView((View) object);
            }
        });
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showDot(dots, position);
            }
        });
    }

    /**
     * Repaints every child of dots: black at index current, white elsewhere. A current outside the
     * range leaves every dot white.
     */
    private static void showDot(LinearLayout dots, int current) {
        for (int i = 0; i < dots.getChildCount(); i++) {
            ((ImageView) dots.getChildAt(i)).setImageResource(
                    i == current ? R.drawable.guide_dot_black : R.drawable.guide_dot_white);
        }
    }
}
