package net.calvaren.manhealth.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {
    // SimpleDateFormat is not thread safe, so each call builds its own.

    /**
     * The current time as "yyyyMMddHHmmss", e.g. "20150101120000". It holds no '.', as it is
     * used as a file name prefix.
     */
    public static String getFmtYmdhms2OfCurr() {
        return format("yyyyMMddHHmmss", new Date());
    }

    /**
     * "yyyy-MM-dd HH:mm", or "" for null.
     */
    public static String getTimeStr(Date date) {
        return format("yyyy-MM-dd HH:mm", date);
    }

    /**
     * "yyyy-MM-dd", or "" for null.
     */
    public static String getTimeStrYMD(Date date) {
        return format("yyyy-MM-dd", date);
    }

    private static String format(String pattern, Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
