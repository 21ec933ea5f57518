/*
 * Draws a radar face of three rings and a cross, plus a rotating sweep when searching.
 * setSearching starts or stops a self-reposting Runnable. Each run advances the shared angle and
 * invalidates, and onDraw reads that angle to rotate the gradient. Detaching removes the callback.
 */
package com.elriza.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

/**
 * A radar: three rings and a cross, with a beam that sweeps round while searching.
 */
public class RadarView extends View {

    /**
     * Three degrees every 20 ms is 120 frames per turn, about 2.4 seconds.
     */
    private static final int FRAME_DELAY_MS = 20;
    private static final int DEGREES_PER_FRAME = 3;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint beamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix beamMatrix = new Matrix();
    private boolean searching = false;
    private int degrees = 0;

    private final Runnable sweep = new Runnable() {
        @Override
        public void run() {
            // The modulo keeps the angle between 0 and 359.
            degrees = (degrees + DEGREES_PER_FRAME) % 360;
            invalidate();
            // Reposts only while searching, so the chain ends by itself once the flag is cleared.
            if (searching) {
                postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };

    public RadarView(Context context) {
        this(context, null);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2);
        ringPaint.setColor(0x99FFFFFF);
    }

    public void setSearching(boolean searching) {
        this.searching = searching;
        // Removing first means repeated setSearching(true) calls keep one chain instead of
        // stacking several that would speed up the sweep.
        removeCallbacks(sweep);
        if (searching) {
            post(sweep);
        }
        // Redraws at once, so turning searching off clears the beam immediately.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops the pending frame so the Runnable does not keep posting after the view leaves the
        // window.
        removeCallbacks(sweep);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The 2 px inset keeps the outer ring's 2 px stroke inside the view bounds.
        float radius = Math.min(cx, cy) - 2;
        if (radius <= 0) {
            return;
        }
        for (int i = 1; i <= 3; i++) {
            canvas.drawCircle(cx, cy, radius * i / 3f, ringPaint);
        }
        canvas.drawLine(cx - radius, cy, cx + radius, cy, ringPaint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, ringPaint);
        if (searching) {
            // The sweep fades from transparent to translucent white around the centre. Rotating it
            // by degrees moves the bright edge each frame.
            beamPaint.setShader(new SweepGradient(cx, cy, Color.TRANSPARENT, 0xAAFFFFFF));
            beamMatrix.setRotate(degrees, cx, cy);
            beamPaint.getShader().setLocalMatrix(beamMatrix);
            canvas.drawCircle(cx, cy, radius, beamPaint);
        }
    }
}
