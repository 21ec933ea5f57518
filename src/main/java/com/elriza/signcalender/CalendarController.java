package com.elriza.signcalender;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the days that the calendar decorates, as "year-month-day" strings with no zero padding
 * (for example "2018-3-5"), shared by every DatePicker.
 */
public class CalendarController {

    private static CalendarController instance;
    private final Set<String> dates = new HashSet<>();

    public static synchronized CalendarController getInstance() {
        if (instance == null) {
            instance = new CalendarController();
        }
        return instance;
    }

    public void setDates(List<String> dates) {
        if (dates != null) {
            this.dates.addAll(dates);
        }
    }

    public void clearDates() {
        dates.clear();
    }

    /** month is 1-based. */
    public boolean isDecorated(int year, int month, int day) {
        return dates.contains(year + "-" + month + "-" + day);
    }
}
