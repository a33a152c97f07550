/*
 * Describes a tunnel stream a consumer opens toward a reliable service, keeping that service
 * alongside the stream id and user name held by TunnelStreamInfo. The constructor fixes the class
 * of service. Equality and hashing identify an instance by its stream id, user name, service and
 * tunnel stream.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;

/**
 * Encapsulates information related to a Tunnel stream.
 */
public final class ConsumerTunnelStreamInfo extends TunnelStreamInfo
{
    private final FrameworkServiceInfo serviceInfo;

    public ConsumerTunnelStreamInfo(int streamId, String userName, int messageDomain, ReliableServiceInfo service, StreamInfo.StreamState state)
    {
        // service must not be null, because its id and source name are read here and passed up to
        // the superclass.
        super(userName, state, streamId, messageDomain, service.getServiceId(), service.getSourceName());
        serviceInfo = service;

        // reliable data integrity, bidirectional flow control, no guarantee
        classOfService.dataIntegrity().type(1);
        classOfService.flowControl().type(1);
        classOfService.guarantee().type(0);
    }

    @Override
    public FrameworkServiceInfo getService()
    {
        return serviceInfo;
    }

    /**
     * Two instances are equal only if they are the same class and hold equal tunnel streams, or
     * both hold none. If this instance has a service, stream id, user name and service must also
     * match; otherwise only the stream id is compared.
     */
    @Override
    public boolean equals(final Object o)
    {
        if(this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;

        final ConsumerTunnelStreamInfo that = (ConsumerTunnelStreamInfo) o;

        if(serviceInfo == null && that.getService() != null) return false;

        if(getTunnelStream() == null && that.getTunnelStream() != null) return false;

        if(getTunnelStream() != null &&
                !getTunnelStream().equals(that.getTunnelStream())) return false;

        if(serviceInfo != null)
        {
            return ((getStreamId() == that.getStreamId()) &&
                    (getUserName().equals(that.getUserName())) &&
                    serviceInfo.equals(that.getService()));
        }
        else
        {
            return (getStreamId() == that.getStreamId());
        }
    }

    @Override
    public int hashCode()
    {
        int result = 0;
        if(serviceInfo != null)
        {
            result = getUserName().hashCode();
            result = 31 * result + serviceInfo.hashCode();
        }
        result = 31 * result + getStreamId();
        return result;
    }

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("Super", super.toString())
                .add("classOfService", classOfService)
                .add("tunnelStream", tunnelStream)
                .add("User", userName)
                .add("serviceInfo", serviceInfo)
                .toString();
    }

}
