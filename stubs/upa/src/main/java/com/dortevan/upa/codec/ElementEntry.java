/* Stand-in for the UPA library (written from the project's calls): one entry of an ElementList. */
package com.dortevan.upa.codec;

/**
 * An element entry: name (length + bytes), data type (1 byte), value length (4 bytes), value.
 */
public class ElementEntry
{
    private final Buffer name = new Buffer();
    private int dataType;

    ElementEntry()
    {
    }

    /** Resets name and type. */
    public void clear()
    {
        name.clear();
        dataType = 0;
    }

    /** @return the entry name (a view) */
    public Buffer name()
    {
        return name;
    }

    /** @param b the name (the view is copied) */
    public void name(Buffer b)
    {
        name.view(b);
    }

    /** @return the data type as encoded */
    public int dataType()
    {
        return dataType;
    }

    /** @param t the {@link DataTypes} value written with the entry */
    public void dataType(int t)
    {
        dataType = t;
    }

    /**
     * @param it the encode iterator
     * @param v  bytes
     * @return SUCCESS, or a negative code
     */
    public int encode(EncodeIterator it, Buffer v)
    {
        return it.entry(name, 0, dataType, v);
    }

    /**
     * @param it the encode iterator
     * @param v  a signed int
     * @return SUCCESS, or a negative code
     */
    public int encode(EncodeIterator it, Int v)
    {
        return it.entry(name, 0, dataType, v);
    }

    /**
     * Moves to the next entry of the innermost open element list.
     *
     * @param it the decode iterator
     * @return SUCCESS, END_OF_CONTAINER, or a negative code
     */
    public int decode(DecodeIterator it)
    {
        int ret = it.nextEntry(name);
        if (ret == CodecReturnCodes.SUCCESS)
        {
            dataType = it.entryType;
        }
        return ret;
    }
}
