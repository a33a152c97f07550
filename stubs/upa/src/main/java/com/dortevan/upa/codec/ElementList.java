/* Stand-in for the UPA library (written from the project's calls): container of name keyed entries. */
package com.dortevan.upa.codec;

/**
 * An element list: length, flags, elementListNum, then {@link ElementEntry}s. Nests inside an ElementEntry.
 */
public class ElementList
{
    private int flags;
    private int elementListNum;

    ElementList()
    {
    }

    /** Resets flags and info. */
    public void clear()
    {
        flags = 0;
        elementListNum = 0;
    }

    /** @param f {@link ElementListFlags} bits */
    public void flags(int f)
    {
        flags = f;
    }

    /** Sets HAS_STANDARD_DATA. */
    public void applyHasStandardData()
    {
        flags |= ElementListFlags.HAS_STANDARD_DATA;
    }

    /** @return the element list number */
    public int elementListNum()
    {
        return elementListNum;
    }

    /** @param n the element list number */
    public void elementListNum(int n)
    {
        elementListNum = n;
    }

    /**
     * Opens the list at the iterator's position (message payload, bare buffer or open ElementEntry).
     *
     * @param it    the encode iterator
     * @param setDb unused (null)
     * @param max   unused
     * @return SUCCESS, or a negative code
     */
    public int encodeInit(EncodeIterator it, Object setDb, int max)
    {
        return it.openList(flags, 0, elementListNum);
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
     * Opens the list at the current value region (payload, buffer start, or the current ElementEntry's value).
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
            elementListNum = it.listInfo2;
        }
        return ret;
    }
}
