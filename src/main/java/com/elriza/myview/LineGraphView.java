/*
 * Draws a line chart on a plain View. The setters store the values, labels and top of scale, then
 * call invalidate. onDraw lays out a plot box inside the padding, draws three grid lines, builds
 * one path through the points and writes each label under its point. Values are mapped linearly
 * from 0 to endY and clamped into the box.
 */
package com.elriza.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A line graph of the daily earnings: one point per value, the labels under the x axis and a y axis
 * from 0 to endY.
 */
public class LineGraphView extends View {

    /**
     * Top of the scale until setEndY is called.
     */
    private double endY = 100;
    /**
     * Starts empty and setters turn null into empty arrays, so onDraw never meets null.
     */
    private double[] data = new double[0];
    private String[] strings = new String[0];

    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path linePath = new Path();

    public LineGraphView(Context context) {
        this(context, null);
    }

    public LineGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        axisPaint.setColor(0xFFDDDDDD);
        axisPaint.setStrokeWidth(density);
        linePaint.setColor(0xFFF25A29);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        pointPaint.setColor(0xFFF25A29);
        textPaint.setColor(0xFF999999);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The top of the y axis. */
    public void setEndY(double endY) {
        this.endY = endY;
        invalidate();
    }

    public void setData(double[] data) {
        // The array is stored as given, not copied, so later changes by the caller show on the
        // next redraw.
        this.data = data == null ? new double[0] : data;
        invalidate();
    }

    /** The x axis labels, one per value. */
    public void setStrings(String[] strings) {
        this.strings = strings == null ? new String[0] : strings;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float textHeight = textPaint.getTextSize();
        // One text height is left at left, right and top. The bottom keeps two for the labels. For
        // example, with 20 px text, no padding and a 200 px height, bottom is 160.
        float left = getPaddingLeft() + textHeight;
        float right = getWidth() - getPaddingRight() - textHeight;
        float top = getPaddingTop() + textHeight;
        float bottom = getHeight() - getPaddingBottom() - textHeight * 2;
        // A view too small for the margins draws nothing at all.
        if (right <= left || bottom <= top) {
            return;
        }
        // Three horizontal grid lines: the x axis, the middle and the top (endY).
        for (int i = 0; i <= 2; i++) {
            // i runs 0, 1, 2. With bottom 160 and top 20, that gives lines at 160, 90 and 20.
            float y = bottom - (bottom - top) * i / 2f;
            canvas.drawLine(left, y, right, y, axisPaint);
        }
        int count = data.length;
        if (count == 0) {
            return;
        }
        // Points are spread evenly from left to right. For example, left 10, right 310 and 4
        // values give step 100 and x of 10, 110, 210 and 310.
        float step = count > 1 ? (right - left) / (count - 1) : 0;
        float radius = linePaint.getStrokeWidth() * 1.5f;
        linePath.reset();
        for (int i = 0; i < count; i++) {
            // A single value has no step, so it sits at the horizontal centre.
            float x = count > 1 ? left + step * i : (left + right) / 2f;
            float y = valueToY(data[i], top, bottom);
            if (i == 0) {
                linePath.moveTo(x, y);
            } else {
                linePath.lineTo(x, y);
            }
            // Labels are optional per point. Missing or null entries draw nothing, and extra
            // labels beyond the values are ignored.
            if (i < strings.length && strings[i] != null) {
                // The text baseline is 1.5 text heights under the x axis, inside the two-height
                // bottom margin.
                canvas.drawText(strings[i], x, bottom + textHeight * 1.5f, textPaint);
            }
        }
        // The path is drawn before the dots so each dot covers the line's joints.
        canvas.drawPath(linePath, linePaint);
        // Recomputes the same x as the first loop so each dot lands on its vertex.
        for (int i = 0; i < count; i++) {
            float x = count > 1 ? left + step * i : (left + right) / 2f;
            canvas.drawCircle(x, valueToY(data[i], top, bottom), radius, pointPaint);
        }
    }

    private float valueToY(double value, float top, float bottom) {
        // When endY is zero or negative, every point falls on the x axis.
        double ratio = endY > 0 ? value / endY : 0;
        // Clamps to the box: with endY 100, a value of 150 gives 1.5, drawn at the top, and -20 is
        // drawn on the x axis.
        ratio = Math.max(0, Math.min(1, ratio));
        return (float) (bottom - (bottom - top) * ratio);
    }
}
