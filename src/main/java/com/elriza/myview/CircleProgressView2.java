/*
 * Draws a circular progress ring as a pale full circle with a darker arc on top that starts at
 * twelve o'clock and runs clockwise in proportion to progress / maxProgress. setProgress redraws
 * at once from the UI thread, and setProgressNotInUiThread schedules the redraw from any thread.
 */
package com.elriza.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView2 extends View {
    private static final String TAG = "CircleProgressBar";
    private final Context context;
    private int maxProgress = 100;
    private int progress = 0;
    private String hint1;
    private String hint2;
    private final Paint paint;
    private final RectF arcBounds;
    private final int strokeWidth = 15;
    private final int padding = strokeWidth / 2 - 5;

    public CircleProgressView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.arcBounds = new RectF();
        // The paint and bounds are allocated once and reused in every onDraw call.
        this.paint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = this.getWidth();
        int height = this.getHeight();
        // The ring uses the shorter side, and its bounds start at 0, so in a 200x100 view it
        // occupies the left 100x100 square.
        if (width != height) {
            width = Math.min(width, height);
            height = width;
        }

        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(249,237,228));

        canvas.drawColor(Color.TRANSPARENT);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        // 内缩半个线宽，避免圆弧被裁切
        arcBounds.left = strokeWidth / 2;
        // 15 / 2 is integer division, giving 7: in a 100-pixel square the bounds run from 7 to 93,
        // so the 15-pixel stroke stays inside the view.
        arcBounds.top = strokeWidth / 2;
        arcBounds.right = width - strokeWidth / 2;
        arcBounds.bottom = height - strokeWidth / 2;

        canvas.drawArc(arcBounds, -90f, 360f, false, paint);


        paint.setColor(Color.rgb(249,189,142));

        // Float division keeps fractions: progress 25 of 100 gives a 90-degree sweep, a quarter of
        // the ring.
        float sweepAngle2 = 360f * ((float) progress / (float) maxProgress);
        canvas.drawArc(arcBounds, -90f, sweepAngle2, false, paint);

    }

    public int getMaxProgress() {
        return this.maxProgress;
    }

    public void setMaxProgress(int progress) {
        // Does not redraw; the new maximum takes effect at the next draw.
        this.maxProgress = progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // invalidate must be called on the UI thread.
        this.invalidate();
    }

    public void setProgressNotInUiThread(int progress)
    {
        this.progress = progress;
        // postInvalidate queues the redraw onto the UI thread, so this variant works from worker
        // threads.
        this.postInvalidate();
    }

    public String getmTxtHint1() {
        return this.hint1;
    }

    public void setmTxtHint1(String mTxtHint1) {
        this.hint1 = mTxtHint1;
    }

    public String getmTxtHint2() {
        return this.hint2;
    }

    public void setmTxtHint2(String mTxtHint2) {
        this.hint2 = mTxtHint2;
    }
}
