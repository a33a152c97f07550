/* Stand-in for the UPA library (written from the project's calls): signed 64-bit entry value. */
package com.dortevan.upa.codec;

/**
 * A signed 64-bit integer value (8 bytes on the wire).
 */
public class Int implements Value
{
    private long value;

    Int()
    {
    }

    /** Resets to 0. */
    public void clear()
    {
        value = 0;
    }

    /** @param v the value */
    public void value(long v)
    {
        value = v;
    }

    /** @return the value */
    public long toLong()
    {
        return value;
    }

    /**
     * @param it iterator positioned on an entry value
     * @return SUCCESS, or INCOMPLETE_DATA
     */
    public int decode(DecodeIterator it)
    {
        int ret = it.value(8);
        if (ret == CodecReturnCodes.SUCCESS)
        {
            value = it.get64();
        }
        return ret;
    }

    @Override
    public void put(EncodeIterator it)
    {
        it.put64(value);
    }

    @Override
    public String toString()
    {
        return Long.toString(value);
    }
}
