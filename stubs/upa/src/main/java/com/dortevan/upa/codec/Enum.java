/* Stand-in for the UPA library (written from the project's calls): enumeration entry value. */
package com.dortevan.upa.codec;

/**
 * An enumeration value (signed int, 4 bytes on the wire; -1 is allowed).
 */
public class Enum implements Value
{
    private int value;

    Enum()
    {
    }

    /** Resets to 0. */
    public void clear()
    {
        value = 0;
    }

    /**
     * @param v the value
     * @return SUCCESS
     */
    public int value(int v)
    {
        value = v;
        return CodecReturnCodes.SUCCESS;
    }

    /** @return the value */
    public int toInt()
    {
        return value;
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
            value = it.get32();
        }
        return ret;
    }

    @Override
    public void put(EncodeIterator it)
    {
        it.put32(value);
    }

    @Override
    public String toString()
    {
        return Integer.toString(value);
    }
}
