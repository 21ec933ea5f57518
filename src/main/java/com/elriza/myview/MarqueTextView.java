package com.elriza.myview;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line TextView that scrolls its text as a marquee without needing focus.
 */
public class MarqueTextView extends TextView {

    public MarqueTextView(Context context) {
        super(context);
        initMarquee();
    }

    public MarqueTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initMarquee();
    }

    private void initMarquee() {
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setHorizontallyScrolling(true);
    }

    // A marquee only runs on a focused view, so this view always reports focus.
    @Override
    public boolean isFocused() {
        return true;
    }
}
