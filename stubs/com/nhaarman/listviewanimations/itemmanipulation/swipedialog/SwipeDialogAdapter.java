/*
 * Only one row at a time is the confirm layout, the one at mDialogPosition; showDialog sets it and
 * refreshes the list, and getView inflates or reuses that layout there, passing other rows to the
 * wrapped adapter without any recycled view that holds the confirm id.
 */
package com.nhaarman.listviewanimations.itemmanipulation.swipedialog;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.nhaarman.listviewanimations.BaseAdapterDecorator;

/**
 * Stand-in for ListViewAnimations' SwipeDialogAdapter, which is in no published version. A row
 * swiped sideways (or long-pressed) is replaced by the given confirm layout; its confirm button
 * hands the position to the ConfirmItemCallback, its cancel button brings the row back.
 */
public class SwipeDialogAdapter extends BaseAdapterDecorator {

    public interface ConfirmItemCallback {
        void confirmItem(int position);
    }

    private final int mLayoutId;
    private final int mConfirmId;
    private final int mCancelId;
    private ConfirmItemCallback mConfirmItemCallback;
    private int mDialogPosition = AdapterView.INVALID_POSITION;

    public SwipeDialogAdapter(BaseAdapter baseAdapter, int layoutId, int confirmId, int cancelId) {
        super(baseAdapter);
        mLayoutId = layoutId;
        mConfirmId = confirmId;
        mCancelId = cancelId;
    }

    public void setConfirmItemCallback(ConfirmItemCallback callback) {
        mConfirmItemCallback = callback;
    }

    @Override
    public void setAbsListView(final AbsListView listView) {
        super.setAbsListView(listView);
        listView.setOnItemLongClickListener((parent, view, position, id) -> {
            showDialog(position);
            return true;
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            private float mDownX;
            private int mDownPosition;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mDownX = event.getX();
                    mDownPosition = listView.pointToPosition((int) event.getX(), (int) event.getY());
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && mDownPosition != AdapterView.INVALID_POSITION
                        && Math.abs(event.getX() - mDownX) > v.getWidth() / 3f) {
                    // A swipe, not a click: cancel the list's own gesture and show the dialog row
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    listView.onTouchEvent(event);
                    showDialog(mDownPosition);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        boolean isDialogView = convertView != null && convertView.findViewById(mConfirmId) != null;
        if (position != mDialogPosition) {
            return super.getView(position, isDialogView ? null : convertView, parent);
        }
        View view = isDialogView ? convertView : LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        view.findViewById(mConfirmId).setOnClickListener(v -> {
            showDialog(AdapterView.INVALID_POSITION);
            if (mConfirmItemCallback != null) mConfirmItemCallback.confirmItem(position);
        });
        view.findViewById(mCancelId).setOnClickListener(v -> showDialog(AdapterView.INVALID_POSITION));
        return view;
    }

    private void showDialog(int position) {
        mDialogPosition = position;
        notifyDataSetChanged();
    }
}
