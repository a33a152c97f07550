/* Stand-in for the UPA library (written from the project's calls): one entry of a FieldList. */
package com.dortevan.upa.codec;

/**
 * A field entry: field id (4 bytes), data type (1 byte), value length (4 bytes), value.
 */
public class FieldEntry
{
    private int fieldId;
    private int dataType;

    FieldEntry()
    {
    }

    /** Resets id and type. */
    public void clear()
    {
        fieldId = 0;
        dataType = 0;
    }

    /** @return the field id */
    public int fieldId()
    {
        return fieldId;
    }

    /** @param id the field id */
    public void fieldId(int id)
    {
        fieldId = id;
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
        return it.entry(null, fieldId, dataType, v);
    }

    /**
     * @param it the encode iterator
     * @param v  a real
     * @return SUCCESS, or a negative code
     */
    public int encode(EncodeIterator it, Real v)
    {
        return it.entry(null, fieldId, dataType, v);
    }

    /**
     * @param it the encode iterator
     * @param v  an unsigned int
     * @return SUCCESS, or a negative code
     */
    public int encode(EncodeIterator it, UInt v)
    {
        return it.entry(null, fieldId, dataType, v);
    }

    /**
     * @param it the encode iterator
     * @param v  an enum
     * @return SUCCESS, or a negative code
     */
    public int encode(EncodeIterator it, Enum v)
    {
        return it.entry(null, fieldId, dataType, v);
    }

    /**
     * @param it the encode iterator
     * @param v  a date-time
     * @return SUCCESS, or a negative code
     */
    public int encode(EncodeIterator it, DateTime v)
    {
        return it.entry(null, fieldId, dataType, v);
    }

    /**
     * @param it the encode iterator
     * @param v  a date
     * @return SUCCESS, or a negative code
     */
    public int encode(EncodeIterator it, Date v)
    {
        return it.entry(null, fieldId, dataType, v);
    }

    /**
     * @param it the encode iterator
     * @param v  a time
     * @return SUCCESS, or a negative code
     */
    public int encode(EncodeIterator it, Time v)
    {
        return it.entry(null, fieldId, dataType, v);
    }

    /**
     * Opens an entry whose value is a container (then FieldList.encodeInit ... encodeComplete).
     *
     * @param it  the encode iterator
     * @param max unused
     * @return SUCCESS, or a negative code
     */
    public int encodeInit(EncodeIterator it, int max)
    {
        return it.entry(null, fieldId, dataType, null);
    }

    /**
     * Closes a container entry.
     *
     * @param it      the encode iterator
     * @param success false drops the value
     * @return SUCCESS, or FAILURE when nothing is open
     */
    public int encodeComplete(EncodeIterator it, boolean success)
    {
        return it.complete(success);
    }

    /**
     * Moves to the next entry of the innermost open field list.
     *
     * @param it the decode iterator
     * @return SUCCESS, END_OF_CONTAINER, or a negative code
     */
    public int decode(DecodeIterator it)
    {
        int ret = it.nextEntry(null);
        if (ret == CodecReturnCodes.SUCCESS)
        {
            fieldId = it.entryFieldId;
            dataType = it.entryType;
        }
        return ret;
    }
}
