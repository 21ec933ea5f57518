// Stand-in for MPAndroidChart's PieChart (com.github.mikephil.charting): a view that draws a data set as
// pie slices in their colours (with an optional hole, labels, values and legend), animates their growth,
// and moves a tapped slice out as highlighted.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class PieChart extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final float density;
    private PieData data;
    private Highlight[] highlights;
    private boolean usePercentValues;
    private float extraLeft, extraTop, extraRight, extraBottom;
    private float dragDecelerationFrictionCoef = 0.9f;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean highlightPerTapEnabled = true;
    private boolean drawEntryLabels = true;
    private int entryLabelColor = Color.WHITE;
    private float entryLabelTextSize = 13f;
    private boolean drawHole = true;
    private float holeRadiusPercent = 50f;
    private float transparentCircleRadiusPercent = 55f;
    private int transparentCircleAlpha = 100;
    private int holeColor = Color.WHITE;
    private float phase = 1f;
    private float centerX, centerY, radius;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
    }

    private float dp(float value) {
        return value * density;
    }

    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    /** Extra room around the pie, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
        invalidate();
    }

    /**
     * The value is kept, clamped to 0 to 0.999, but never read, because this stub never spins the
     * pie after a drag. In MPAndroidChart the coefficient slows that spin when rotation is on.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = Math.max(0f, Math.min(coef, 0.999f));
    }

    /** Angle, clockwise from the right, at which the first slice starts. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
        invalidate();
    }

    /** Whether a drag turns the pie; this stand-in never turns it, like a chart with rotation off. */
    public void setRotationEnabled(boolean enabled) {
        rotationEnabled = enabled;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    /** Grows the slices from nothing to full over the given time. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(durationMillis);
        animator.setInterpolator(easing);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void setDrawEntryLabels(boolean enabled) {
        drawEntryLabels = enabled;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    /** Entry label text size, in dp. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** Hole radius, in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadiusPercent = percent;
    }

    /** Radius of the half-transparent ring around the hole, in percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadiusPercent = percent;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setData(PieData data) {
        this.data = data;
        highlights = null;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    /** Highlights the given slices; null highlights none. */
    public void highlightValues(Highlight[] highlights) {
        this.highlights = highlights;
        invalidate();
    }

    private boolean isHighlighted(int index) {
        if (highlights != null) {
            for (Highlight highlight : highlights) {
                if ((int) highlight.getX() == index) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieDataSet set = data == null ? null : data.getDataSet();
        if (set == null || set.getEntries().isEmpty()) {
            paint.setColor(Color.rgb(247, 189, 51));
            paint.setTextSize(dp(12));
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        List<PieEntry> entries = set.getEntries();
        float legendWidth = legend.isEnabled() ? drawLegend(null, set) : 0f;

        float left = dp(extraLeft);
        // Only a vertical legend at the left, drawn outside the pie, takes room from the pie here.
        // A horizontal legend, or one at the right, top or bottom, may overlap the slices in this
        // stub, whereas MPAndroidChart's pie also makes room for a legend placed outside at those
        // sides.
        if (legendWidth > 0 && !legend.isDrawInsideEnabled()
                && legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT
                && legend.getOrientation() == Legend.LegendOrientation.VERTICAL) {
            left += legendWidth + dp(legend.getXOffset());
        }
        float top = dp(extraTop);
        float right = getWidth() - dp(extraRight);
        float bottom = getHeight() - dp(extraBottom);
        float shift = dp(set.getSelectionShift());
        centerX = (left + right) / 2f;
        centerY = (top + bottom) / 2f;
        radius = Math.max(0f, Math.min(right - left, bottom - top) / 2f - shift);

        float total = set.getValueSum();
        float angle = rotationAngle;
        float gapDegrees = radius > 0 ? (float) Math.toDegrees(dp(set.getSliceSpace()) / radius) : 0f;
        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < entries.size(); i++) {
            float sweep = total > 0 ? entries.get(i).getValue() / total * 360f * phase : 0f;
            if (sweep > 0) {
                float mid = (float) Math.toRadians(angle + sweep / 2f);
                float dx = isHighlighted(i) ? (float) Math.cos(mid) * shift : 0f;
                float dy = isHighlighted(i) ? (float) Math.sin(mid) * shift : 0f;
                RectF oval = new RectF(centerX - radius + dx, centerY - radius + dy,
                        centerX + radius + dx, centerY + radius + dy);
                paint.setColor(set.getColor(i));
                float gap = sweep > gapDegrees * 2 ? gapDegrees / 2f : 0f;
                canvas.drawArc(oval, angle + gap, sweep - gap * 2, true, paint);
            }
            angle += sweep;
        }

        if (drawHole) {
            paint.setColor(holeColor);
            paint.setAlpha(transparentCircleAlpha);
            canvas.drawCircle(centerX, centerY, radius * transparentCircleRadiusPercent / 100f, paint);
            paint.setAlpha(255);
            canvas.drawCircle(centerX, centerY, radius * holeRadiusPercent / 100f, paint);
        }
        drawSliceTexts(canvas, set, total);
        if (legend.isEnabled()) {
            drawLegend(canvas, set);
        }
        if (description.isEnabled()) {
            paint.setColor(description.getTextColor());
            paint.setTextSize(dp(description.getTextSize()));
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - dp(description.getXOffset()),
                    getHeight() - dp(description.getYOffset()), paint);
        }
    }

    private void drawSliceTexts(Canvas canvas, PieDataSet set, float total) {
        boolean values = data.isDrawValuesEnabled();
        if (!values && !drawEntryLabels || total <= 0) {
            return;
        }
        List<PieEntry> entries = set.getEntries();
        float inner = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        float textRadius = (radius + inner) / 2f;
        float angle = rotationAngle;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = entry.getValue() / total * 360f * phase;
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = centerX + (float) Math.cos(mid) * textRadius;
            float y = centerY + (float) Math.sin(mid) * textRadius;
            angle += sweep;
            if (sweep <= 0) {
                continue;
            }
            if (values) {
                float value = usePercentValues ? entry.getValue() / total * 100f : entry.getValue();
                String text = data.getValueFormatter() != null
                        ? data.getValueFormatter().getFormattedValue(value) : String.valueOf(value);
                paint.setColor(data.getValueTextColor());
                paint.setTextSize(dp(data.getValueTextSize()));
                canvas.drawText(text, x, y, paint);
                y += paint.getTextSize();
            }
            if (drawEntryLabels && entry.getLabel() != null) {
                paint.setColor(entryLabelColor);
                paint.setTextSize(dp(entryLabelTextSize));
                canvas.drawText(entry.getLabel(), x, y, paint);
            }
        }
    }

    /** Draws each slice's form and label (with no canvas, only measures); returns the legend's width. */
    private float drawLegend(Canvas canvas, PieDataSet set) {
        List<PieEntry> entries = set.getEntries();
        paint.setTextSize(dp(legend.getTextSize()));
        paint.setTextAlign(Paint.Align.LEFT);
        float form = dp(legend.getFormSize());
        float formToText = dp(legend.getFormToTextSpace());
        float lineHeight = Math.max(form, paint.getTextSize());
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        float widest = 0f;
        float total = 0f;
        for (PieEntry entry : entries) {
            float width = form + formToText + paint.measureText(entry.getLabel() == null ? "" : entry.getLabel());
            widest = Math.max(widest, width);
            total += width + dp(legend.getXEntrySpace());
        }
        float legendWidth = vertical ? widest : total;
        float legendHeight = vertical ? entries.size() * (lineHeight + dp(legend.getYEntrySpace())) : lineHeight;
        if (canvas == null) {
            return legendWidth;
        }

        float x;
        if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT) {
            x = dp(legend.getXOffset());
        } else if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
            x = getWidth() - dp(legend.getXOffset()) - legendWidth;
        } else {
            x = (getWidth() - legendWidth) / 2f;
        }
        float y;
        if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) {
            y = dp(legend.getYOffset());
        } else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.BOTTOM) {
            y = getHeight() - dp(legend.getYOffset()) - legendHeight;
        } else {
            y = (getHeight() - legendHeight) / 2f;
        }

        float startX = x;
        for (int i = 0; i < entries.size(); i++) {
            String label = entries.get(i).getLabel() == null ? "" : entries.get(i).getLabel();
            float width = form + formToText + paint.measureText(label);
            if (!vertical && legend.isWordWrapEnabled() && x > startX && x + width > getWidth()) {
                x = startX;
                y += lineHeight + dp(legend.getYEntrySpace());
            }
            paint.setColor(set.getColor(i));
            float formTop = y + (lineHeight - form) / 2f;
            if (legend.getForm() == Legend.LegendForm.CIRCLE) {
                canvas.drawCircle(x + form / 2f, formTop + form / 2f, form / 2f, paint);
            } else {
                canvas.drawRect(x, formTop, x + form, formTop + form, paint);
            }
            paint.setColor(legend.getTextColor());
            canvas.drawText(label, x + form + formToText, y + lineHeight - paint.descent() / 2f, paint);
            if (vertical) {
                y += lineHeight + dp(legend.getYEntrySpace());
            } else {
                x += width + dp(legend.getXEntrySpace());
            }
        }
        return legendWidth;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTapEnabled || data == null || data.getDataSet() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - centerX;
            float dy = event.getY() - centerY;
            int index = -1;
            if (Math.hypot(dx, dy) <= radius) {
                float touchAngle = (float) Math.toDegrees(Math.atan2(dy, dx));
                float relative = ((touchAngle - rotationAngle) % 360f + 360f) % 360f;
                PieDataSet set = data.getDataSet();
                float total = set.getValueSum();
                float angle = 0f;
                for (int i = 0; i < set.getEntries().size() && total > 0; i++) {
                    angle += set.getEntries().get(i).getValue() / total * 360f;
                    if (relative < angle) {
                        index = i;
                        break;
                    }
                }
            }
            highlightValues(index < 0 || isHighlighted(index) ? null : new Highlight[]{new Highlight(index, 0)});
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
