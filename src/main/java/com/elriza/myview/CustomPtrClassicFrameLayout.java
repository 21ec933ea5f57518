package com.elriza.myview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomPtrClassicFrameLayout extends in.srain.cube.views.ptr.PtrClassicFrameLayout {

    // 定义控件的触碰的X、Y坐标
    private float x;
    private float y;

    public CustomPtrClassicFrameLayout(Context context) {
        super(context);
    }

    public CustomPtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public CustomPtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                x = ev.getX();
                y = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 拿到触碰点的坐标
                float currYUp = ev.getX();
                // X is view-relative and Y is screen-raw, matching how the down point was stored.
                // For example, dx 100 and dy 150 give 1.5, which goes to dispatchTouchEventSupper(ev). With no horizontal
                // movement the ratio is infinite or NaN, so the event goes to super.
                float currYDown = ev.getRawY();
                // 以水平移动为主时，改由 dispatchTouchEventSupper(ev) 分发事件
                if (Math.abs(currYDown - y) / Math.abs(currYUp - x) < 1.62) {
                    return dispatchTouchEventSupper(ev);
                }
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
