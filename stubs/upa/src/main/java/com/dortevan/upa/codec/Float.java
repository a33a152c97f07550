/* Stand-in for the UPA library (written from the project's calls): float entry value (decode only). */
package com.dortevan.upa.codec;

/**
 * A float value. Decodes a 4-byte float, or the double of an 8+ byte (Real-encoded) value.
 */
public class Float
{
    private float value;

    Float()
    {
    }

    /** Resets to 0. */
    public void clear()
    {
        value = 0;
    }

    /** @return the value */
    public float toFloat()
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
            value = it.end - it.pos >= 8 ? (float) Double.longBitsToDouble(it.get64()) : java.lang.Float.intBitsToFloat(it.get32());
        }
        return ret;
    }
}
