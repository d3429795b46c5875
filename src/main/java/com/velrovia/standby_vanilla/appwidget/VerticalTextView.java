/*
 * Measures with the width and height specs swapped, then swaps the measured size back, so the view
 * reserves room for horizontally laid-out text turned on its side. Drawing rotates the canvas to
 * match.
 */
package com.velrovia.standby_vanilla.appwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text runs bottom to top (rotated 90 degrees counterclockwise).
 */
public class VerticalTextView extends TextView {

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: text needing 200 by 40 under the swapped specs is reported as 40 wide and 200
        // high.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        TextPaint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.drawableState = getDrawableState();

        canvas.save();
        canvas.translate(0, getHeight());
        // Moving down by the height and then rotating by -90 puts the layout's top-left at the
        // view's bottom-left, so the lines read upward.
        canvas.rotate(-90);
        canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
        getLayout().draw(canvas);
        canvas.restore();
    }
}
