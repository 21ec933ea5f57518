/*
 * Draws a prize text on white and lays an offscreen grey coating bitmap over it, which a touch
 * path erases with a CLEAR stroke. Touch events extend one shared path and mark which cells of a
 * 20 by 20 grid the stroke covers, keeping a running count. When the finger lifts with at least
 * half the cells marked, the view stops drawing the coating, ignores further touches and passes
 * the content to the listener. The coating is rebuilt, and the count reset, whenever the size
 * changes before the card is finished.
 */
package com.elriza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A scratch card: the content text lies under a grey coating that the finger scratches away. Once
 * more than half of the card is scratched, the coating goes and the listener gets the content.
 */
public class GuaGuaKa extends View {

    public interface OnFinishListener {
        void onFinish(String content);
    }

    /** The card is split into GRID x GRID cells to measure how much is scratched. */
    private static final int GRID = 20;
    /**
     * With GRID 20 the threshold is 400 * 0.5 = 200 marked cells.
     */
    private static final float FINISH_RATIO = 0.5f;

    private String content = "";
    private OnFinishListener listener;
    /**
     * Once set, it stays set: no coating is drawn, no touches are taken and no resize rebuilds the
     * coating.
     */
    private boolean finished = false;

    private Bitmap coatBitmap;
    private Canvas coatCanvas;
    private final Path scratchPath = new Path();
    private final Paint scratchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint coatTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Flat row-major grid with cell (r, c) at r * GRID + c. scratchedCount always equals the
     * number of true entries.
     */
    private final boolean[] scratchedCells = new boolean[GRID * GRID];
    private int scratchedCount = 0;
    /**
     * The previous touch point, used as the start of the next segment on ACTION_MOVE.
     */
    private float lastX, lastY;
    private final float strokeWidth;

    public GuaGuaKa(Context context) {
        this(context, null);
    }

    public GuaGuaKa(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        // 24 dp. It is also the width of the square that markScratched marks around each sample.
        strokeWidth = 24 * density;
        scratchPaint.setStyle(Paint.Style.STROKE);
        scratchPaint.setStrokeJoin(Paint.Join.ROUND);
        scratchPaint.setStrokeCap(Paint.Cap.ROUND);
        scratchPaint.setStrokeWidth(strokeWidth);
        // CLEAR sets the covered coating pixels to fully transparent, revealing the content drawn
        // beneath.
        scratchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        textPaint.setColor(0xFFE53935);
        textPaint.setTextSize(18 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        coatTextPaint.setColor(0xFF666666);
        coatTextPaint.setTextSize(16 * density);
        coatTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The prize text under the coating. */
    public void setContent(String content) {
        this.content = content == null ? "" : content;
        invalidate();
    }

    public void setOnGuaGuaKaFinishListener(OnFinishListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0 || finished) {
            return;
        }
        // ARGB_8888 keeps an alpha channel, so erased pixels can become transparent.
        coatBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        coatCanvas = new Canvas(coatBitmap);
        coatCanvas.drawColor(0xFFC0C0C0);
        coatCanvas.drawText("刮开此涂层", w / 2f, h / 2f + coatTextPaint.getTextSize() / 3, coatTextPaint);
        // A resize starts a fresh coating.
        java.util.Arrays.fill(scratchedCells, false);
        scratchedCount = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(0xFFFFFFFF);
        canvas.drawText(content, getWidth() / 2f, getHeight() / 2f + textPaint.getTextSize() / 3, textPaint);
        if (!finished && coatBitmap != null) {
            // The path holds every stroke since the card started. Drawing it again each frame
            // repeats old erasures harmlessly and adds the new ones.
            coatCanvas.drawPath(scratchPath, scratchPaint);
            canvas.drawBitmap(coatBitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (finished) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                scratchPath.moveTo(x, y);
                // A zero-length segment marks only the cells around the touch point.
                markScratched(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                scratchPath.lineTo(x, y);
                markScratched(lastX, lastY, x, y);
                break;
            case MotionEvent.ACTION_UP:
                // The threshold is checked only on lift, so the listener fires when the finger
                // leaves, never in the middle of a stroke.
                if (scratchedCount >= GRID * GRID * FINISH_RATIO) {
                    finished = true;
                    if (listener != null) {
                        listener.onFinish(content);
                    }
                }
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }

    /** Marks the cells that the stroke from (x1, y1) to (x2, y2) passes over. */
    private void markScratched(float x1, float y1, float x2, float y2) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cellW = (float) w / GRID;
        float cellH = (float) h / GRID;
        // Samples are spaced half the smaller cell side apart, and at least 1 px, so a segment
        // cannot skip past a cell between samples.
        float step = Math.max(1, Math.min(cellW, cellH) / 2);
        // A 400 x 200 view has 20 x 10 px cells and a step of 5. A 50 px segment then gives 11
        // steps, or 12 samples counting both ends.
        int steps = (int) (Math.hypot(x2 - x1, y2 - y1) / step) + 1;
        float half = strokeWidth / 2;
        for (int s = 0; s <= steps; s++) {
            float px = x1 + (x2 - x1) * s / steps;
            float py = y1 + (y2 - y1) * s / steps;
            // Marks the cells under a square as wide as the stroke around each sample, clamped to
            // the grid. With a 48 px stroke and cells 20 px wide, px = 100 covers columns 3 to 6.
            int c0 = Math.max(0, (int) ((px - half) / cellW));
            int c1 = Math.min(GRID - 1, (int) ((px + half) / cellW));
            int r0 = Math.max(0, (int) ((py - half) / cellH));
            int r1 = Math.min(GRID - 1, (int) ((py + half) / cellH));
            for (int r = r0; r <= r1; r++) {
                for (int c = c0; c <= c1; c++) {
                    // Counts a cell only the first time it is marked, so repeated strokes never
                    // inflate the total.
                    if (!scratchedCells[r * GRID + c]) {
                        scratchedCells[r * GRID + c] = true;
                        scratchedCount++;
                    }
                }
            }
        }
    }
}
