/* Stand-in for the UPA library (written from the project's calls): base of every reactor event. */
package com.dortevan.upa.valueadd.reactor;

/**
 * The channel an event belongs to and its error info (never null).
 */
public class ReactorEvent
{
    private final ReactorChannel reactorChannel;
    private final ReactorErrorInfo errorInfo;

    ReactorEvent(ReactorChannel reactorChannel, ReactorErrorInfo errorInfo)
    {
        this.reactorChannel = reactorChannel;
        this.errorInfo = errorInfo == null ? new ReactorErrorInfo() : errorInfo;
    }

    /** @return the channel */
    public ReactorChannel reactorChannel()
    {
        return reactorChannel;
    }

    /** @return the error info; never null */
    public ReactorErrorInfo errorInfo()
    {
        return errorInfo;
    }
}
