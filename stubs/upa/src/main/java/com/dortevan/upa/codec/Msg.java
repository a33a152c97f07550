/* Stand-in for the UPA library (written from the project's calls): base interface of all messages (one implementation class). */
package com.dortevan.upa.codec;

/**
 * A message. Every message object (from {@link CodecFactory#createMsg()}) implements all eight message interfaces.
 */
public interface Msg
{
    /** @return the {@link MsgClasses} value */
    int msgClass();

    /** @param c the {@link MsgClasses} value */
    void msgClass(int c);

    /** @return the stream id */
    int streamId();

    /** @param id the stream id */
    void streamId(int id);

    /** @return the domain type (0..255) */
    int domainType();

    /** @param d the domain type (0..255) */
    void domainType(int d);

    /** @return the {@link DataTypes} container type of the payload */
    int containerType();

    /** @param t the {@link DataTypes} container type of the payload */
    void containerType(int t);

    /** @param f all message flag bits */
    void flags(int f);

    /** @return the message's own key (never null) */
    MsgKey msgKey();

    /** @return the payload view (never null; empty when there is none) */
    Buffer encodedDataBody();

    /** @param b a pre-encoded payload for {@link #encode} (the view is copied) */
    void encodedDataBody(Buffer b);

    /** Resets every field to its default (containerType NO_DATA). */
    void clear();

    /**
     * Encodes header, key, state and the pre-set payload in one go (restarts the iterator if a level is open).
     *
     * @param it the encode iterator
     * @return SUCCESS, or a negative code
     */
    int encode(EncodeIterator it);

    /**
     * Encodes the header and opens the payload; the caller then encodes a container or writes raw bytes.
     *
     * @param it          the encode iterator
     * @param dataMaxSize unused
     * @return SUCCESS, or a negative code
     */
    int encodeInit(EncodeIterator it, int dataMaxSize);

    /**
     * Closes the payload (its length is the bytes written since encodeInit) and the message.
     *
     * @param it      the encode iterator
     * @param success false drops the message
     * @return SUCCESS, or a negative code
     */
    int encodeComplete(EncodeIterator it, boolean success);

    /**
     * Decodes one message at the iterator's position and leaves the iterator on the payload.
     *
     * @param it the decode iterator
     * @return SUCCESS, or a negative code
     */
    int decode(DecodeIterator it);

    /**
     * Decodes one message and returns its header, key, state and payload as XML text.
     *
     * @param it the decode iterator
     * @return the XML text
     */
    String decodeToXml(DecodeIterator it);
}
