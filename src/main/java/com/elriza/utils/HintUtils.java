/*
 * Sets an EditText hint whose text is drawn at a given absolute size, independent of the field's
 * own text size.
 */
package com.elriza.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.widget.EditText;

public class HintUtils {
    public static void setHintWithSize(EditText view, String value, int size) {
        SpannableString ss = new SpannableString(value);//定义hint的值
        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(size,true);//设置字体大小 true表示单位是sp
        // The span runs from 0 to the full length, so every character of the hint gets the size.
        ss.setSpan(ass, 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setHint(new SpannedString(ss));
    }
}
