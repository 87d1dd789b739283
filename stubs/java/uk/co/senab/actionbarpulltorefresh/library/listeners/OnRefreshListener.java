/*
 * Part of a small replacement for the ActionBar-PullToRefresh library, which no registry here
 * serves: told when the user pulls a list down from its top.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
