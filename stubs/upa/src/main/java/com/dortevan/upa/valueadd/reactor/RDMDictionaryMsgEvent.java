/* Stand-in for the UPA library (written from the project's calls): a received dictionary message. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.valueadd.domainrep.rdm.dictionary.DictionaryMsg;

/**
 * A received dictionary message, as a codec message and decoded into an RDM message (null if that failed).
 */
public class RDMDictionaryMsgEvent extends ReactorMsgEvent
{
    private final DictionaryMsg rdmMsg;

    RDMDictionaryMsgEvent(ReactorChannel channel, Msg msg, DictionaryMsg rdmMsg, ReactorErrorInfo errorInfo)
    {
        super(channel, msg, errorInfo);
        this.rdmMsg = rdmMsg;
    }

    /** @return the RDM message, or null if it could not be decoded */
    public DictionaryMsg rdmDictionaryMsg()
    {
        return rdmMsg;
    }

    @Override
    public String toString()
    {
        return "RDMDictionaryMsgEvent[" + rdmMsg + ", error " + errorInfo().error().text() + "]";
    }
}
