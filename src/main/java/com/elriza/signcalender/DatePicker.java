/*
 * Draws a Sunday-first month grid inside a vertical layout that holds a title row, a weekday row
 * and an inner MonthView, which does all the day drawing. The outer view keeps the shown year, the
 * 1-based month and the display flags. MonthView reads them from its enclosing instance on every
 * measure and draw, so each setter changes state and then invalidates or relays out the grid. Each
 * day is looked up in the shared CalendarController to decide whether the DayDecor mark and decor
 * color apply. When scrolling is on, a horizontal fling steps the month through turnMonth and
 * setDate.
 */
package com.elriza.signcalender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A month calendar: a title, the weekday row and the days of one month, Sunday first. Days listed
 * in CalendarController are drawn over the DayDecor mark.
 */
public class DatePicker extends LinearLayout {

    /**
     * Starts at Sunday so that array index i matches column i, which MonthView derives as
     * DAY_OF_WEEK - 1.
     */
    private static final String[] WEEKDAYS = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * Keys are month-day with no zero padding, the same form festivalOf builds, so "3-8" matches
     * March 8. The dates are fixed Gregorian days, found by a linear scan.
     */
    private static final String[][] FESTIVALS = {
            {"1-1", "元旦"}, {"2-14", "情人节"}, {"3-8", "妇女节"}, {"3-12", "植树节"},
            {"5-1", "劳动节"}, {"5-4", "青年节"}, {"6-1", "儿童节"}, {"7-1", "建党节"},
            {"8-1", "建军节"}, {"9-10", "教师节"}, {"10-1", "国庆节"}, {"12-25", "圣诞节"}};

    private final TextView titleView;
    private final MonthView monthView;

