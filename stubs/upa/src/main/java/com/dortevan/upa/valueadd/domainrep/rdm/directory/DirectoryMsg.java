/* Stand-in for the UPA library (written from the project's calls): base of source directory messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.directory;

import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;

/**
 * A source directory message; its kind is {@link #rdmMsgType()}.
 */
public interface DirectoryMsg
{
    /** @return the kind of message */
    DirectoryMsgType rdmMsgType();

    /** @param type the kind of message */
    void rdmMsgType(DirectoryMsgType type);

    /** @param id the stream id */
    void streamId(int id);

    /** Resets every field except the kind; empties the service list. */
    void clear();

    /**
     * Encodes the message as a codec message of the source directory domain.
     *
     * @param it the encode iterator
     * @return a CodecReturnCodes value
     */
    int encode(EncodeIterator it);

    /**
     * Fills this message from a decoded codec message; the iterator is positioned at its payload.
     *
     * @param it  the iterator the message was decoded with
     * @param msg the decoded message
     * @return a CodecReturnCodes value
     */
    int decode(DecodeIterator it, Msg msg);
}
