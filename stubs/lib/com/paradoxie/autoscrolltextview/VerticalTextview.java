// Stand-in for AutoScrollTextView's VerticalTextview (com.paradoxie.autoscrolltextview): shows a list of
// lines one at a time, each scrolling up out of view as the next comes in from below.
package com.paradoxie.autoscrolltextview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;

public class VerticalTextview extends TextSwitcher implements ViewSwitcher.ViewFactory {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<String> lines = new ArrayList<>();
    private int currentIndex = -1;
    private float textSize = 14f;
    private int textPadding;
    private int textColor = 0xFF000000;
    private long stillTime = 3000;
    private boolean scrolling;

    private final Runnable nextLine = new Runnable() {
        @Override
        public void run() {
            if (lines.size() > 0) {
                currentIndex = (currentIndex + 1) % lines.size();
                int next = 1 - getDisplayedChild();
                ((TextView) getChildAt(next)).setText(lines.get(currentIndex));
                setDisplayedChild(next);
            }
            handler.postDelayed(this, stillTime);
        }
    };

    public VerticalTextview(Context context) {
        this(context, null);
    }

    public VerticalTextview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Text size in sp, padding in px and colour of the lines; call before the first line shows. */
    public void setText(float textSize, int padding, int textColor) {
        this.textSize = textSize;
        this.textPadding = padding;
        this.textColor = textColor;
        if (getChildCount() == 0) {
            setFactory(this);
        }
        setAnimTime(300);
    }

    @Override
    public View makeView() {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        view.setPadding(textPadding, textPadding, textPadding, textPadding);
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        return view;
    }

    public void setAnimTime(long animDuration) {
        Animation in = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        in.setDuration(animDuration);
        Animation out = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        out.setDuration(animDuration);
        setInAnimation(in);
        setOutAnimation(out);
    }

    /** How long each line stays before the next comes in, in milliseconds. */
    public void setTextStillTime(long time) {
        stillTime = time;
    }

    public void setTextList(ArrayList<String> titles) {
        lines = new ArrayList<>(titles);
        currentIndex = -1;
        if (getChildCount() == 0) {
            setFactory(this);
        }
        if (scrolling) {
            handler.removeCallbacks(nextLine);
            handler.post(nextLine);
        }
    }

    public void startAutoScroll() {
        scrolling = true;
        handler.removeCallbacks(nextLine);
        handler.post(nextLine);
    }

    public void stopAutoScroll() {
        scrolling = false;
        handler.removeCallbacks(nextLine);
    }
}
