/*
 * Draws a progress ring: a translucent white full circle as the track, with an amber arc over it
 * that sweeps progress out of STEPS_PER_TURN of a full turn. Setting progress redraws the view at
 * once.
 */
package com.miridor.analogretro.commonview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top by progress out of STEPS_PER_TURN steps: the self-timer's
 * second hand.
 */
public class CircleProgressBar extends View {

    public static final int STEPS_PER_TURN = 20;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress = 0;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both paints use a 6 dp stroke.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setColor(0x66FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(stroke);
        arcPaint.setColor(Color.rgb(255, 193, 7));
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Stored as given; drawArc draws a sweep of 360 degrees or more as a full ring.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public int getMaxProgress() {
        return STEPS_PER_TURN;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets the oval by half the stroke width, because the stroke is centred on the path and
        // would otherwise be clipped at the view's edges.
        float inset = trackPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(oval, trackPaint);
        // Starts at -90 degrees (the top) and sweeps clockwise. Progress 5 gives 360 * 5 / 20 = 90
        // degrees, a quarter ring.
        canvas.drawArc(oval, -90, 360f * progress / STEPS_PER_TURN, false, arcPaint);
    }
}
