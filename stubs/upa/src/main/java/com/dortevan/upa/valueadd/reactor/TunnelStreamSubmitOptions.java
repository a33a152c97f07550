/* Stand-in for the UPA library (written from the project's calls): options for submitting on a tunnel stream. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Options of {@link TunnelStream#submit(com.dortevan.upa.transport.TransportBuffer, TunnelStreamSubmitOptions,
 * ReactorErrorInfo)}; the buffer always holds an encoded message.
 */
public class TunnelStreamSubmitOptions
{
    TunnelStreamSubmitOptions()
    {
    }

    /** Resets the options. */
    public void clear()
    {
    }

    /** @param containerType accepted; the buffer always holds an encoded message (DataTypes.MSG) */
    public void containerType(int containerType)
    {
    }
}
