/*
 * Contract a pager page meets: title and icon ids, its tab view, and selection callbacks.
 */
package com.viewpagerindicator;

import android.content.Context;

public interface BubbleFragment
{
	public int getTitleId();
	
	public int getIconId();
	
	public BubbleTabView getTabView(Context context, int styleId);
	
	public void onFragmentSelected();
	
	public void onFragmentDeselected();
}
