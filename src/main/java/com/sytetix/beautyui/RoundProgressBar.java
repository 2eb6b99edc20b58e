package com.sytetix.beautyui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The recording ring around the shutter: a red arc filled clockwise from the top by the percent
 * of the longest clip recorded so far.
 */
public class RoundProgressBar extends View {

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float percent = 0;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(5 * getResources().getDisplayMetrics().density);
        arcPaint.setColor(Color.rgb(229, 57, 53));
    }

    /** Percent in 0..100; beyond is drawn as a full ring. */
    public void setProgress(float percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = arcPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, -90, 360f * percent / 100f, false, arcPaint);
    }
}
