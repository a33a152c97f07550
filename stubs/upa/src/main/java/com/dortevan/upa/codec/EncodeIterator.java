/* Stand-in for the UPA library (written from the project's calls): encode cursor, level stack and the shared write helpers. */
package com.dortevan.upa.codec;

import com.dortevan.upa.transport.TransportBuffer;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * Writes through the target ByteBuffer's own position (relative puts). Every message, container and entry value is
 * preceded by a 4-byte length that is back-patched when its level is closed. Identity equals/hashCode.
 */
public class EncodeIterator
{
    private Buffer buffer;
    private TransportBuffer transportBuffer;
    ByteBuffer bb;
    private int start;
    private int[] slots = new int[16];
    private int depth;

    EncodeIterator()
    {
    }

    /** Detaches the buffer and empties the level stack. */
    public void clear()
    {
        buffer = null;
        transportBuffer = null;
        bb = null;
        start = 0;
        depth = 0;
    }

    /**
     * Encodes into b.data() from b.position().
     *
     * @param b     the target buffer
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
        buffer = b;
        bb = b.data();
        bb.position(b.position());
        start = b.position();
        return CodecReturnCodes.SUCCESS;
    }

    /**
     * Encodes into b.data() from its current position.
     *
     * @param b     the target transport buffer
     * @param major wire major version (unused)
     * @param minor wire minor version (unused)
     * @return SUCCESS, or FAILURE without data
     */
    public int setBufferAndRWFVersion(TransportBuffer b, int major, int minor)
    {
        clear();
        if (b == null || b.data() == null)
        {
            return CodecReturnCodes.FAILURE;
        }
        transportBuffer = b;
        bb = b.data();
        start = bb.position();
        return CodecReturnCodes.SUCCESS;
    }

    /** @return the Buffer being encoded into, or null */
    public Buffer buffer()
    {
        return buffer;
    }

    /** @return the TransportBuffer being encoded into, or null */
    public TransportBuffer transportBuffer()
    {
        return transportBuffer;
    }

    int depth()
    {
        return depth;
    }

    /** Discards everything written and all open levels. */
    void restart()
    {
        bb.position(start);
        depth = 0;
    }

    /** Writes a length placeholder and opens a level. */
    void open()
    {
        if (depth == slots.length)
        {
            slots = java.util.Arrays.copyOf(slots, depth * 2);
        }
        slots[depth++] = bb.position();
        bb.putInt(0);
    }

    /**
     * Closes the innermost level: patches its length, or drops what it wrote when success is false.
     *
     * @param success keep the level's bytes
     * @return SUCCESS, or FAILURE when no level is open
     */
    int complete(boolean success)
    {
        if (bb == null || depth == 0)
        {
            return CodecReturnCodes.FAILURE;
        }
        int slot = slots[--depth];
        if (!success)
        {
            bb.position(slot);
            return CodecReturnCodes.SUCCESS;
        }
        bb.putInt(slot, bb.position() - slot - 4);
        if (depth == 0 && buffer != null)
        {
            buffer.length(bb.position() - buffer.position());
        }
        return CodecReturnCodes.SUCCESS;
    }

    void put8(int v)
    {
        bb.put((byte) v);
    }

    void put16(int v)
    {
        bb.putShort((short) v);
    }

    void put32(int v)
    {
        bb.putInt(v);
    }

    void put64(long v)
    {
        bb.putLong(v);
    }

    /** Writes the raw bytes of a Buffer view (no length). */
    void putRaw(Buffer b)
    {
        if (b.length() > 0)
        {
            ByteBuffer src = b.data().duplicate();
            src.limit(b.position() + b.length()).position(b.position());
            bb.put(src);
        }
    }

    /** Writes a 4-byte length and the bytes of a Buffer view. */
    void putBytes(Buffer b)
    {
        bb.putInt(b.length());
        putRaw(b);
    }

    /**
     * Opens a container: length, flags, two info ints.
     *
     * @return SUCCESS, FAILURE without a buffer, BUFFER_TOO_SMALL
     */
    int openList(int flags, int info1, int info2)
    {
        return run(() ->
        {
            open();
            put8(flags);
            put32(info1);
            put32(info2);
        }, false);
    }

    /**
     * Writes an entry header (name when non-null, else field id; then data type) and its value. A null value leaves
     * the value level open for a nested container (closed by {@link #complete}).
     *
     * @return SUCCESS, FAILURE without a buffer, BUFFER_TOO_SMALL
     */
    int entry(Buffer name, int fieldId, int dataType, Value value)
    {
        return run(() ->
        {
            if (name != null)
            {
                putBytes(name);
            }
            else
            {
                put32(fieldId);
            }
            put8(dataType);
            open();
            if (value != null)
            {
                value.put(this);
                complete(true);
            }
        }, false);
    }

    /**
     * Runs a write; on overflow restores the position and levels.
     *
     * @param body    the writes
     * @param restart restart at the buffer start first when levels are still open
     * @return SUCCESS, FAILURE without a buffer, BUFFER_TOO_SMALL
     */
    int run(Runnable body, boolean restart)
    {
        if (bb == null)
        {
            return CodecReturnCodes.FAILURE;
        }
        if (restart && depth > 0)
        {
            restart();
        }
        int mark = bb.position();
        int d = depth;
        try
        {
            body.run();
            return CodecReturnCodes.SUCCESS;
        }
        catch (BufferOverflowException | IndexOutOfBoundsException e)
        {
            bb.position(mark);
            depth = d;
            return CodecReturnCodes.BUFFER_TOO_SMALL;
        }
    }
}
