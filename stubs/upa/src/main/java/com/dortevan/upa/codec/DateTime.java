/* Stand-in for the UPA library (written from the project's calls): UTC date-time entry value (FIX timestamp text form). */
package com.dortevan.upa.codec;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/**
 * A UTC date and time: a {@link Date} followed by a {@link Time} on the wire. Text form YYYYMMDD-HH:MM:SS[.sss].
 */
public class DateTime implements Value
{
    private final Date date = new Date();
    private final Time time = new Time();

    DateTime()
    {
    }

    /** Resets to blank. */
    public void clear()
    {
        date.clear();
        time.clear();
    }

    /** @return the date part (live) */
    public Date date()
    {
        return date;
    }

    /** @return the time part (live) */
    public Time time()
    {
        return time;
    }

    /** @param v day of month */
    public void day(int v)
    {
        date.day(v);
    }

    /** @param v month (1-12) */
    public void month(int v)
    {
        date.month(v);
    }

    /** @param v year */
    public void year(int v)
    {
        date.year(v);
    }

    /** @param v hour */
    public void hour(int v)
    {
        time.hour(v);
    }

    /** @param v minute */
    public void minute(int v)
    {
        time.minute(v);
    }

    /** @param v second */
    public void second(int v)
    {
        time.second(v);
    }

    /** @param v millisecond */
    public void millisecond(int v)
    {
        time.millisecond(v);
    }

    /** @param v microsecond */
    public void microsecond(int v)
    {
        time.microsecond(v);
    }

    /** @return the microsecond, 0x7FF when blank */
    public int microsecond()
    {
        return time.microsecond();
    }

    /** @return UTC milliseconds since the epoch (blank parts count as 0; 0 for a blank or invalid date) */
    public long millisSinceEpoch()
    {
        try
        {
            long days = LocalDate.of(date.year(), date.month(), date.day()).toEpochDay();
            return days * 86400000L + time.millisOfDay();
        }
        catch (RuntimeException e)
        {
            return 0;
        }
    }

    /**
     * Sets from UTC epoch milliseconds; microsecond becomes 0.
     *
     * @param millis milliseconds since the epoch
     * @return SUCCESS
     */
    public int value(long millis)
    {
        LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(millis, 1000L), 0, ZoneOffset.UTC);
        date.year(t.getYear());
        date.month(t.getMonthValue());
        date.day(t.getDayOfMonth());
        time.hour(t.getHour());
        time.minute(t.getMinute());
        time.second(t.getSecond());
        time.millisecond((int) Math.floorMod(millis, 1000L));
        time.microsecond(0);
        return CodecReturnCodes.SUCCESS;
    }

    /**
     * Parses YYYYMMDD-HH:MM[:SS[.fraction]] (a missing part is blank; "" gives blank).
     *
     * @param s the text
     * @return SUCCESS, or FAILURE (value unchanged)
     */
    public int value(String s)
    {
        String t = s == null ? "" : s.trim();
        int dash = t.indexOf('-');
        String d = dash >= 0 ? t.substring(0, dash) : (t.indexOf(':') >= 0 ? "" : t);
        String tm = dash >= 0 ? t.substring(dash + 1) : (t.indexOf(':') >= 0 ? t : "");
        Date nd = new Date();
        Time nt = new Time();
        if (nd.value(d) != CodecReturnCodes.SUCCESS || nt.value(tm) != CodecReturnCodes.SUCCESS)
        {
            return CodecReturnCodes.FAILURE;
        }
        date.year(nd.year());
        date.month(nd.month());
        date.day(nd.day());
        time.hour(nt.hour());
        time.minute(nt.minute());
        time.second(nt.second());
        time.millisecond(nt.millisecond());
        time.microsecond(nt.microsecond());
        return CodecReturnCodes.SUCCESS;
    }

    /**
     * @param it iterator positioned on an entry value
     * @return SUCCESS, or INCOMPLETE_DATA
     */
    public int decode(DecodeIterator it)
    {
        int ret = it.value(11);
        if (ret == CodecReturnCodes.SUCCESS)
        {
            date.read(it);
            time.read(it);
        }
        return ret;
    }

    @Override
    public void put(EncodeIterator it)
    {
        date.put(it);
        time.put(it);
    }

    @Override
    public String toString()
    {
        return date.isBlank() && time.isBlank() ? "" : date + "-" + time;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof DateTime && ((DateTime) o).date.equals(date) && ((DateTime) o).time.equals(time);
    }

    @Override
    public int hashCode()
    {
        return date.hashCode() * 31 + time.hashCode();
    }
}