    private int year;
    /**
     * Month runs from 1 to 12; MonthView subtracts one before handing it to Calendar.
     */
    private int month;
    private DisplayMode mode = DisplayMode.NONE;
    private boolean festivalDisplay = true;
    private boolean todayDisplay = true;
    private boolean holidayDisplay = true;
    /** Make-up working days need a holiday table, which this calendar does not have. */
    private boolean deferredDisplay = true;
    private boolean isScroll = true;
    private boolean decorColorEnabled = false;
    /**
     * Read only when decorColorEnabled is true; the default is opaque white.
     */
    private int decorColor = 0xFFFFFFFF;
    private DayDecor dayDecor;

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Calendar now = Calendar.getInstance();
        year = now.get(Calendar.YEAR);
        month = now.get(Calendar.MONTH) + 1;

        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextSize(16);
        titleView.setTextColor(0xFF333333);
        // 8 dp converted to pixels with the display density.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        titleView.setPadding(0, padding, 0, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout weekRow = new LinearLayout(context);
        weekRow.setOrientation(HORIZONTAL);
        for (String weekday : WEEKDAYS) {
            TextView dayName = new TextView(context);
            dayName.setText(weekday);
            dayName.setGravity(Gravity.CENTER);
            dayName.setTextColor(0xFF999999);
            dayName.setTextSize(13);
            weekRow.addView(dayName, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        addView(weekRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        monthView = new MonthView(context);
        addView(monthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateTitle();
    }

    public void setMode(DisplayMode mode) {
        this.mode = mode;
    }

    public void setFestivalDisplay(boolean festivalDisplay) {
        this.festivalDisplay = festivalDisplay;
        monthView.invalidate();
    }

    public void setTodayDisplay(boolean todayDisplay) {
        this.todayDisplay = todayDisplay;
        monthView.invalidate();
    }

    public void setHolidayDisplay(boolean holidayDisplay) {
        this.holidayDisplay = holidayDisplay;
        monthView.invalidate();
    }

    public void setDeferredDisplay(boolean deferredDisplay) {
        this.deferredDisplay = deferredDisplay;
    }

    /** Whether a horizontal swipe turns to the next or previous month. */
    public void setIsScroll(boolean isScroll) {
        this.isScroll = isScroll;
    }

    /** When enabled, the numbers of decorated days are drawn in color. */
    public void setDecorColor(boolean enabled, int color) {
        this.decorColorEnabled = enabled;
        this.decorColor = color;
        monthView.invalidate();
    }

    /** month is 1-based. */
    public void setDate(int year, int month) {
        this.year = year;
        this.month = month;
        updateTitle();
        // A relayout is needed because the row count can change between 4 and 6, and that changes
        // MonthView's measured height. Invalidate alone would keep the old height.
        monthView.requestLayout();
        monthView.invalidate();
    }

    public void setMiddleTitle(String title) {
        titleView.setText(title);
    }

    public void setDPDecor(DayDecor dayDecor) {
        this.dayDecor = dayDecor;
        monthView.invalidate();
    }

    /** Redraws the days too, so that changes in CalendarController show. */
    @Override
    public void invalidate() {
        super.invalidate();
        // Guards calls that arrive before the constructor has assigned monthView.
        if (monthView != null) {
            monthView.invalidate();
        }
    }

    private void updateTitle() {
        titleView.setText(year + "年" + month + "月");
    }

    private void turnMonth(int delta) {
        // Wraps across the year only for a one-month step, which is all onFling passes. Month 1
        // with delta -1 gives December of year - 1, and month 12 with +1 gives January of year +
        // 1.
        int m = month + delta;
        int y = year;
        if (m < 1) {
            m = 12;
            y--;
        } else if (m > 12) {
            m = 1;
            y++;
        }
        setDate(y, m);
    }

    private class MonthView extends View {
        private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint festivalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint decorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint todayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Rect cell = new Rect();
        private final GestureDetector gestureDetector;

        MonthView(Context context) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            numberPaint.setTextAlign(Paint.Align.CENTER);
            numberPaint.setTextSize(15 * density);
            festivalPaint.setTextAlign(Paint.Align.CENTER);
            festivalPaint.setTextSize(9 * density);
            festivalPaint.setColor(0xFF999999);
            todayPaint.setStyle(Paint.Style.STROKE);
            todayPaint.setStrokeWidth(density);
            todayPaint.setColor(0xFFF25A29);
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Claiming the down event is what lets GestureDetector see the rest of the
                    // gesture. When scrolling is off, the view gives up the touch and no fling can
                    // fire.
                    return isScroll;
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    // Only flings that are at least as horizontal as vertical count. e1 can be
                    // null when the down event was not seen.
                    if (!isScroll || e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                        return false;
                    }
                    // A leftward fling (negative velocity) shows the next month, a rightward one
                    // the previous month.
                    turnMonth(velocityX < 0 ? 1 : -1);
                    return true;
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
        }

        /**
         * Returns ceil((offset + days) / 7) week rows. A 31-day month starting on Saturday has
         * offset 6, so (6 + 31 + 6) / 7 = 6 rows; a 28-day month starting on Sunday gives (0 + 28
         * + 6) / 7 = 4.
         */
        private int rows() {
            Calendar c = Calendar.getInstance();
            // clear drops the current time and any other fields, so the calendar holds midnight on
            // the 1st and DAY_OF_WEEK is computed for that date.
            c.clear();
            c.set(year, month - 1, 1);
            int offset = c.get(Calendar.DAY_OF_WEEK) - 1;
            int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            return (offset + days + 6) / 7;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is a whole number of rows, each using the same integer width / 7 that
            // onDraw uses for cellWidth, so the last row fits exactly. A width of 1080 gives
            // 154-px cells, and 6 rows need 924 px.
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Square cells.
            setMeasuredDimension(width, width / 7 * rows());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int cellWidth = getWidth() / 7;
            // Before layout the width is 0, and nothing is drawn.
            if (cellWidth <= 0) {
                return;
            }
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, month - 1, 1);
            int offset = c.get(Calendar.DAY_OF_WEEK) - 1;
            int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
            Calendar now = Calendar.getInstance();
            // The today ring is drawn only when the shown month is the current one.
            boolean thisMonth = now.get(Calendar.YEAR) == year && now.get(Calendar.MONTH) + 1 == month;
            CalendarController controller = CalendarController.getInstance();
            for (int day = 1; day <= days; day++) {
                // Days fill the grid row by row after offset blank cells. With offset 6, day 2 has
                // index 7, which is column 0, row 1.
                int index = offset + day - 1;
                int column = index % 7;
                int row = index / 7;
                cell.set(column * cellWidth, row * cellWidth, (column + 1) * cellWidth, (row + 1) * cellWidth);
                boolean decorated = controller.isDecorated(year, month, day);
                if (decorated && dayDecor != null) {
                    // Reset for every day so that changes one DayDecor call makes to the paint do
                    // not carry over to the next day.
                    decorPaint.reset();
                    decorPaint.setAntiAlias(true);
                    dayDecor.draw(canvas, cell, decorPaint);
                }
                int color = 0xFF333333;
                // Columns 0 and 6 are Sunday and Saturday, drawn red when holidayDisplay is on.
                // The decor color, checked next, overrides this.
                if (holidayDisplay && (column == 0 || column == 6)) {
                    color = 0xFFE53935;
                }
                if (decorated && decorColorEnabled) {
                    color = decorColor;
                }
                numberPaint.setColor(color);
                // drawText places text by its baseline, so dropping it a third of the text size
                // below the center roughly centers the digits vertically.
                float baseline = cell.exactCenterY() + numberPaint.getTextSize() / 3;
                canvas.drawText(String.valueOf(day), cell.exactCenterX(), baseline, numberPaint);
                if (festivalDisplay) {
                    String festival = festivalOf(month, day);
                    if (festival != null) {
                        // The festival name sits 1.3 festival text sizes below the day number's
                        // baseline.
                        canvas.drawText(festival, cell.exactCenterX(), baseline + festivalPaint.getTextSize() * 1.3f, festivalPaint);
                    }
                }
                if (todayDisplay && thisMonth && now.get(Calendar.DAY_OF_MONTH) == day) {
                    // A radius of cellWidth / 2.5 gives a ring 0.8 of the cell wide, stroked one
                    // dp thick.
                    canvas.drawCircle(cell.exactCenterX(), cell.exactCenterY(), cellWidth / 2.5f, todayPaint);
                }
            }
        }

        private String festivalOf(int month, int day) {
            String key = month + "-" + day;
            for (String[] festival : FESTIVALS) {
                if (festival[0].equals(key)) {
                    return festival[1];
                }
            }
            return null;
        }
    }
}
