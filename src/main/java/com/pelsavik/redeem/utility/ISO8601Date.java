package com.pelsavik.redeem.utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressWarnings("unused")
public final class ISO8601Date {

    /**
     * Transform a calendar object into an ISO 8601 string.
     */
    public static String fromCalendar(final Calendar calendar) {
        Date date = calendar.getTime();
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. It
        // uses the default locale.
        String formatted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(date);

        // Z gives an offset like "+0100" at the end. The first 22 characters end after the offset
        // hours, so "+0100" becomes "+01:00".
        return formatted.substring(0, 22) + ":" + formatted.substring(22);
    }

    /**
     * Get current date and time formatted as ISO 8601 string.
     */
    public static String now() {
        return ISO8601Date.fromCalendar(GregorianCalendar.getInstance());
    }

    /**
     * Transform ISO 8601 string to Calendar object.
     */
    public static Calendar toCalendar(final String iso8601string) throws ParseException {
        return toCalendar(iso8601string, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    /**
     * Transform date string to Calendar object.
     */
    public static Calendar toCalendar(final String iso8601string, String dateFormat) throws ParseException {
        Calendar calendar = GregorianCalendar.getInstance();
        // SimpleDateFormat's Z pattern does not accept a literal "Z" suffix, so it is rewritten as
        // "+0000". Every "Z" in the string is replaced. An unmatched input throws ParseException.
        String s = iso8601string.replace("Z", "+0000");
        Date date = new SimpleDateFormat(dateFormat).parse(s);
        calendar.setTime(date);

        return calendar;
    }

}
