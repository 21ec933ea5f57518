/*
 * Animates two overlapping white sine waves along the bottom of the view. onSizeChanged builds one
 * full sine period across the width, and each frame shiftWaves rotates that period by a separate
 * offset per wave. onDraw then paints vertical lines from each curve down to the bottom edge,
 * advances the offsets and requests the next frame, so the animation never stops. onSizeChanged
 * must run before the first onDraw because it allocates the arrays.
 */
package com.elriza.myview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.view.View;

import com.elriza.utils.DialogUtil;
import com.elriza.yhb.R;

/**
 * 波浪效果.<br/>
 */
public class DynamicWave extends View {

    /**
     * In pixels; curve values range from -20 to 20.
     */
    private static final float AMPLITUDE = 20;//水波的振幅
    private static final int WAVE_COLOR = 0x880000AA;//水波的颜色
    private static final int INITIAL_OFFSET = 0;//初始偏移量
    private static final int SPEED_DP_SLOW = 5;//flow2的移动速度（dp/帧）
    private static final int SPEED_DP_FAST = 7;//flow1的移动速度（dp/帧）

    private Paint paint;
    private DrawFilter drawFilter;
    private float[] baseWave;

    private int width;
    private int height;
    private int offset1;
    private int offset2;
    private float[] wave1;
    private float[] wave2;
    private float angleStep;
    private int speed1;
    private int speed2;

    public DynamicWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        speed1 = DialogUtil.dip2px(context, SPEED_DP_FAST);//将帧移动速度由dp转换成px
        speed2 = DialogUtil.dip2px(context, SPEED_DP_SLOW);//将帧移动速度由dp转换成px

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.white));//设置颜色
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.setDrawFilter(drawFilter);//设置画笔抗锯齿

        shiftWaves();

        for (int i = 0; i < width; i++) {
            // The curve is raised 80 pixels, so each line starts between height - 100 and height -
            // 60 and runs to the bottom edge.
            canvas.drawLine(i, height - wave1[i] - 80, i, height, paint);
            canvas.drawLine(i, height - wave2[i] - 80, i, height, paint);
        }

        offset1 += speed1;
        offset2 += speed2;

        // Wrapping at the width is enough because one period spans exactly the width, so offset 0
        // and offset width look the same.
        if (offset1 >= width) offset1 = 0;
        if (offset2 > width) offset2 = 0;

        // Requesting another frame from inside onDraw keeps the animation running for as long as
        // the view is drawn.
        postInvalidate();//通知重绘
    }

    private void shiftWaves() {
        // Rotates baseWave left by the offset: with width 400 and offset1 100, wave1[0..299] gets
        // baseWave[100..399] and wave1[300..399] gets baseWave[0..99].
        int el = baseWave.length - offset1;
        System.arraycopy(baseWave, offset1, wave1, 0, el);
        System.arraycopy(baseWave, 0, wave1, el, offset1);

        int el2 = baseWave.length - offset2;
        System.arraycopy(baseWave, offset2, wave2, 0, el2);
        System.arraycopy(baseWave, 0, wave2, el2, offset2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = w;
        height = h;
        offset1 = 0;
        offset2 = 0;
        baseWave = new float[width];
        wave1 = new float[width];
        wave2 = new float[width];

        // Spreads one full 2π period over the width: at width 400 each pixel steps about 0.0157
        // radians.
        angleStep = (float) (Math.PI * 2 / width);//一个周期内每个像素对应的角度步长

        //将一个周期内的正弦函数值存入baseWave数组中
        for (int i = 0; i < width; i++) {
            baseWave[i] = (float) (AMPLITUDE * Math.sin(angleStep * i) + INITIAL_OFFSET);
        }
    }
}
