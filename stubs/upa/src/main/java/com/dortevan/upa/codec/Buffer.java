/* Stand-in for the UPA library (written from the project's calls): a view (ByteBuffer, position, length) over bytes. */
package com.dortevan.upa.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A view over caller memory or string bytes. Content-based equals/hashCode; toString() is the UTF-8 text.
 */
public class Buffer implements Value
{
    private ByteBuffer data;
    private int position;
    private int length;

    Buffer()
    {
    }

    /**
     * Points the view at the UTF-8 bytes of s.
     *
     * @param s the text
     * @return SUCCESS
     */
    public int data(String s)
    {
        byte[] bytes = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        return data(ByteBuffer.wrap(bytes), 0, bytes.length);
    }

    /**
     * Points the view at [0, b.limit()) of b (no copy; b itself is not changed).
     *
     * @param b the memory
     * @return SUCCESS
     */
    public int data(ByteBuffer b)
    {
        return data(b, 0, b == null ? 0 : b.limit());
    }

    /**
     * Points the view at [position, position + length) of b.
     *
     * @param b        the memory
     * @param position start index
     * @param length   number of bytes
     * @return SUCCESS
     */
    public int data(ByteBuffer b, int position, int length)
    {
        this.data = b;
        this.position = b == null ? 0 : position;
        this.length = b == null ? 0 : length;
        return CodecReturnCodes.SUCCESS;
    }

    /** @return the backing ByteBuffer (the same instance), or null */
    public ByteBuffer data()
    {
        return data;
    }

    /** @return start index of the view in data() */
    public int position()
    {
        return position;
    }

    /** @return number of bytes in the view */
    public int length()
    {
        return length;
    }

    void length(int length)
    {
        this.length = length;
    }

    /** @return capacity of the backing memory */
    public int capacity()
    {
        return data == null ? 0 : data.capacity();
    }

    /**
     * Copies the view's bytes into dest's memory at dest.position(); dest's view becomes exactly these bytes.
     *
     * @param dest the destination
     * @return SUCCESS, or BUFFER_TOO_SMALL
     */
    public int copy(Buffer dest)
    {
        if (dest.data == null || dest.position + length > dest.data.limit())
        {
            return CodecReturnCodes.BUFFER_TOO_SMALL;
        }
        for (int i = 0; i < length; i++)
        {
            dest.data.put(dest.position + i, data.get(position + i));
        }
        dest.length = length;
        return CodecReturnCodes.SUCCESS;
    }

    /** Forgets the data (the bytes themselves are not touched). */
    public void clear()
    {
        data(null, 0, 0);
    }

    /** @return true when the view is empty */
    public boolean isBlank()
    {
        return length == 0;
    }

    /**
     * Points the view at the current entry value (any type) of the iterator.
     *
     * @param it the decode iterator
     * @return SUCCESS, or INCOMPLETE_DATA
     */
    public int decode(DecodeIterator it)
    {
        int ret = it.value(0);
        if (ret == CodecReturnCodes.SUCCESS)
        {
            data(it.bb, it.pos, it.end - it.pos);
        }
        return ret;
    }

    @Override
    public void put(EncodeIterator it)
    {
        it.putRaw(this);
    }

    /** @return a copy of the view's bytes */
    byte[] bytes()
    {
        byte[] out = new byte[length];
        for (int i = 0; i < length; i++)
        {
            out[i] = data.get(position + i);
        }
        return out;
    }

    /** Copies another view into this one (same memory, no byte copy). */
    void view(Buffer other)
    {
        data(other.data, other.position, other.length);
    }

    @Override
    public String toString()
    {
        return new String(bytes(), StandardCharsets.UTF_8);
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof Buffer))
        {
            return false;
        }
        Buffer b = (Buffer) o;
        if (b.length != length)
        {
            return false;
        }
        for (int i = 0; i < length; i++)
        {
            if (data.get(position + i) != b.data.get(b.position + i))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        int h = 1;
        for (int i = 0; i < length; i++)
        {
            h = 31 * h + data.get(position + i);
        }
        return h;
    }
}
