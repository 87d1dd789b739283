/*
 * View that starts its background frame animation when attached to a window and stops it when
 * detached, so the animation runs only while shown.
 */
package com.evdatec.heights.ui;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;

public class IgAutoAnimationView extends View {

    public IgAutoAnimationView(Context context) {
        super(context);
    }

    public IgAutoAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IgAutoAnimationView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Requires the background to be an AnimationDrawable; any other background makes the cast
     * throw.
     */
    @Override
    protected void onAttachedToWindow() {
        ((AnimationDrawable) getBackground()).start();
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        ((AnimationDrawable) getBackground()).stop();
        super.onDetachedFromWindow();
    }
}
