// Stand-in for the FlikerProgressBar library's FlikerProgressBar (com.beiing.flikerprogressbar): a rounded
// bar filled to its progress, with its state's text over it (the text's colour flips where the fill lies
// under it). States: 0 not on sale yet, 1 sold out, 2 on sale (with the percent), 3 sale over.
package com.beiing.flikerprogressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class FlikerProgressBar extends View {

    private static final String[] STATE_TEXTS = {"即将开售", "售罄", "立即抢购", "抢购结束"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float progress;
    private int state;

    public FlikerProgressBar(Context context) {
        this(context, null);
    }

    public FlikerProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    /** Progress in percent, 0 to 100. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(progress, 100f));
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setState(int state) {
        this.state = state;
        invalidate();
    }

    public boolean isState(int state) {
        return this.state == state;
    }

    /** Empties the bar. */
    public void reset() {
        setProgress(0f);
    }

    public String getText() {
        String text = state >= 0 && state < STATE_TEXTS.length ? STATE_TEXTS[state] : "";
        return state == 2 || state == 3 ? text + " " + (int) progress + "%" : text;
    }

    /**
     * No moving flicker highlight is drawn here, while the library animates one across the bar as
     * it loads.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        float corner = height / 2f;
        int color = state == 2 ? Color.rgb(255, 112, 67) : Color.rgb(189, 189, 189);
        float filled = state == 1 ? width : width * progress / 100f;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(color);
        RectF bounds = new RectF(1f, 1f, width - 1f, height - 1f);
        canvas.drawRoundRect(bounds, corner, corner, paint);

        paint.setTextSize(height * 0.45f);
        float textY = height / 2f - (paint.descent() + paint.ascent()) / 2f;
        String text = getText();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(text, width / 2f, textY, paint);

        canvas.save();
        canvas.clipRect(0f, 0f, filled, height);
        canvas.drawRoundRect(bounds, corner, corner, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, width / 2f, textY, paint);
        canvas.restore();
    }
}
