/* Stand-in for the UPA library (written from the project's calls): factory of queue messages. */
package com.dortevan.upa.valueadd.domainrep.rdm.queue;

/**
 * Creates queue messages.
 */
public final class QueueMsgFactory
{
    private QueueMsgFactory()
    {
    }

    /** @return a new, cleared QueueData */
    public static QueueData createQueueData()
    {
        return new QueueData();
    }
}
