/*
 * Adds a hidden, rounded count label on top of an existing view. The constructor styles the badge
 * and takes the target out of its parent. It then puts the target and the badge into a new
 * FrameLayout, placed at the target's old index with the target's old layout params, and pins the
 * badge to the top right. Later calls change the badge's colour, corner or visibility.
 */
package com.evdatec.heights.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count drawn over a corner of its target view. The target is wrapped in a frame that
 * holds both; the badge starts hidden.
 */
public class BadgeView extends TextView {

    private final GradientDrawable background = new GradientDrawable();

    public BadgeView(Context context, View target) {
        super(context);
        // This is 4 dp in pixels: at density 2 it is 8, which gives 16-pixel side padding and a
        // 24-pixel corner radius.
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(padding * 2, 0, padding * 2, 0);
        background.setCornerRadius(padding * 3);
        setBackground(background);
        setVisibility(View.GONE);

        // The target must already sit in a parent ViewGroup, or getParent gives nothing to wrap it
        // in.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams params = target.getLayoutParams();
        parent.removeView(target);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(target);
        frame.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The frame takes over the target's slot and layout params, so the parent lays it out
        // where the target used to be.
        parent.addView(frame, index, params);
        setBadgePosition(2);
    }

    public void setBadgeBackgroundColor(int color) {
        background.setColor(color);
    }

    /** 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 centre. */
    public void setBadgePosition(int position) {
        int[] gravity = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT,
                Gravity.BOTTOM | Gravity.LEFT, Gravity.BOTTOM | Gravity.RIGHT, Gravity.CENTER};
        // The cast relies on the FrameLayout params the badge got when it was added to its frame.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // position must be 1 to 5; any other value throws ArrayIndexOutOfBoundsException. For
        // example, 2 reads index 1, which is TOP|RIGHT.
        params.gravity = gravity[position - 1];
        setLayoutParams(params);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
