/* Stand-in for the UPA library (written from the project's calls): callback for messages no other callback takes. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Receives the messages of domains other than login, directory and dictionary.
 */
public interface DefaultMsgCallback
{
    /**
     * @param event the message event
     * @return a ReactorCallbackReturnCodes value (ignored)
     */
    int defaultMsgCallback(ReactorMsgEvent event);
}
