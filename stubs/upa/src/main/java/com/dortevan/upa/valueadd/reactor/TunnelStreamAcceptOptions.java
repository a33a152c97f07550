/* Stand-in for the UPA library (written from the project's calls): options for accepting a tunnel stream. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Options of {@link ReactorChannel#acceptTunnelStream}: the provider tunnel's callbacks and class of service.
 */
public class TunnelStreamAcceptOptions
{
    private final ClassOfService classOfService = new ClassOfService();
    int guaranteedOutputBuffers = 50;
    TunnelStreamDefaultMsgCallback defaultMsgCallback;
    TunnelStreamStatusEventCallback statusEventCallback;

    TunnelStreamAcceptOptions()
    {
    }

    /** Resets every option. */
    public void clear()
    {
        classOfService.clear();
        guaranteedOutputBuffers = 50;
        defaultMsgCallback = null;
        statusEventCallback = null;
    }

    /** @param callback receives the tunnel's messages */
    public void defaultMsgCallback(TunnelStreamDefaultMsgCallback callback)
    {
        defaultMsgCallback = callback;
    }

    /** @param callback receives the tunnel's state changes */
    public void statusEventCallback(TunnelStreamStatusEventCallback callback)
    {
        statusEventCallback = callback;
    }

    /** @return the class of service granted */
    public ClassOfService classOfService()
    {
        return classOfService;
    }

    /** @param count reported back by {@link TunnelStream#guaranteedOutputBuffers()} */
    public void guaranteedOutputBuffers(int count)
    {
        guaranteedOutputBuffers = count;
    }
}
