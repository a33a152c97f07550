/* Stand-in for the UPA library (written from the project's calls): a received login message. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginMsg;

/**
 * A received login message, as a codec message and decoded into an RDM message (null if that failed).
 */
public class RDMLoginMsgEvent extends ReactorMsgEvent
{
    private final LoginMsg rdmMsg;

    RDMLoginMsgEvent(ReactorChannel channel, Msg msg, LoginMsg rdmMsg, ReactorErrorInfo errorInfo)
    {
        super(channel, msg, errorInfo);
        this.rdmMsg = rdmMsg;
    }

    /** @return the RDM message, or null if it could not be decoded */
    public LoginMsg rdmLoginMsg()
    {
        return rdmMsg;
    }

    @Override
    public String toString()
    {
        return "RDMLoginMsgEvent[" + rdmMsg + ", error " + errorInfo().error().text() + "]";
    }
}
