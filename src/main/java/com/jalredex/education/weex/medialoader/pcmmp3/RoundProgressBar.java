/*
 * Setters write volatile fields and call postInvalidate, which asks for a redraw on the UI thread,
 * so onDraw always reads the newest values. Example: in a 100×100 view with roundWidth 10 the
 * ring's box is 5..95, so the stroke stays inside the view; progress 25 of max 100 sweeps 90
 * degrees clockwise from the top.
 */
package com.jalredex.education.weex.medialoader.pcmmp3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring: the whole ring in the circle colour, the part progress / max of it in the progress colour. The setters may
 * be called from any thread.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile long max = 100;
    private volatile long progress = 0;
    private volatile int cricleColor = Color.LTGRAY;
    private volatile int cricleProgressColor = Color.BLUE;
    private volatile float roundWidth = 10;

    public RoundProgressBar(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setMax(long max) {
        this.max = max;
        postInvalidate();
    }

    public void setProgress(long progress) {
        this.progress = progress;
        postInvalidate();
    }

    public void setCricleColor(int cricleColor) {
        this.cricleColor = cricleColor;
        postInvalidate();
    }

    public void setCricleProgressColor(int cricleProgressColor) {
        this.cricleProgressColor = cricleProgressColor;
        postInvalidate();
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half the stroke is inset on each side because a stroke is centred on the arc's path.
        float half = roundWidth / 2;
        RectF ring = new RectF(half, half, getWidth() - half, getHeight() - half);
        paint.setStrokeWidth(roundWidth);
        paint.setColor(cricleColor);
        canvas.drawArc(ring, 0, 360, false, paint);
        paint.setColor(cricleProgressColor);
        // -90 starts the arc at twelve o'clock. Progress above max is clamped to a full circle,
        // and max 0 or below draws no arc instead of dividing by zero.
        canvas.drawArc(ring, -90, max > 0 ? 360f * Math.min(progress, max) / max : 0, false, paint);
    }
}
