/* Stand-in for the UPA library (written from the project's calls): acknowledgement message. */
package com.dortevan.upa.codec;

/**
 * An acknowledgement of a post.
 */
public interface AckMsg extends Msg
{
    /** Sets HAS_SEQ_NUM. */
    void applyHasSeqNum();

    /** @return the ack id (the post id acknowledged) */
    long ackId();

    /** @param id the ack id */
    void ackId(long id);

    /** @return the sequence number */
    long seqNum();

    /** @param n the sequence number */
    void seqNum(long n);
}
