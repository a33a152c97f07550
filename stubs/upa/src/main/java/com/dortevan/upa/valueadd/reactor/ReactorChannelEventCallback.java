/* Stand-in for the UPA library (written from the project's calls): callback for channel events. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Receives channel events (up, ready, down, down-reconnecting).
 */
public interface ReactorChannelEventCallback
{
    /**
     * @param event the channel event
     * @return a ReactorCallbackReturnCodes value (ignored)
     */
    int reactorChannelEventCallback(ReactorChannelEvent event);
}
