/*
 * Pager adapter over a fixed list of BubbleFragment objects, each of which must also be a
 * Fragment. The page count is the list size, and every lookup maps a position to a list index with
 * modulo; titles and icons come from the arguments that BubbleTabFragment.getInstance stores, with
 * empty and zero fallbacks.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BubbleTabPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = BubbleTabPagerAdapter.class.getCanonicalName();
    private Stack<Integer> visited = new Stack<Integer>();

	private final List<? extends BubbleFragment> tabFragments;

	public BubbleTabPagerAdapter(FragmentManager fm, ArrayList<BubbleFragment> tabFragments) {
		super(fm);
		// Kept by reference, not copied, so later edits to the list change what getCount reports.
		this.tabFragments = tabFragments;
	}

	@Override
	public Fragment getItem(int position) {

        Log.d(TAG, "getItem( " + position + ")");

        int index = position % tabFragments.size();

		// Returns the same fragment object on each call rather than creating one.
		Fragment fragment = (Fragment) tabFragments.get(index);

        visited.push(position);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {

        Log.d(TAG, "getPageTitle( " + position + ")");

		int index = position % tabFragments.size();

		Fragment fragment = (Fragment) tabFragments.get(index);

		Bundle args = fragment.getArguments();
		if (args == null) {
			Log.w(TAG, "could not find a tab-title for: " + fragment.getClass().getName());
			return "";
		}

		// May be null if the arguments were set without a title.
		return args.getString("title");
	}

	public int getIconResId(int position) {
		int index = position % tabFragments.size();

		BubbleFragment fragment = tabFragments.get(index);

		Bundle args = ((Fragment) fragment).getArguments();
		if (args == null) {
			Log.w(TAG, "could not find a indicator style for: " + ((Fragment) fragment).getClass().getName());
			return 0;
		}

		return args.getInt("iconId");
	}

	@Override
	public int getCount() {
		return tabFragments.size();
	}

    /**
     * Package-private hook the indicator uses to get each tab's view from its fragment.
     */
    BubbleTabView getBubbleTabView(int position, Context context, int styleId) {
        int index = position % tabFragments.size();
        return tabFragments.get(index).getTabView(context, styleId);
    }
}
