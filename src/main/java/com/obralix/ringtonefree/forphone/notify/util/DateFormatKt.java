/*
 * Formats a Date with a SimpleDateFormat built from the pattern on each call, in the default
 * locale and time zone.
 */
package com.obralix.ringtonefree.forphone.notify.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatKt {
    public static final String format(Date date, String pattern) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        return simpleDateFormat.format(date);
    }
}
