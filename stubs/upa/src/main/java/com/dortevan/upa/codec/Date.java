/* Stand-in for the UPA library (written from the project's calls): date entry value (FIX YYYYMMDD text form). */
package com.dortevan.upa.codec;

/**
 * A date (year 2 bytes, month, day on the wire). Blank is 0/0/0 and prints as "".
 */
public class Date implements Value
{
    private int year;
    private int month;
    private int day;

    Date()
    {
    }

    /** Resets to blank. */
    public void clear()
    {
        year = 0;
        month = 0;
        day = 0;
    }

    /** @return the year */
    public int year()
    {
        return year;
    }

    /** @return the month (1-12) */
    public int month()
    {
        return month;
    }

    /** @return the day of month */
    public int day()
    {
        return day;
    }

    void year(int v)
    {
        year = v;
    }

    void month(int v)
    {
        month = v;
    }

    void day(int v)
    {
        day = v;
    }

    boolean isBlank()
    {
        return year == 0 && month == 0 && day == 0;
    }

    /**
     * Parses YYYYMMDD, or the date part of a FIX timestamp YYYYMMDD-HH:MM:SS[.sss]; "" gives blank.
     *
     * @param s the text
     * @return SUCCESS, or FAILURE (value unchanged)
     */
    public int value(String s)
    {
        String t = s == null ? "" : s.trim();
        int dash = t.indexOf('-');
        if (dash >= 0)
        {
            t = t.substring(0, dash);
        }
        if (t.isEmpty())
        {
            clear();
            return CodecReturnCodes.SUCCESS;
        }
        if (t.length() != 8 || !t.chars().allMatch(Character::isDigit))
        {
            return CodecReturnCodes.FAILURE;
        }
        int y = Integer.parseInt(t.substring(0, 4));
        int m = Integer.parseInt(t.substring(4, 6));
        int d = Integer.parseInt(t.substring(6, 8));
        if (m < 1 || m > 12 || d < 1 || d > 31)
        {
            return CodecReturnCodes.FAILURE;
        }
        year = y;
        month = m;
        day = d;
        return CodecReturnCodes.SUCCESS;
    }

    /**
     * @param it iterator positioned on an entry value
     * @return SUCCESS, or INCOMPLETE_DATA
     */
    public int decode(DecodeIterator it)
    {
        int ret = it.value(4);
        if (ret == CodecReturnCodes.SUCCESS)
        {
            read(it);
        }
        return ret;
    }

    void read(DecodeIterator it)
    {
        year = it.get16();
        month = it.get8();
        day = it.get8();
    }

    @Override
    public void put(EncodeIterator it)
    {
        it.put16(year);
        it.put8(month);
        it.put8(day);
    }

    @Override
    public String toString()
    {
        return isBlank() ? "" : String.format("%04d%02d%02d", year, month, day);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Date && ((Date) o).year == year && ((Date) o).month == month && ((Date) o).day == day;
    }

    @Override
    public int hashCode()
    {
        return (year * 13 + month) * 32 + day;
    }
}
