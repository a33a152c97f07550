/* Stand-in for the UPA library (written from the project's calls): a received source directory message. */
package com.dortevan.upa.valueadd.reactor;

import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.valueadd.domainrep.rdm.directory.DirectoryMsg;

/**
 * A received source directory message, as a codec message and decoded into an RDM message (null if that failed).
 */
public class RDMDirectoryMsgEvent extends ReactorMsgEvent
{
    private final DirectoryMsg rdmMsg;

    RDMDirectoryMsgEvent(ReactorChannel channel, Msg msg, DirectoryMsg rdmMsg, ReactorErrorInfo errorInfo)
    {
        super(channel, msg, errorInfo);
        this.rdmMsg = rdmMsg;
    }

    /** @return the RDM message, or null if it could not be decoded */
    public DirectoryMsg rdmDirectoryMsg()
    {
        return rdmMsg;
    }

    @Override
    public String toString()
    {
        return "RDMDirectoryMsgEvent[" + rdmMsg + ", error " + errorInfo().error().text() + "]";
    }
}
