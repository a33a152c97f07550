/* Stand-in for the UPA library (written from the project's calls): options for rejecting a tunnel stream. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.State;

/**
 * Options of {@link ReactorChannel#rejectTunnelStream}: the state sent to the consumer.
 */
public class TunnelStreamRejectOptions
{
    private final State state = CodecFactory.createState();

    TunnelStreamRejectOptions()
    {
    }

    /** @param classOfService accepted; the stand-in does not send it */
    public void expectedClassOfService(ClassOfService classOfService)
    {
    }

    /** @return the state sent to the consumer */
    public State state()
    {
        return state;
    }
}
