package com.app.elralio.copter.utils;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Null-safe string checks and the formatting of sizes, distances and times for display.
 */
public class StringUtil {

    /**
     * True when both are null or both hold the same text.
     */
    public static boolean equals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }

    /**
     * True for null or "".
     */
    public static boolean isBlank(String str) {
        return str == null || str.length() == 0;
    }

    /**
     * True for null or text made only of whitespace.
     */
    public static boolean isTrimEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * False when either argument is null.
     */
    public static boolean endsWith(String str, String suffix) {
        return str != null && suffix != null && str.endsWith(suffix);
    }

    /**
     * True when the device language is Chinese.
     */
    public static boolean isChinese() {
        return Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage());
    }

    /**
     * A byte count as B, KB, MB or GB, for example 1536 gives "1.50KB".
     */
    public static String formatFileSize(long size) {
        // DecimalFormat uses the default locale's symbols, so the decimal separator may be a
        // comma, as in "1,50KB".
        DecimalFormat df = new DecimalFormat("0.00");
        // Sizes below 1024 stay whole bytes without decimals. For example, 512 gives "512B".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        // Everything from 1 GB upward stays in GB, so 2 TB gives "2048.00GB".
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }

    /**
     * Metres as kilometres with two decimals; null or a non-number gives "0.00".
     */
    public static String meterToKM(String meter) {
        return divide(meter, 1000);
    }

    /**
     * Seconds as minutes with two decimals; null or a non-number gives "0.00".
     */
    public static String secondToMinute(String second) {
        return divide(second, 60);
    }

    private static String divide(String value, double divisor) {
        double d = 0;
        if (!isTrimEmpty(value)) {
            try {
                // The value is trimmed, so " 1500 " still parses and gives "1.50" for meterToKM.
                d = Double.parseDouble(value.trim()) / divisor;
            } catch (NumberFormatException e) {
                d = 0;
            }
        }
        return new DecimalFormat("0.00").format(d);
    }

    /**
     * Splits a query such as "lat=22.5&lng=113.9" into its keys and values. A pair without "="
     * gets the value "".
     */
    public static Map<String, String> URLRequest(String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (isBlank(query)) {
            return map;
        }
        // split drops trailing empty pieces but keeps inner ones, such as "a=1&&b=2". The length
        // check skips those.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int index = pair.indexOf('=');
            if (index == -1) {
                map.put(pair, "");
            } else {
                // Only the first '=' splits, so "a=b=c" maps a to "b=c". A repeated key keeps its
                // last value, and nothing is URL-decoded.
                map.put(pair.substring(0, index), pair.substring(index + 1));
            }
        }
        return map;
    }
}
