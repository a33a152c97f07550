/* Stand-in for the UPA library (written from the project's calls): unsigned 64-bit entry value (stored as a long). */
package com.dortevan.upa.codec;

/**
 * An unsigned integer value, stored as a long (8 bytes on the wire).
 */
public class UInt implements Value
{
    private long value;

    UInt()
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
