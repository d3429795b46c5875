/*
 * Draws an avatar image with a ring over it. onSizeChanged derives the center, radii and stroke
 * widths from the view width, and onDraw uses those values on each frame. In circle mode, a thick
 * ring in the background color covers everything outside an inner circle, and an optional thin
 * availability ring sits at the edge. In square mode, a single outline is drawn with one of the
 * two paints. Each constructor calls init, which creates both paints before the setters, color
 * changes or size callbacks use them.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velrovia.standby_vanilla.R;

public class AvatarImageView extends ImageView {

    private final RectF rect = new RectF();

    private float width;
    private float height;

    private float centerX;
    private float centerY;

    private float rcRadius;
    private Paint rcPaint;

    private float acRadius;
    private Paint acPaint;

    private boolean drawAvailabilityColor = false;
    private boolean drawAvailabilitySolid = false;
    private String drawAvailabilityShape = "circle";

    public AvatarImageView(Context context) {
        super(context);
        init();
    }

    public AvatarImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AvatarImageView);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            if(attr == 0) {
                setBackgroundColor(a.getColor(attr, -1));
            }
        }
        // Recycling returns the TypedArray to the framework pool, so it must not be read after
        // this call.
        a.recycle();
    }

    public AvatarImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public boolean drawAvailabilityColorEnabled() {
        return drawAvailabilityColor;
    }

    public void setdrawAvailabilityColor(boolean drawAvailabilityColor) {
        this.drawAvailabilityColor = drawAvailabilityColor;
        // invalidate schedules a redraw, so the availability ring appears or disappears at once.
        this.invalidate();
    }

    public void setDrawAvailabilitySolid(boolean drawAvailabilitySolid) {
        this.drawAvailabilitySolid = drawAvailabilitySolid;

        if(this.drawAvailabilitySolid) {
            this.acPaint.setStyle(Paint.Style.FILL);
        } else {
            this.acPaint.setStyle(Paint.Style.STROKE);
        }
    }
    public void setDrawAvailabilityShape(String drawAvailabilityShape) {
        this.drawAvailabilityShape = drawAvailabilityShape;
    }

    public void init() {
        rcPaint = new Paint();
        rcPaint.setColor(getResources().getColor(R.color.base_app_background_color_accent));
        rcPaint.setStyle(Paint.Style.STROKE);
        rcPaint.setAntiAlias(true);

        acPaint = new Paint();
        acPaint.setColor(getResources().getColor(R.color.user_state_noplanning));
        acPaint.setStyle(Paint.Style.STROKE);
        acPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Any shape string other than "square" (case ignored) falls through to the circle drawing,
        // including the default "circle".
        if(drawAvailabilityShape.equalsIgnoreCase("square")) {
            rcPaint.setStrokeWidth(10);
            // The inset of 5 is half the 10-pixel stroke set just above, so the rcPaint outline
            // runs from the view edge 10 pixels inward. With drawAvailabilityColor on, acPaint and
            // its own stroke width are used instead.
            canvas.drawRect(5, 5, width - 5, height - 5, drawAvailabilityColor ? acPaint : rcPaint);
        } else {
            // With w = 100, the stroke is 75 and the radius is 85.5, so the band covers radii 48
            // to 123. That hides the corners of the image and leaves a circle of radius 48
            // visible.
            canvas.drawCircle(centerX, centerY, rcRadius, rcPaint);

            if(drawAvailabilityColor) {
                // Drawn after the mask so it stays on top. For w = 100 it spans radii 44 to 50,
                // ending at the view edge.
                canvas.drawCircle(centerX, centerY, acRadius, acPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;

        rect.set(0,0,w,h);

        centerX = rect.centerX();
        centerY = rect.centerY();

        // w / 2 is integer division, so an odd width loses half a pixel before scaling. Height
        // plays no part in any radius or stroke.
        rcPaint.setStrokeWidth(w / 2 * 1.5f);
        rcRadius = w / 2 + rcPaint.getStrokeWidth() / 2 - 2;

        acPaint.setStrokeWidth(w / 15);
        // For w = 100, w / 15 is 6 in integer arithmetic, giving an acRadius of 47.
        acRadius = (w / 2) - acPaint.getStrokeWidth() / 2;
    }

    public void changeAvailability(boolean ava) {
        // The new color only shows while drawAvailabilityColor is enabled, or as the square
        // outline in that mode.
        int newColor = ava ? Color.GREEN : Color.RED;
        acPaint.setColor(newColor);
        invalidate();
    }

    public void changeAvailability(int newColor) {
        acPaint.setColor(newColor);
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Keeps the mask ring in the background color so it blends into the view background.
        rcPaint.setColor(color);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        super.setScaleType(scaleType);

        L.i("setScaleType {0}", scaleType);
    }
}
