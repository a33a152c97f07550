/* Stand-in for the UPA library (written from the project's calls): a tunnel stream request received by a provider. */
package com.dortevan.upa.valueadd.reactor;

/**
 * A consumer's request to open a tunnel stream; kept by the provider and answered later with
 * {@link ReactorChannel#acceptTunnelStream} or {@link ReactorChannel#rejectTunnelStream}.
 */
public class TunnelStreamRequestEvent extends ReactorEvent
{
    private final int streamId;
    private final int domainType;
    final int serviceId;
    private final String name;
    private final ClassOfService classOfService = new ClassOfService();

    TunnelStreamRequestEvent(ReactorChannel channel, int streamId, int domainType, int serviceId, String name)
    {
        super(channel, null);
        this.streamId = streamId;
        this.domainType = domainType;
        this.serviceId = serviceId;
        this.name = name;
    }

    /** @return the tunnel stream id */
    public int streamId()
    {
        return streamId;
    }

    /** @return the name the consumer gave the stream */
    public String name()
    {
        return name;
    }

    /** @return the domain of the stream */
    public int domainType()
    {
        return domainType;
    }

    /** @return the class of service the consumer asked for */
    public ClassOfService classOfService()
    {
        return classOfService;
    }
}
