/*
 * Captures one instant at construction and shows it in the default time zone as a Solar Hijri date
 * and a 24-hour time; a later time needs a new instance.
 */
package ir.dralevel.globalization;

import java.util.Calendar;
import java.util.Locale;

/**
 * The moment of construction in the Solar Hijri calendar, by its 33-year cycle of leap years.
 */
public class PersianCalendar {
    // 1 Farvardin 1349 fell on 21 March 1970, day 79 after 1 January 1970.
    private static final int BASE_YEAR = 1349;
    private static final int BASE_EPOCH_DAY = 79;

    private final Calendar now = Calendar.getInstance();

    private static int yearLength(int year) {
        switch (year % 33) {
        case 1: case 5: case 9: case 13: case 17: case 22: case 26: case 30:
            return 366;
        default:
            return 365;
        }
    }

    /**
     * Today as year/month/day, e.g. "1405/9/24" on 15 December 2026.
     */
    public String getPersianDate() {
        long millis = now.getTimeInMillis();
        // Adding the zone offset before dividing makes days roll over at local midnight rather
        // than UTC midnight.
        long epochDay = (millis + now.getTimeZone().getOffset(millis)) / 86400000L;
        long days = epochDay - BASE_EPOCH_DAY;
        int year = BASE_YEAR;
        // The first loop runs only for instants before the base year; after both loops, days is
        // the 0-based day within year.
        while (days < 0) {
            year--;
            days += yearLength(year);
        }
        while (days >= yearLength(year)) {
            days -= yearLength(year);
            year++;
        }
        // Months 1 to 6 have 31 days, the rest 30 (the last 29 in a common year).
        int month = days < 186 ? (int) (days / 31) + 1 : (int) ((days - 186) / 30) + 7;
        // E.g. days = 200 is past the 186 days of months 1 to 6, giving month (14 / 30) + 7 = 7
        // and day 15; days = 31 gives month 2, day 1.
        int day = days < 186 ? (int) (days % 31) + 1 : (int) ((days - 186) % 30) + 1;
        return year + "/" + month + "/" + day;
    }

    /**
     * Locale.US keeps the digits ASCII whatever the default locale is.
     */
    public String getTime() {
        return String.format(Locale.US, "%02d:%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE),
                now.get(Calendar.SECOND));
    }
}
