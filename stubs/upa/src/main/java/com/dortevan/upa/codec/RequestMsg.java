/* Stand-in for the UPA library (written from the project's calls): request message. */
package com.dortevan.upa.codec;

/**
 * A request message (its key is always encoded).
 */
public interface RequestMsg extends Msg
{
    /** Sets STREAMING. */
    void applyStreaming();

    /** Sets PRIVATE_STREAM. */
    void applyPrivateStream();

    /** @return PRIVATE_STREAM */
    boolean checkPrivateStream();

    /** Sets MSG_KEY_IN_UPDATES. */
    void applyMsgKeyInUpdates();
}
