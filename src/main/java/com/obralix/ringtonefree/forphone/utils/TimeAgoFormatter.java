/*
 * Turns a past date into relative text (a count with a unit) or into absolute date text once a
 * unit limit is reached. computeRelativeTime builds a token such as "1 HOUR" or "3 DAY_S" by
 * dividing the elapsed milliseconds up the unit ladder. formatWithLimit then maps that token to a
 * string resource found by name and fills in the count.
 */
package com.obralix.ringtonefree.forphone.utils;

import android.content.Context;

import com.obralix.ringtonefree.forphone.MainApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Formats dates as relative time text
 */
public class TimeAgoFormatter {

    public static int DAY_INDEX = 3;
    public static int WEEK_INDEX = 4;
    public static int MONTH_INDEX = 5;
    public static int YEAR_INDEX = 6;
    public static String[] UNITS = new String[]{
            "SECOND", "MINUTE", "HOUR", "DAY",
            "WEEK", "MONTH", "YEAR", "DECADE"
    };
    /**
     * Each divisor converts UNITS[i] into UNITS[i+1], except the first, which turns milliseconds
     * straight into minutes. A gap under a minute therefore never gets a SECOND count and reads as
     * just now.
     */
    private final static Float[] DIVISORS = new Float[]{
            (float) 60 * 1000, (float) 60, (float) 24, (float) 7,
            (float) 4.35, (float) 12, (float) 10, (float) 10
    };


    private static int indexOf(String[] source, String lookingFor) {
        int index = -1;

        if (source != null && source.length != 0) {
            for (int i = 0; i < source.length; i++) {
                String item = source[i];
                if (lookingFor.equals(item)) {
                    index = i;
                    break;
                }
            }
        }

        return index;
    }

    public static String format(Date date) {
        return format(date, "dd-MMM-yyyy");
    }

    public static String format(Date date, String formatDate) {
        // A limit of 0 means no limit, so this always gives relative text.
        return formatWithLimit(date, formatDate, 0);
    }

    /**
     *
     * @param date             date
     * @param formatDate       format for show
     * @param maxUnitRelative  max unit relative
     * @return  time format
     */
    public static String formatWithLimit(Date date, String formatDate, int maxUnitRelative) {
        String timeRelative = computeRelativeTime(date);
        String[] arr = timeRelative.split(" ");
        int unitRelative = 0;
        if (arr[0].equals("JUSTNOW")) {
            return getStringResource("JUSTNOW");
        } else {
            // Plural tokens drop _S to find the unit's index. For "3 DAY_S" the unit is DAY, at
            // index 3.
            unitRelative = indexOf(UNITS, arr[1].replace("_S", ""));
        }
        // Units at or beyond the limit fall back to the absolute date. With WEEK_INDEX as the
        // limit, "3 DAY_S" stays relative while "2 WEEK_S" is printed with formatDate.
        if (maxUnitRelative != 0 && unitRelative >= maxUnitRelative) {
            return formatAbsolute(date, formatDate);
        } else {
            // The resource name is the unit with underscores removed, so DAY_S looks up DAYS and
            // HOUR looks up HOUR. Each such name must exist as a string resource.
            String unit = getStringResource(arr[1].replace("_", ""));
            return fillPlaceholders(unit, new String[]{arr[0]});
        }
    }

    public static String formatAbsolute(Date date, String formatDate) {
        return new SimpleDateFormat(formatDate, Locale.getDefault()).format(date);
    }


    private static String fillPlaceholders(String stringFormat, String[] params) {
        if (stringFormat != null && params != null) {
            String filledString = stringFormat;
            for (int i = 0; i < params.length; i++) {
                filledString = filledString.replace("{" + i + "}", params[i]);
            }

            // A format without a {0} placeholder gets the count and a space put in front of it.
            if (filledString.equals(stringFormat) && params.length == 1) {
                filledString = params[0] + " " + filledString;
            }

            return filledString;
        } else {
            return stringFormat;
        }
    }

    private static String getStringResource(String key) {
        Context context = MainApplication.getInstance().getApplicationContext();
        // getIdentifier resolves the name at run time. A missing name yields id 0, and getString
        // then throws.
        String result = context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
        AppUtils.logDebug("get string by key " + key + ": " + result);
        return result;
    }

    private static String computeRelativeTime(Date date) {
        int index = 0;
        float time = GregorianCalendar.getInstance().getTimeInMillis() - date.getTime();
        // For example, 5,400,000 ms becomes 90 after dividing by 60,000 (MINUTE), then 1.5 after
        // dividing by 60 (HOUR). 1.5 is under 24, so the loop stops and gives "1 HOUR". The index
        // bound keeps DECADE as the last unit however large the gap.
        while (time >= DIVISORS[index] && index < DIVISORS.length - 1) {
            time /= DIVISORS[index];
            index++;
        }

        int rounded = (int) time;
        // A future date gives a negative gap, which never passes the first divisor, so it also
        // reads as just now.
        if (rounded < 0 || index < 1) {
            return "JUSTNOW";
        } else {
            return rounded + " " + UNITS[index] + (rounded > 1 ? "_S" : "");
        }
    }
}
