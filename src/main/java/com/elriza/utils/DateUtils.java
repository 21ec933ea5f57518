/*
 * Reformats a date string from one SimpleDateFormat pattern to another. It returns an empty string
 * when any argument is null or when the text does not parse under the old pattern.
 */
package com.elriza.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    public static String formatDate(String date, String oldPattern, String newPattern) {
        if (date != null && oldPattern != null && newPattern != null) {
            // The formatters are created on each call with the default locale, so month and day
            // names follow the device's locale.
            SimpleDateFormat oldFormat = new SimpleDateFormat(oldPattern);
            SimpleDateFormat newFormat = new SimpleDateFormat(newPattern);
            Date  parsed=null;
            try {
                parsed=oldFormat.parse(date);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return parsed != null ? newFormat.format(parsed) : "";
        } else {
            return "";
        }
    }
}
