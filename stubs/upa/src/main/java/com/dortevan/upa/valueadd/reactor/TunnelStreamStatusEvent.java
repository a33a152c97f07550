/* Stand-in for the UPA library (written from the project's calls): a tunnel stream state change. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.State;

/**
 * A tunnel stream state change: OPEN/OK after an accept, CLOSED after a reject or close, CLOSED_RECOVER when the
 * channel is lost.
 */
public class TunnelStreamStatusEvent extends ReactorEvent
{
    private final TunnelStream tunnelStream;
    private final State state;

    TunnelStreamStatusEvent(TunnelStream tunnelStream, State state)
    {
        super(tunnelStream.reactorChannel(), null);
        this.tunnelStream = tunnelStream;
        this.state = state;
    }

    /** @return the tunnel stream */
    public TunnelStream tunnelStream()
    {
        return tunnelStream;
    }

    /** @return the new state */
    public State state()
    {
        return state;
    }
}
