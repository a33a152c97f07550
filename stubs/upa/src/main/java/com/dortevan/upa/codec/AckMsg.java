/* Stand-in for the UPA library (written from the project's calls): acknowledgement message. */
package com.dortevan.upa.codec;

/**
 * An acknowledgement of a post.
 */
public interface AckMsg extends Msg
{
    /** Sets HAS_SEQ_NUM. */
    void applyHasSeqNum();

    /** @return HAS_SEQ_NUM */
    boolean checkHasSeqNum();

    /** @return the ack id (the post id acknowledged) */
    long ackId();

    /** @param id the ack id */
    void ackId(long id);

    /** @return the sequence number */
    long seqNum();

    /** @param n the sequence number */
    void seqNum(long n);

    /** Sets HAS_NAK_CODE. */
    void applyHasNakCode();

    /** @return HAS_NAK_CODE */
    boolean checkHasNakCode();

    /** @return the nak code */
    int nakCode();

    /** @param c the nak code */
    void nakCode(int c);

    /** Sets HAS_TEXT. */
    void applyHasText();

    /** @return HAS_TEXT */
    boolean checkHasText();

    /** @return the message's own text Buffer */
    Buffer text();
}
