/* Stand-in for the UPA library (written from the project's calls): generic message. */
package com.dortevan.upa.codec;

/**
 * A generic message.
 */
public interface GenericMsg extends Msg
{
    /** Sets MESSAGE_COMPLETE. */
    void applyMessageComplete();

    /** Sets HAS_MSG_KEY. */
    void applyHasMsgKey();

    /** @return HAS_MSG_KEY */
    boolean checkHasMsgKey();
}
