/* Stand-in for the UPA library (written from the project's calls): status message. */
package com.dortevan.upa.codec;

/**
 * A status message. Its HAS_STATE flag is bit 0x20.
 */
public interface StatusMsg extends Msg
{
    /** Sets HAS_STATE (0x20). */
    void applyHasState();

    /** @return HAS_STATE (0x20) */
    boolean checkHasState();

    /** @return the message's own state (never null) */
    State state();

    /** Sets PRIVATE_STREAM. */
    void applyPrivateStream();

    /** @return PRIVATE_STREAM */
    boolean checkPrivateStream();

    /** Sets HAS_MSG_KEY. */
    void applyHasMsgKey();
}
