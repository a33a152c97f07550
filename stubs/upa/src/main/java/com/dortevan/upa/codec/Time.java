/* Stand-in for the UPA library (written from the project's calls): time entry value (FIX HH:MM:SS.sss text form). */
package com.dortevan.upa.codec;

/**
 * A time of day (hour, minute, second 1 byte each, millisecond and microsecond 2 bytes each on the wire).
 * Blank parts: hour/minute/second 0xFF, millisecond 0xFFFF, microsecond 0x7FF.
 */
public class Time implements Value
{
    static final int BLANK = 0xFF;
    static final int BLANK_MILLI = 0xFFFF;
    static final int BLANK_MICRO = 0x7FF;

    private int hour;
    private int minute;
    private int second;
    private int millisecond;
    private int microsecond;

    Time()
    {
        clear();
    }

    /** Resets to blank. */
    public void clear()
    {
        hour = BLANK;
        minute = BLANK;
        second = BLANK;
        millisecond = BLANK_MILLI;
        microsecond = BLANK_MICRO;
    }

    /** @return the hour, 0xFF when blank */
    public int hour()
    {
        return hour;
    }

    /** @return the minute, 0xFF when blank */
    public int minute()
    {
        return minute;
    }

    /** @return the second, 0xFF when blank */
    public int second()
    {
        return second;
    }

    /** @return the millisecond, 0xFFFF when blank */
    public int millisecond()
    {
        return millisecond;
    }

    /** @return the microsecond, 0x7FF when blank */
    public int microsecond()
    {
        return microsecond;
    }

    void hour(int v)
    {
        hour = v;
    }

    void minute(int v)
    {
        minute = v;
    }

    void second(int v)
    {
        second = v;
    }

    void millisecond(int v)
    {
        millisecond = v;
    }

    void microsecond(int v)
    {
        microsecond = v;
    }

    boolean isBlank()
    {
        return hour == BLANK;
    }

    /** @return seconds of day (blank parts as 0) times 1000 plus milliseconds */
    long millisOfDay()
    {
        long ms = (hour == BLANK ? 0 : hour) * 3600000L + (minute == BLANK ? 0 : minute) * 60000L;
        return ms + (second == BLANK ? 0 : second) * 1000L + (millisecond == BLANK_MILLI ? 0 : millisecond);
    }

    /**
     * Parses HH:MM[:SS[.fraction]], or the time part of a FIX timestamp YYYYMMDD-HH:MM:SS[.sss]; "" gives blank.
     * A fraction of up to 3 digits sets the millisecond (microsecond blank); more digits set both.
     *
     * @param s the text
     * @return SUCCESS, or FAILURE (value unchanged)
     */
    public int value(String s)
    {
        String t = s == null ? "" : s.trim();
        t = t.substring(t.indexOf('-') + 1);
        if (t.isEmpty())
        {
            clear();
            return CodecReturnCodes.SUCCESS;
        }
        try
        {
            String frac = null;
            int dot = t.indexOf('.');
            if (dot >= 0)
            {
                frac = t.substring(dot + 1);
                t = t.substring(0, dot);
            }
            String[] parts = t.split(":", -1);
            if (parts.length < 2 || parts.length > 3 || (frac != null && parts.length < 3))
            {
                return CodecReturnCodes.FAILURE;
            }
            int h = number(parts[0], 23);
            int m = number(parts[1], 59);
            int sec = parts.length > 2 ? number(parts[2], 60) : BLANK;
            int ms = BLANK_MILLI;
            int us = BLANK_MICRO;
            if (frac != null)
            {
                if (frac.isEmpty() || frac.length() > 9 || !frac.chars().allMatch(Character::isDigit))
                {
                    return CodecReturnCodes.FAILURE;
                }
                String digits = (frac + "000000").substring(0, 6);
                ms = Integer.parseInt(digits.substring(0, 3));
                us = frac.length() > 3 ? Integer.parseInt(digits.substring(3, 6)) : BLANK_MICRO;
            }
            hour = h;
            minute = m;
            second = sec;
            millisecond = ms;
            microsecond = us;
            return CodecReturnCodes.SUCCESS;
        }
        catch (NumberFormatException e)
        {
            return CodecReturnCodes.FAILURE;
        }
    }

    private static int number(String s, int max)
    {
        int v = Integer.parseInt(s);
        if (s.length() != 2 || v < 0 || v > max)
        {
            throw new NumberFormatException(s);
        }
        return v;
    }

    /**
     * @param it iterator positioned on an entry value
     * @return SUCCESS, or INCOMPLETE_DATA
     */
    public int decode(DecodeIterator it)
    {
        int ret = it.value(7);
        if (ret == CodecReturnCodes.SUCCESS)
        {
            read(it);
        }
        return ret;
    }

    void read(DecodeIterator it)
    {
        hour = it.get8();
        minute = it.get8();
        second = it.get8();
        millisecond = it.get16();
        microsecond = it.get16();
    }

    @Override
    public void put(EncodeIterator it)
    {
        it.put8(hour);
        it.put8(minute);
        it.put8(second);
        it.put16(millisecond);
        it.put16(microsecond);
    }

    @Override
    public String toString()
    {
        if (isBlank())
        {
            return "";
        }
        StringBuilder sb = new StringBuilder(String.format("%02d:%02d", hour, minute));
        if (second != BLANK)
        {
            sb.append(String.format(":%02d", second));
            if (millisecond != BLANK_MILLI)
            {
                sb.append(String.format(".%03d", millisecond));
                if (microsecond != BLANK_MICRO)
                {
                    sb.append(String.format("%03d", microsecond));
                }
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Time))
        {
            return false;
        }
        Time t = (Time) o;
        return t.hour == hour && t.minute == minute && t.second == second && t.millisecond == millisecond
            && t.microsecond == microsecond;
    }

    @Override
    public int hashCode()
    {
        return (int) millisOfDay() * 31 + microsecond;
    }
}
