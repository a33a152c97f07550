/* Stand-in for the UPA library (written from the project's calls): pass-through queue data message. */
package com.dortevan.upa.valueadd.domainrep.rdm.queue;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;

/**
 * Queue data: a pass-through whose body is the message's payload (names empty, depth 0, never a duplicate).
 */
public class QueueData
{
    private final Buffer encodedDataBody = CodecFactory.createBuffer();
    private final Buffer destName = CodecFactory.createBuffer();
    private final Buffer sourceName = CodecFactory.createBuffer();

    QueueData()
    {
    }

    /** Resets every field. */
    public void clear()
    {
        encodedDataBody.clear();
    }

    /**
     * Takes the payload of a decoded message.
     *
     * @param it  unused
     * @param msg the decoded message
     * @return SUCCESS
     */
    public int decode(DecodeIterator it, Msg msg)
    {
        Buffer body = msg.encodedDataBody();
        encodedDataBody.data(body.data(), body.position(), body.length());
        return CodecReturnCodes.SUCCESS;
    }

    /** @return the payload */
    public Buffer encodedDataBody()
    {
        return encodedDataBody;
    }

    /** @return the destination name (empty) */
    public Buffer destName()
    {
        return destName;
    }

    /** @return the source name (empty) */
    public Buffer sourceName()
    {
        return sourceName;
    }

    /** @return the queue depth (0) */
    public int queueDepth()
    {
        return 0;
    }

    /** @return false */
    public boolean checkPossibleDuplicate()
    {
        return false;
    }
}
