/* Stand-in for the UPA library (written from the project's calls): base of dictionary-domain messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.dictionary;

import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;

/**
 * A dictionary-domain message (domain 5); its behaviour is chosen by {@link #rdmMsgType(DictionaryMsgType)}.
 */
public interface DictionaryMsg
{
    /** @return the message kind */
    DictionaryMsgType rdmMsgType();

    /** @param type the message kind (kept by clear()) */
    void rdmMsgType(DictionaryMsgType type);

    /** @return the stream id */
    int streamId();

    /** @param id the stream id */
    void streamId(int id);

    /** Resets every field except the message kind. */
    void clear();

    /**
     * Encodes the message as a codec message of its kind.
     *
     * @param it the encode iterator
     * @return SUCCESS, or a negative code
     */
    int encode(EncodeIterator it);

    /**
     * Fills this message from a decoded codec message (REQUEST, REFRESH, STATUS or CLOSE); sets the kind.
     *
     * @param it  the iterator (not moved; after Msg.decode it stays on the payload)
     * @param msg the decoded message
     * @return SUCCESS, or FAILURE for another message class
     */
    int decode(DecodeIterator it, Msg msg);
}
