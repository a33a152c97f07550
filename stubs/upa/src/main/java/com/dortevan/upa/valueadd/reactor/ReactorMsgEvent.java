/* Stand-in for the UPA library (written from the project's calls): a received message. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.Msg;

/**
 * A received message; null when it could not be decoded (the error info then says why).
 */
public class ReactorMsgEvent extends ReactorEvent
{
    private final Msg msg;

    ReactorMsgEvent(ReactorChannel channel, Msg msg, ReactorErrorInfo errorInfo)
    {
        super(channel, errorInfo);
        this.msg = msg;
    }

    /** @return the decoded message, or null */
    public Msg msg()
    {
        return msg;
    }
}
