/*
 * Formats codec Date, Time and DateTime values as FIX-style text, appending to a caller-supplied
 * StringBuilder rather than returning a string. Dates become YYYYMMDD and times become HH:MM, with
 * optional seconds and fraction. The timestamp methods join the two with a hyphen. Blank sentinel
 * values drop the parts they belong to.
 */
package com.dortevan.upa.fdm.messages;

import com.dortevan.upa.codec.Date;
import com.dortevan.upa.codec.DateTime;
import com.dortevan.upa.codec.Time;

/**
 * A class for converting {@link Date}, {@link Time}, and {@link DateTime}
 * objects to string helpful for FIX IO
 */
public class ETADateTimeUtils {

    public static void getETATimeString(StringBuilder tagValue, Time time) {
        appendAValue(tagValue, time.hour());
        tagValue.append(':');
        appendAValue(tagValue, time.minute());

        // A second of 0xFF means blank, so the output stops at HH:MM.
        if (time.second() != 0xFF) {
            tagValue.append(':');
            appendAValue(tagValue, time.second());
        }
        //millis set but micro are blank or 0, could be ms precision so format as such
        if (time.millisecond() != 0xFFFF) {
            // A microsecond of 0x7FF or 0 is treated as millisecond precision. For example, ms 5
            // and us 250 give 5*1000+250 = ".005250", ms 120 and us 0 give ".120", and ms 0 and us
            // 0 add nothing.
            if ((time.microsecond() != 0x7FF) && (time.microsecond() != 0)) {
                tagValue.append(".").append(String.format("%06d", time.millisecond() * 1000 + time.microsecond()));
            } else if (time.millisecond() != 0) {
                tagValue.append(".").append(String.format("%03d", (time.millisecond())));
            }
        }

    }

    /**
     * Pads single digits to two characters (7 becomes "07"), and larger values are appended
     * unchanged.
     */
    private static void appendAValue(StringBuilder builder, int value) {
        if (value < 10) {
            builder.append('0');
        }
        builder.append(value);
    }

    public static void getETADateString(StringBuilder tagValue, Date date) {
        // The year is appended unpadded, while the month and day are padded to two digits.
        tagValue.append(date.year());
        appendAValue(tagValue, date.month());
        appendAValue(tagValue, date.day());
    }

    public static void getUTCTimeStamp(StringBuilder tagValue, Date date, Time time){
        getETADateString(tagValue, date);
        tagValue.append('-');
        getETATimeString(tagValue, time);
    }

    public static void getUTCTimeStamp(StringBuilder tagValue, DateTime dateTime){
        getETADateString(tagValue, dateTime.date());
        tagValue.append('-');
        getETATimeString(tagValue, dateTime.time());
    }
}
