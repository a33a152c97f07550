/* Stand-in for the UPA library (written from the project's calls): callback for messages received on a tunnel stream. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Receives the messages carried inside a tunnel stream.
 */
public interface TunnelStreamDefaultMsgCallback
{
    /**
     * @param event the message event
     * @return a ReactorCallbackReturnCodes value (ignored)
     */
    int defaultMsgCallback(TunnelStreamMsgEvent event);
}
