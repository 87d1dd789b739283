/*
 * Part of a small replacement for the ActionBar-PullToRefresh library, which no registry here
 * serves: sets up a PullToRefreshLayout around a fragment's views.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    /**
     * The activity is ignored here; the real library puts its header over the action bar.
     */
    public static SetupWizard from(Activity activity) {
        return new SetupWizard();
    }

    public static class SetupWizard {
        private ViewGroup viewGroup;
        private int[] pullableIds;
        private OnRefreshListener listener;

        /** The views of viewGroup move into the layout, which takes their place. */
        public SetupWizard insertLayoutInto(ViewGroup viewGroup) {
            this.viewGroup = viewGroup;
            return this;
        }

        public SetupWizard theseChildrenArePullable(int... ids) {
            this.pullableIds = ids;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            this.listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            if (viewGroup != null) {
                while (viewGroup.getChildCount() > 0) {
                    View child = viewGroup.getChildAt(0);
                    ViewGroup.LayoutParams params = child.getLayoutParams();
                    viewGroup.removeViewAt(0);
                    layout.addView(child, params);
                }
                viewGroup.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            layout.setup(pullableIds, listener);
        }
    }
}
