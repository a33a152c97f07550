/* Stand-in for the UPA library (written from the project's calls): refresh message. */
package com.dortevan.upa.codec;

/**
 * A refresh message (always carries a state).
 */
public interface RefreshMsg extends Msg
{
    /** Sets PRIVATE_STREAM. */
    void applyPrivateStream();

    /** Sets HAS_MSG_KEY. */
    void applyHasMsgKey();

    /** @return HAS_MSG_KEY */
    boolean checkHasMsgKey();

    /** Sets REFRESH_COMPLETE. */
    void applyRefreshComplete();

    /** @return REFRESH_COMPLETE */
    boolean checkRefreshComplete();

    /** Sets SOLICITED. */
    void applySolicited();

    /** @return SOLICITED */
    boolean checkSolicited();

    /** @return the message's own state (never null) */
    State state();
}
