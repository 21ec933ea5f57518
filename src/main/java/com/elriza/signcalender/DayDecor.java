package com.elriza.signcalender;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws the mark behind a decorated day (a day in CalendarController's dates). rect is the day's
 * cell; the paint may be changed freely.
 */
public abstract class DayDecor {

    public abstract void draw(Canvas canvas, Rect rect, Paint paint);
}
