/*
 * A one-second animator from 0 to 1 repeats forever and invalidates the view each frame; onDraw
 * turns its fraction into radius and alpha, and draws nothing once cancelled.
 */
package com.gigamole.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the PulseView widget, which no registry serves: between startPulse and finishPulse
 * it draws a circle that grows from the centre and fades, once a second.
 */
public class PulseView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ValueAnimator mAnimator = ValueAnimator.ofFloat(0f, 1f);

    public PulseView(Context context) {
        this(context, null);
    }

    public PulseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.GRAY);
        mAnimator.setDuration(1000L);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.addUpdateListener(animation -> invalidate());
    }

    public void startPulse() {
        if (!mAnimator.isStarted()) mAnimator.start();
    }

    public void finishPulse() {
        mAnimator.cancel();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mAnimator.isStarted()) return;
        float fraction = (float) mAnimator.getAnimatedValue();
        mPaint.setAlpha((int) (255 * (1f - fraction)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, fraction * Math.min(getWidth(), getHeight()) / 2f, mPaint);
    }
}
