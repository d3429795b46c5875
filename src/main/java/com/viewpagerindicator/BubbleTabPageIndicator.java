/*
 * Horizontal strip of BubbleTabViews, one per page of a bound ViewPager whose adapter must be a
 * BubbleTabPagerAdapter. setViewPager has to come first: it installs this view as the pager's page
 * listener and builds the tabs, and setCurrentItem throws before it. Page events are forwarded to
 * the listener set through setOnPageChangeListener, selection marks the matching tab and scrolls
 * it to the centre, and tab clicks move the pager.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.standby.R;

/**
 * This widget implements the dynamic action bar tab behavior that can change
 * across different configurations or circumstances.
 */
public class BubbleTabPageIndicator extends HorizontalScrollView implements ViewPager.OnPageChangeListener {

	/**
	 * Interface for a callback when the selected tab has been reselected.
	 */
	public interface OnTabReselectedListener {
		/**
		 * Callback when the selected tab has been reselected.
		 * 
		 * @param position
		 *            Position of the current center item.
		 */
		void onTabReselected(int position);
	}

	/**
	 * Pending centring scroll; kept so detaching can cancel it and reattaching can post it again.
	 */
	private Runnable mTabSelector;

	private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			BubbleTabView tabView = (BubbleTabView) view;
			// Read before moving the pager so a click on the already-selected tab can be told
			// apart and reported as a reselection.
			final int oldSelected = mViewPager.getCurrentItem();
			final int newSelected = tabView.getIndex();
			mViewPager.setCurrentItem(newSelected);
			if (oldSelected == newSelected && mTabReselectedListener != null) {
				mTabReselectedListener.onTabReselected(newSelected);
			}
		}
	};

	private final IcsLinearLayout mTabLayout;

	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mListener;

	private int mMaxTabWidth;
	private int mSelectedTabIndex;
	private int mStyleId;

	private OnTabReselectedListener mTabReselectedListener;

	public BubbleTabPageIndicator(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BubbleTabPageIndicator(Context context, AttributeSet attrs, int styleId) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);

		Log.i("foo", "style: " + attrs.getStyleAttribute());
		
		// A styleId of zero or less falls back to the default indicator style attribute; the tab
		// layout is built with that same style.
		mStyleId = (styleId > 0 ? styleId : R.attr.vpiBubbleTabPageIndicatorStyle);
		mTabLayout = new IcsLinearLayout(context, mStyleId);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setOnTabReselectedListener(OnTabReselectedListener listener) {
		mTabReselectedListener = listener;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An exact width makes the scroll view fill its viewport, so tabs stretch across when they
		// fit.
		final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		setFillViewport(lockedExpanded);

		final int childCount = mTabLayout.getChildCount();
		if (childCount > 1 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			if (childCount > 2) {
				mMaxTabWidth = (int) (MeasureSpec.getSize(widthMeasureSpec) * 0.4f);
			} else {
				mMaxTabWidth = MeasureSpec.getSize(widthMeasureSpec) / 2;
			}
		} else {
			mMaxTabWidth = -1;
		}

		final int oldWidth = getMeasuredWidth();
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int newWidth = getMeasuredWidth();

		if (lockedExpanded && oldWidth != newWidth) {
			// Recenter the tab display if we're at a new (scrollable) size.
			setCurrentItem(mSelectedTabIndex);
		}
	}

	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		// Cancel any earlier pending scroll so only the latest selection animates.
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
		mTabSelector = new Runnable() {
			public void run() {
				// Posted so it runs after layout, when positions are valid; e.g. left 600 and
				// width 200 in a strip 1000 wide scrolls to 600 - 400 = 200, centring the tab.
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				// Cleared after running so a later attach does not repeat it.
				mTabSelector = null;
			}
		};
		post(mTabSelector);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mTabSelector != null) {
			// Re-post the selector we saved
			post(mTabSelector);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mTabSelector != null) {
			removeCallbacks(mTabSelector);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mListener != null) {
			mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab highlight in step when the pager changes page by swiping.
		setCurrentItem(position);
		if (mListener != null) {
			mListener.onPageSelected(position);
		}
	}

	public void setViewPager(ViewPager view) {
		// Rebinding the same pager is a no-op; a different one first has the old pager's listener
		// removed.
		if (mViewPager == view) {
			return;
		}
		if (mViewPager != null) {
			mViewPager.setOnPageChangeListener(null);
		}
		final PagerAdapter adapter = view.getAdapter();
		if (adapter == null) {
			throw new IllegalStateException("ViewPager does not have adapter instance.");
		}
		mViewPager = view;
		// Replaces any page listener on the pager; other code must register through this view's
		// setOnPageChangeListener to still get events.
		view.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	/**
	 * Must follow setViewPager, whose pager supplies the adapter. Drops all tab views and builds
	 * new ones from the adapter.
	 */
	public void notifyDataSetChanged() {
		mTabLayout.removeAllViews();
		BubbleTabPagerAdapter adapter = (BubbleTabPagerAdapter) mViewPager.getAdapter();
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			BubbleTabView view = adapter.getBubbleTabView(i, getContext(), mStyleId);
			
			view.setTitle(adapter.getPageTitle(i))
					.setIcon(adapter.getIconResId(i))
					.setIndex(i)
					.setFocusable(true);
			
			view.setOnClickListener(mTabClickListener);
			
			// Zero width with weight 1 gives every tab an equal share of the layout width.
			mTabLayout.addView(view, new LinearLayout.LayoutParams(0,
					LayoutParams.MATCH_PARENT, 1));
		}
		// Clamps a stale selection, e.g. index 4 with 3 pages becomes 2; with no pages the index
		// is left as is.
		if (count > 0 && mSelectedTabIndex >= count) {
			mSelectedTabIndex = count - 1;
		}
		setCurrentItem(mSelectedTabIndex);
		requestLayout();
	}

    public void setCurrentItem(int item)
    {
        if (mViewPager == null)
        {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        mSelectedTabIndex = item;
        mViewPager.setCurrentItem(item);

        // An item outside the tab range selects no tab and triggers no scroll.
        final int tabCount = mTabLayout.getChildCount();
        for (int i = 0; i < tabCount; i++)
        {
            final View child = mTabLayout.getChildAt(i);
            final boolean isSelected = i == item;
            child.setSelected(isSelected);
            if (isSelected)
            {
                animateToTab(item);
            }
        }
    }

	public int getSelectedIndex() {
		return mSelectedTabIndex;
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
	}
	
}
