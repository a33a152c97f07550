/* Stand-in for the UPA library (written from the project's calls): container of field-id keyed entries. */
package com.dortevan.upa.codec;

/**
 * A field list: length, flags, dictionaryId, fieldListNum, then {@link FieldEntry}s. Nests inside a FieldEntry.
 */
public class FieldList
{
    private int flags;
    private int dictionaryId;
    private int fieldListNum;

    FieldList()
    {
    }

    /** Resets flags and info. */
    public void clear()
    {
        flags = 0;
        dictionaryId = 0;
        fieldListNum = 0;
    }

    /** @param f {@link FieldListFlags} bits */
    public void flags(int f)
    {
        flags = f;
    }

    /** @param id the dictionary id */
    public void dictionaryId(int id)
    {
        dictionaryId = id;
    }

    /** @return the field list number (signed) */
    public int fieldListNum()
    {
        return fieldListNum;
    }

    /** @param n the field list number (signed) */
    public void fieldListNum(int n)
    {
        fieldListNum = n;
    }

    /**
     * Opens the list at the iterator's position (message payload, bare buffer or open FieldEntry).
     *
     * @param it    the encode iterator
     * @param setDb unused (null)
     * @param max   unused
     * @return SUCCESS, or a negative code
     */
    public int encodeInit(EncodeIterator it, Object setDb, int max)
    {
        return it.openList(flags, dictionaryId, fieldListNum);
    }

    /**
     * Closes the list (patches its length).
     *
     * @param it      the encode iterator
     * @param success false drops the list
     * @return SUCCESS, or FAILURE when nothing is open
     */
    public int encodeComplete(EncodeIterator it, boolean success)
    {
        return it.complete(success);
    }

    /**
     * Opens the list at the current value region (payload, buffer start, or the current FieldEntry's value).
     *
     * @param it    the decode iterator
     * @param setDb unused (null)
     * @return SUCCESS, or INCOMPLETE_DATA
     */
    public int decode(DecodeIterator it, Object setDb)
    {
        int ret = it.openList();
        if (ret == CodecReturnCodes.SUCCESS)
        {
            flags = it.listFlags;
            dictionaryId = it.listInfo1;
            fieldListNum = it.listInfo2;
        }
        return ret;
    }
}
