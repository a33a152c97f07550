/* Stand-in for the UPA library (written from the project's calls): callback for incoming tunnel stream requests. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Receives tunnel stream requests on the provider; the request is accepted or rejected later through the channel.
 */
public interface TunnelStreamListenerCallback
{
    /**
     * @param event the request
     * @return a ReactorCallbackReturnCodes value (ignored)
     */
    int listenerCallback(TunnelStreamRequestEvent event);
}
