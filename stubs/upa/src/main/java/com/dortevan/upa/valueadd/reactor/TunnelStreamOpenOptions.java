/* Stand-in for the UPA library (written from the project's calls): options for opening a tunnel stream. */
package com.dortevan.upa.valueadd.reactor;

/**
 * Options of {@link ReactorChannel#openTunnelStream}: stream id, name, domain, service, class of service and the
 * tunnel's callbacks.
 */
public class TunnelStreamOpenOptions
{
    private final ClassOfService classOfService = new ClassOfService();
    int guaranteedOutputBuffers = 50;
    int streamId;
    String name = "";
    int domainType;
    int serviceId;
    TunnelStreamDefaultMsgCallback defaultMsgCallback;
    TunnelStreamStatusEventCallback statusEventCallback;

    TunnelStreamOpenOptions()
    {
    }

    /** Resets every option. */
    public void clear()
    {
        classOfService.clear();
        guaranteedOutputBuffers = 50;
        streamId = 0;
        name = "";
        domainType = 0;
        serviceId = 0;
        defaultMsgCallback = null;
        statusEventCallback = null;
    }

    /** @return the class of service to ask for */
    public ClassOfService classOfService()
    {
        return classOfService;
    }

    /** @param count reported back by {@link TunnelStream#guaranteedOutputBuffers()} */
    public void guaranteedOutputBuffers(int count)
    {
        guaranteedOutputBuffers = count;
    }

    /** @param streamId the tunnel stream id */
    public void streamId(int streamId)
    {
        this.streamId = streamId;
    }

    /** @param name the stream name */
    public void name(String name)
    {
        this.name = name;
    }

    /** @param domainType the domain of the stream */
    public void domainType(int domainType)
    {
        this.domainType = domainType;
    }

    /** @param serviceId the service of the stream */
    public void serviceId(int serviceId)
    {
        this.serviceId = serviceId;
    }

    /** @param callback receives the tunnel's messages */
    public void defaultMsgCallback(TunnelStreamDefaultMsgCallback callback)
    {
        defaultMsgCallback = callback;
    }

    /** @param callback receives the tunnel's state changes */
    public void statusEventCallback(TunnelStreamStatusEventCallback callback)
    {
        statusEventCallback = callback;
    }
}
