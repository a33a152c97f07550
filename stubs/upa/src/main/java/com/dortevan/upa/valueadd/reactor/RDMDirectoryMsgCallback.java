/* Stand-in for the UPA library (written from the project's calls): callback for source directory messages. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Receives source-directory messages, decoded into RDM directory messages.
 */
public interface RDMDirectoryMsgCallback
{
    /**
     * @param event the directory message event
     * @return a ReactorCallbackReturnCodes value (ignored)
     */
    int rdmDirectoryMsgCallback(RDMDirectoryMsgEvent event);
}
