/* Stand-in for the UPA library (written from the project's calls): callback for login messages. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Receives login-domain messages, decoded into RDM login messages.
 */
public interface RDMLoginMsgCallback
{
    /**
     * @param event the login message event
     * @return a ReactorCallbackReturnCodes value (ignored)
     */
    int rdmLoginMsgCallback(RDMLoginMsgEvent event);
}
