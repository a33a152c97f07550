/* Stand-in for the UPA library (written from the project's calls): update message. */
package com.dortevan.upa.codec;

/**
 * An update message.
 */
public interface UpdateMsg extends Msg
{
    /** @return HAS_MSG_KEY */
    boolean checkHasMsgKey();
}
