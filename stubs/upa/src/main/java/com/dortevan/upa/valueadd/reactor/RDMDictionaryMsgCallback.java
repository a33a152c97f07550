/* Stand-in for the UPA library (written from the project's calls): callback for dictionary messages. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Receives dictionary-domain messages, decoded into RDM dictionary messages.
 */
public interface RDMDictionaryMsgCallback
{
    /**
     * @param event the dictionary message event
     * @return a ReactorCallbackReturnCodes value (ignored)
     */
    int rdmDictionaryMsgCallback(RDMDictionaryMsgEvent event);
}
