package com.dortevan.upa.fdm.decoders;

import org.joda.time.format.DateTimeFormat;

/**
 * Renders epoch milliseconds as a FIX UTC timestamp ({@code yyyyMMdd-HH:mm:ss.SSS}).
 */
public final class DateTimeFormatter {
    private static final org.joda.time.format.DateTimeFormatter FIX_TIMESTAMP =
            DateTimeFormat.forPattern("yyyyMMdd-HH:mm:ss.SSS").withZoneUTC();

    private DateTimeFormatter() {
    }

    /**
     * @param epochMillis milliseconds since the epoch
     * @return the FIX UTC timestamp text
     */
    public static String getDateTimeFormatFromMillis(long epochMillis) {
        return FIX_TIMESTAMP.print(epochMillis);
    }
}
