/* Stand-in for the UPA library (written from the project's calls): a message received on a tunnel stream. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.Msg;

/**
 * A message carried inside a tunnel stream; its stream id is the sub-stream id.
 */
public class TunnelStreamMsgEvent extends ReactorMsgEvent
{
    private final TunnelStream tunnelStream;

    TunnelStreamMsgEvent(TunnelStream tunnelStream, Msg msg, ReactorErrorInfo errorInfo)
    {
        super(tunnelStream.reactorChannel(), msg, errorInfo);
        this.tunnelStream = tunnelStream;
    }

    /** @return the tunnel stream */
    public TunnelStream tunnelStream()
    {
        return tunnelStream;
    }
}
