// Stand-in for ChatKit's DateFormatter: date checks and patterns.
package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {
    private DateFormatter() {}

    public interface Formatter {
        String format(Date date);
    }

    public enum Template {
        STRING_DAY_MONTH_YEAR("d MMMM yyyy"), TIME("HH:mm");

        private final String pattern;

        Template(String pattern) { this.pattern = pattern; }
        public String get() { return pattern; }
    }

    public static String format(Date date, Template template) {
        return date == null ? "" : new SimpleDateFormat(template.get(), Locale.getDefault()).format(date);
    }

    public static boolean isToday(Date date) { return isSameDay(date, Calendar.getInstance()); }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday);
    }

    public static boolean isSameDay(Date date, Date other) {
        Calendar day = Calendar.getInstance();
        day.setTime(other);
        return isSameDay(date, day);
    }

    private static boolean isSameDay(Date date, Calendar day) {
        // A null date gives false in this stub, while ChatKit's isSameDay throws
        // IllegalArgumentException for a null date.
        if (date == null) return false;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR) == day.get(Calendar.YEAR) && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR);
    }
}
