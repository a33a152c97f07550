/* Stand-in for the UPA library (written from the project's calls): decode cursor, level stack and the shared read helpers. */
package com.dortevan.upa.codec;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reads with absolute gets (the caller's ByteBuffer is never moved). The current value region [pos, end) is what the
 * next container or primitive decode reads; each open container keeps its end and the offset of its next entry.
 * Identity equals/hashCode.
 */
public class DecodeIterator
{
    ByteBuffer bb;
    int pos;
    int end;
    int rd;
    int lim;
    int entryFieldId;
    int entryType;
    int listFlags;
    int listInfo1;
    int listInfo2;
    private int[] levelEnd = new int[16];
    private int[] levelNext = new int[16];
    private int depth;

    DecodeIterator()
    {
    }

    /** Forgets the buffer and all open levels. */
    public void clear()
    {
        bb = null;
        pos = 0;
        end = 0;
        depth = 0;
    }

    /**
     * Starts decoding at b.position() for b.length() bytes (data may end before that).
     *
     * @param b     the source buffer
     * @param major wire major version (unused)
     * @param minor wire minor version (unused)
     * @return SUCCESS, or FAILURE without data
     */
    public int setBufferAndRWFVersion(Buffer b, int major, int minor)
    {
        clear();
        if (b == null || b.data() == null)
        {
            return CodecReturnCodes.FAILURE;
        }
        bb = b.data();
        pos = b.position();
        end = pos + b.length();
        return CodecReturnCodes.SUCCESS;
    }

    /**
     * Prepares to read the current value (at least need bytes).
     *
     * @return SUCCESS, or INCOMPLETE_DATA
     */
    int value(int need)
    {
        if (bb == null || end - pos < need)
        {
            return CodecReturnCodes.INCOMPLETE_DATA;
        }
        rd = pos;
        lim = end;
        return CodecReturnCodes.SUCCESS;
    }

    int get8()
    {
        return bb.get(rd++) & 0xFF;
    }

    int get16()
    {
        int v = bb.getShort(rd) & 0xFFFF;
        rd += 2;
        return v;
    }

    int get32()
    {
        int v = bb.getInt(rd);
        rd += 4;
        return v;
    }

    long get64()
    {
        long v = bb.getLong(rd);
        rd += 8;
        return v;
    }

    /** Reads a 4-byte length and points dest at the following bytes (a view, no copy). */
    void getBytes(Buffer dest)
    {
        int n = get32();
        if (n < 0 || rd + n > lim)
        {
            throw new IndexOutOfBoundsException("length " + n);
        }
        dest.data(bb, rd, n);
        rd += n;
    }

    /** Reads a 4-byte length at rd and returns the end it announces, checked against lim. */
    int getEnd()
    {
        int n = get32();
        if (n < 0 || rd + n > lim)
        {
            throw new IndexOutOfBoundsException("length " + n);
        }
        return rd + n;
    }

    /**
     * Opens the container at the current value region: reads length, flags and the two info ints, pushes a level.
     *
     * @return SUCCESS, or INCOMPLETE_DATA
     */
    int openList()
    {
        if (value(13) != CodecReturnCodes.SUCCESS)
        {
            return CodecReturnCodes.INCOMPLETE_DATA;
        }
        try
        {
            int listEnd = getEnd();
            listFlags = get8();
            listInfo1 = get32();
            listInfo2 = get32();
            if (rd > listEnd)
            {
                return CodecReturnCodes.INCOMPLETE_DATA;
            }
            if (depth == levelEnd.length)
            {
                levelEnd = Arrays.copyOf(levelEnd, depth * 2);
                levelNext = Arrays.copyOf(levelNext, depth * 2);
            }
            levelEnd[depth] = listEnd;
            levelNext[depth++] = rd;
            return CodecReturnCodes.SUCCESS;
        }
        catch (IndexOutOfBoundsException e)
        {
            return CodecReturnCodes.INCOMPLETE_DATA;
        }
    }

    /**
     * Moves to the next entry of the innermost open container (skipping any unread value) and makes its value the
     * current region. Reads a name into the given Buffer, or a field id when it is null.
     *
     * @return SUCCESS, END_OF_CONTAINER (level popped), or INCOMPLETE_DATA (the next call ends the container)
     */
    int nextEntry(Buffer name)
    {
        if (depth == 0)
        {
            return CodecReturnCodes.END_OF_CONTAINER;
        }
        int listEnd = levelEnd[depth - 1];
        rd = levelNext[depth - 1];
        lim = listEnd;
        if (rd >= listEnd)
        {
            depth--;
            return CodecReturnCodes.END_OF_CONTAINER;
        }
        try
        {
            if (name != null)
            {
                getBytes(name);
            }
            else
            {
                entryFieldId = get32();
            }
            entryType = get8();
            int valueEnd = getEnd();
            pos = rd;
            end = valueEnd;
            levelNext[depth - 1] = valueEnd;
            return CodecReturnCodes.SUCCESS;
        }
        catch (IndexOutOfBoundsException e)
        {
            levelNext[depth - 1] = listEnd;
            return CodecReturnCodes.INCOMPLETE_DATA;
        }
    }
}
