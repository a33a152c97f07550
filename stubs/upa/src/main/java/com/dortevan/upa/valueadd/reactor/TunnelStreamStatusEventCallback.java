/* Stand-in for the UPA library (written from the project's calls): callback for tunnel stream state changes. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Receives the state changes of a tunnel stream (open, rejected, closed).
 */
public interface TunnelStreamStatusEventCallback
{
    /**
     * @param event the status event
     * @return a ReactorCallbackReturnCodes value (ignored)
     */
    int statusEventCallback(TunnelStreamStatusEvent event);
}
