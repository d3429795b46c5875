/*
 * A SwipeRefreshLayout that lets a pull-down gesture start a refresh only when the given
 * ListFragment's list cannot scroll any further toward its top.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class ListFragmentSwipeRefreshLayout extends SwipeRefreshLayout {

    private Context _c;
    private ListFragment _lf;

    public ListFragmentSwipeRefreshLayout(Context context, ListFragment listFragment) {
        super(context);
        _lf = listFragment;
    }

    @Override
    public boolean canChildScrollUp() {
        ListView listView = _lf.getListView();

        // A hidden or gone list reports false, so the pull gesture goes to the refresh layout
        // instead of the list.
        if (listView.getVisibility() == View.VISIBLE) {
            return canListViewScrollUp(listView);
        } else {
            return false;
        }
    }

    private static boolean canListViewScrollUp(ListView listView) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // On versions before Jelly Bean the list can scroll up if it has rows and either its
            // first visible row is past position zero or that row's top sits above the top
            // padding.
            return listView.getChildCount() > 0 && (listView.getFirstVisiblePosition() > 0 || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
    }

}
