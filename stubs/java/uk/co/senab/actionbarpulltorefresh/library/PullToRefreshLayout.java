/*
 * Part of a small replacement for the ActionBar-PullToRefresh library, which no registry here
 * serves. A pull down on a pullable child that sits at its top calls the listener; while
 * refreshing, a thin progress line shows along the top.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Unlike the library, which shows its pull and refresh progress in a header view laid over the
 * action bar, this stub shows nothing while the finger moves and, once refreshing starts, only a
 * thin indeterminate progress line along the top of its own content.
 */
public class PullToRefreshLayout extends FrameLayout {

    private final ProgressBar progressLine;
    private int[] pullableIds = new int[0];
    private OnRefreshListener listener;
    private View pulled;
    private float downY;
    private boolean refreshing;

    public PullToRefreshLayout(Context context) {
        super(context);
        progressLine = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressLine.setIndeterminate(true);
        progressLine.setVisibility(View.GONE);
        int height = (int) (4 * getResources().getDisplayMetrics().density);
        super.addView(progressLine, -1, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
    }

    void setup(int[] pullableIds, OnRefreshListener listener) {
        this.pullableIds = pullableIds == null ? new int[0] : pullableIds;
        this.listener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The progress line stays the last child, drawn over the content.
        super.addView(child, index < 0 ? getChildCount() - 1 : index, params);
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        progressLine.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pulled = pullableAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (pulled != null && !refreshing && !pulled.canScrollVertically(-1)
                        && event.getY() - downY > getHeight() / 4f) {
                    View view = pulled;
                    pulled = null;
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onRefreshStarted(view);
                    }
                    return true;
                }
                break;
            default:
                pulled = null;
                break;
        }
        return false;
    }

    private View pullableAt(float x, float y) {
        for (int id : pullableIds) {
            View view = findViewById(id);
            if (view != null && view.isShown()) {
                int[] here = new int[2];
                int[] there = new int[2];
                getLocationInWindow(here);
                view.getLocationInWindow(there);
                float left = x + here[0] - there[0];
                float top = y + here[1] - there[1];
                if (left >= 0 && top >= 0 && left < view.getWidth() && top < view.getHeight()) {
                    return view;
                }
            }
        }
        return null;
    }
}
