/* Stand-in for the UPA library (written from the project's calls): decimal entry value held as a double. */
package com.dortevan.upa.codec;

/**
 * A real value: the double itself (8 bytes) and its hint (1 byte) on the wire.
 */
public class Real implements Value
{
    private double value;
    private int hint;

    Real()
    {
    }

    /** Resets to 0. */
    public void clear()
    {
        value = 0;
        hint = 0;
    }

    /**
     * @param v    the value
     * @param hint the precision hint (kept as is)
     * @return SUCCESS
     */
    public int value(double v, int hint)
    {
        this.value = v;
        this.hint = hint;
        return CodecReturnCodes.SUCCESS;
    }

    /** @return the value */
    public double toDouble()
    {
        return value;
    }

    /**
     * @param it iterator positioned on an entry value
     * @return SUCCESS, or INCOMPLETE_DATA
     */
    public int decode(DecodeIterator it)
    {
        int ret = it.value(9);
        if (ret == CodecReturnCodes.SUCCESS)
        {
            value = Double.longBitsToDouble(it.get64());
            hint = it.get8();
        }
        return ret;
    }

    @Override
    public void put(EncodeIterator it)
    {
        it.put64(Double.doubleToRawLongBits(value));
        it.put8(hint);
    }

    @Override
    public String toString()
    {
        return Double.toString(value);
    }
}
