/*
 * Base list tab for the bubble-tab pager. Each subclass supplies its adapter, title, icon and
 * refresh behaviour, while this class installs the adapter once the activity exists and tracks
 * whether the tab is selected. The adapter is created in onActivityCreated, so getListAdapter
 * returns null before that point, and the selection flag changes only through the
 * onFragmentSelected and onFragmentDeselected callbacks.
 */
package com.velrovia.standby_vanilla.common;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.velrovia.standby_vanilla.util.L;
import com.viewpagerindicator.BubbleTabListFragment;

import java.util.Objects;

public abstract class StandByListTabFragment<Model> extends BubbleTabListFragment {
    protected ModelListAdapter<Model> mAdapter;


    /**
     * Starts false and flips only in the selection callbacks below; subclasses read it through
     * isFragmentSelected.
     */
    private boolean mFragmentSelected = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        L.d("onActivityCreated");

        mAdapter = onCreateModelListAdapter(getActivity());
        // Fails fast with a NullPointerException if a subclass returns no adapter, instead of
        // leaving the list with no data source.
        Objects.requireNonNull(mAdapter, "Adapter can not be null!");
        setListAdapter(mAdapter);
    }

    public void setListAdapter(BaseAdapter adapter) {
        super.setListAdapter(adapter);
    }

    abstract public int getTitleId();

    abstract public int getIconId();

    abstract protected ModelListAdapter<Model> onCreateModelListAdapter(Context context);

    abstract public void refresh(boolean showRefreshIndicator);

    abstract public void onRefreshDone();

    @Override
    public void onResume() {
        super.onResume();
        L.d("{0}#onResume");

        // Force a refresh of the menu items
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        L.d("List item clicked");
    }

    @Override
    public ModelListAdapter<Model> getListAdapter() {
        // Returns the typed field instead of the superclass's adapter, so callers get a
        // ModelListAdapter without a cast.
        return mAdapter;
    }

    @Override
    public void onFragmentSelected() {
        L.d("#onFragmentSelected");
        mFragmentSelected = true;
    }

    @Override
    public void onFragmentDeselected() {
        L.d("#onFragmentDeselected");
        mFragmentSelected = false;
    }

    public boolean isFragmentSelected() {
        return mFragmentSelected;
    }
}
