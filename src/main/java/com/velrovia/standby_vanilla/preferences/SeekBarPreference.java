/*
 * Preference that adds a SeekBar under the standard title view and keeps the shown value in
 * mValue. setMax and setValue change only the display and rebind through notifyChanged, while user
 * moves go through the change listener and are persisted. The bar is found again on each bind by
 * its android.R.id.progress id.
 */
package com.velrovia.standby_vanilla.preferences;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Preference with a SeekBar under its title. Every move by the user stores the value as an int
 * under the key; releasing the bar calls the callback set with onStopTrackingTouchListener.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

    private int mMax = 100;
    private int mValue;
    private Handler.Callback mStopTrackingTouchCallback;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        mMax = max;
        notifyChanged();
    }

    /**
     * Does not persist; only user moves call persistInt.
     */
    public void setValue(int value) {
        mValue = value;
        notifyChanged();
    }

    /**
     * The callback gets an empty Message, so it learns only that the drag ended.
     */
    public void onStopTrackingTouchListener(Handler.Callback callback) {
        mStopTrackingTouchCallback = callback;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        SeekBar bar = new SeekBar(getContext());
        // The id lets onBindView find the bar inside the recycled row view.
        bar.setId(android.R.id.progress);
        layout.addView(bar);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        SeekBar bar = view.findViewById(android.R.id.progress);
        // Detached while max and progress are set so these programmatic changes do not reach
        // onProgressChanged.
        bar.setOnSeekBarChangeListener(null);
        // Max goes first because progress is clamped to the current max: with value 150 and an old
        // max of 100, setting progress first would leave 100.
        bar.setMax(mMax);
        bar.setProgress(mValue);
        bar.setEnabled(isEnabled());
        bar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A change listener returning false vetoes the move, so neither mValue nor the stored int
        // changes.
        if (fromUser && callChangeListener(progress)) {
            mValue = progress;
            persistInt(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mStopTrackingTouchCallback != null) {
            mStopTrackingTouchCallback.handleMessage(Message.obtain());
        }
    }
}
