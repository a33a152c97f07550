/* Stand-in for the UPA library (written from the project's calls): post message. */
package com.dortevan.upa.codec;

/**
 * A post message.
 */
public interface PostMsg extends Msg
{
    /** Sets HAS_MSG_KEY. */
    void applyHasMsgKey();

    /** @return HAS_MSG_KEY */
    boolean checkHasMsgKey();

    /** Sets HAS_POST_ID. */
    void applyHasPostId();

    /** @return HAS_POST_ID */
    boolean checkHasPostId();

    /** @return the post id */
    long postId();

    /** @param id the post id */
    void postId(long id);

    /** @return the message's own poster info (never null) */
    PostUserInfo postUserInfo();

    /** Sets HAS_SEQ_NUM. */
    void applyHasSeqNum();

    /** @return HAS_SEQ_NUM */
    boolean checkHasSeqNum();

    /** @return the sequence number */
    long seqNum();

    /** @param n the sequence number */
    void seqNum(long n);

    /** Sets ACK (the poster wants an AckMsg). */
    void applyAck();

    /** @return ACK */
    boolean checkAck();
}
