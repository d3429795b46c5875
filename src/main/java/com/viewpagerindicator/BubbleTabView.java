/*
 * Builds one tab of a bubble tab indicator as a FrameLayout that stacks a centered title, an icon
 * and a count badge, with later children drawn over earlier ones so the badge sits on top. Clicks
 * on the full-size title are passed to one stored listener with the tab itself as the source, and
 * a stored index lets callers tell tabs apart.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrovia.standby.R;

public class BubbleTabView extends FrameLayout {

    private int mIndex;

    private OnClickListener mClickListener;

    private TextView mTitleView;
    private ImageView mIconView;
    private BubbleView mBubbleView;

    public BubbleTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        setPadding(0, 0, 0, 0);

        // Title view setup
        mTitleView = new TextView(context, null, defStyle);
        mTitleView.setGravity(Gravity.CENTER);
        addView(mTitleView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Icon view setup
        mIconView = new ImageView(context, null);
        addView(mIconView, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Bubble view setup
        int bubbleStyle = (defStyle == R.attr.vpiBubbleTabPageIndicatorStyle) ? R.attr.vpiTabBubble : R.attr.vpiSubBubble;
        mBubbleView = new BubbleView(context, null, bubbleStyle);
        LayoutParams bubbleParams = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP);
        // Converts 4 dp to pixels with truncation, so density 1.5 gives 6 px and density 2.0 gives
        // 8 px; this is used as the badge's top and right inset.
        int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
        bubbleParams.setMargins(0, margin, margin, 0);
        addView(mBubbleView, bubbleParams);
    }

    public BubbleTabView setTitle(CharSequence titleText) {
        mTitleView.setText(titleText);
        return this;
    }

    public BubbleTabView setIcon(int resId) {
        mIconView.setImageResource(resId);
        return this;
    }

    public BubbleTabView setIndex(int index) {
        mIndex = index;
        return this;
    }

    public int getIndex() {
        return mIndex;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // Only the title view gets a real listener, and the wrapper routes clicks through
        // delegateClick so the registered listener receives this tab, not the inner TextView.
        mClickListener = listener;
        mTitleView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                delegateClick();
            }
        });
    }

    private void delegateClick() {
        mClickListener.onClick(this);
    }

    public int getBubble() {
        return mBubbleView.getBubble();
    }

    public void setBubble(int bubble) {
        mBubbleView.setBubble(bubble);
    }

}
