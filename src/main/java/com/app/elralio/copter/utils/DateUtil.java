package com.app.elralio.copter.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    /**
     * Parses text such as "2016/03/05 14:07:09" with the pattern "yyyy/MM/dd HH:mm:ss".
     */
    public static Date parseDate(String date, String pattern) throws ParseException {
        // A new formatter on each call keeps this usable from any thread, as SimpleDateFormat is
        // not thread-safe. Month and day names follow the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).parse(date);
    }
}
