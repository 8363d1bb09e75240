package com.jaltatec.wasel.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the screens, services and tables.
 */
public final class Utils {

    private static final String GMT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private Utils() {
    }

    /**
     * The current time in GMT, as the logs table stores it.
     */
    public static String getGmtStamp() {
        SimpleDateFormat format = new SimpleDateFormat(GMT_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date());
    }
}
