package com.dortevan.upa.fdm.encoders;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;

/**
 * Parses FIX UTC timestamps ({@code yyyyMMdd-HH:mm:ss} with optional fractional seconds) into epoch milliseconds.
 */
public final class DateTimeParser
{
    private static final DateTimeFormatter FIX_TIMESTAMP = new DateTimeFormatterBuilder()
            .appendPattern("yyyyMMdd-HH:mm:ss")
            .appendOptional(new DateTimeFormatterBuilder().appendLiteral('.').appendFractionOfSecond(1, 9).toParser())
            .toFormatter()
            .withZoneUTC();

    private DateTimeParser()
    {
    }

    /**
     * Parses a FIX UTC timestamp, e.g. {@code 20240102-14:30:00.000}; digits past the millisecond are dropped.
     *
     * @param fixUtcTimestamp the timestamp text
     * @return milliseconds since the epoch
     * @throws IllegalArgumentException if the text is not a FIX UTC timestamp
     */
    public static long getMillisSinceEpoch(String fixUtcTimestamp)
    {
        return FIX_TIMESTAMP.parseMillis(fixUtcTimestamp);
    }
}
