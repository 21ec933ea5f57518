/*
 * Builds an ID from the current local time as the 14 digits yyyyMMddHHmmss, followed by the four
 * characters right after "0." in the text of Math.random.
 */
package com.elriza.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IdGenerator {
    public static String generateId() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String str = sdf.format(new Date());
        String randomNum = String.valueOf(Math.random()).substring(2).substring(0, 4);
        return str + randomNum;
    }
}
