/* Stand-in for the UPA library (written from the project's calls): the provider side of a connection. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Provider callbacks, including the listener for tunnel stream requests.
 */
public class ProviderRole extends ReactorRole
{
    TunnelStreamListenerCallback tunnelStreamListenerCallback;

    ProviderRole()
    {
    }

    /** @param callback receives tunnel stream requests; without one they are rejected */
    public void tunnelStreamListenerCallback(TunnelStreamListenerCallback callback)
    {
        tunnelStreamListenerCallback = callback;
    }
}
