/* Stand-in for the UPA library (written from the project's calls): a send buffer the codec encodes into. */
package com.dortevan.upa.transport;

import java.nio.ByteBuffer;

/**
 * A heap buffer; the codec writes through data()'s position.
 * Identity equals/hashCode.
 */
public class TransportBuffer
{
    /** Callers size buffers for RWF; this stand-in's wire format has wider headers (fixed-width ints). */
    private static final int HEADER_ROOM = 256;
    private final ByteBuffer data;

    /**
     * @param capacity size of the buffer the caller asked for (HEADER_ROOM is added)
     */
    public TransportBuffer(int capacity)
    {
        data = ByteBuffer.allocate(capacity + HEADER_ROOM);
    }

    /** @return the live ByteBuffer */
    public ByteBuffer data()
    {
        return data;
    }
}
