/* Stand-in for the UPA library (written from the project's calls): a channel state change. */
package com.dortevan.upa.valueadd.reactor;

/**
 * A channel event; its type is one of {@link ReactorChannelEventTypes}.
 */
public class ReactorChannelEvent extends ReactorEvent
{
    private final int eventType;

    ReactorChannelEvent(ReactorChannel channel, int eventType, ReactorErrorInfo errorInfo)
    {
        super(channel, errorInfo);
        this.eventType = eventType;
    }

    /** @return the event type */
    public int eventType()
    {
        return eventType;
    }
}
