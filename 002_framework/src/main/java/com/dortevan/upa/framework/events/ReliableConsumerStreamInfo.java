/*
 * Stream info for a consumer stream that may be tied to a framework service. The service id and
 * source name it inherits are kept in step with that service whenever one is set.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class ReliableConsumerStreamInfo extends StreamInfo {

	private FrameworkServiceInfo serviceInfo;
	/**
	 * Defaults to false; only the six-argument constructor sets it.
	 */
	private boolean isPublicStream = false;

	/**
	 * Leaves the service null; setService can attach one later.
	 */
	public ReliableConsumerStreamInfo(final int streamId, final String streamName,
                                      final int domainId, final StreamInfo.StreamState state) {
		super(streamName, state, streamId, domainId);
	}

	public ReliableConsumerStreamInfo(final int streamId, final String streamName,
                                      final int domainId, final FrameworkServiceInfo service,
                                      final StreamInfo.StreamState state) {
		// The service must be non-null, because its id and source name are read here.
		super(streamName, state, streamId, domainId, service.getServiceId(), service.getSourceName());
		this.serviceInfo = service;
	}

    public ReliableConsumerStreamInfo(final int streamId, final String streamName,
                                      final int domainId, final FrameworkServiceInfo service,
                                      final StreamInfo.StreamState state, boolean isPublicStream) {
        super(streamName, state, streamId, domainId, service.getServiceId(), service.getSourceName());
        this.serviceInfo = service;
        this.isPublicStream = isPublicStream;

    }

	/**
	 * Copy constructor.
	 */
	public ReliableConsumerStreamInfo(ReliableConsumerStreamInfo reliableConsumerStreamInfo){
        // The service reference is shared, not copied. Service id and source name are read again
        // from it only when it is non-null.
        super(reliableConsumerStreamInfo.getUserName(), reliableConsumerStreamInfo.state, reliableConsumerStreamInfo.getStreamId(),
                reliableConsumerStreamInfo.messageDomain);
        this.serviceInfo = reliableConsumerStreamInfo.serviceInfo;
        if(serviceInfo != null){
            serviceId = serviceInfo.getServiceId();
            sourceName= serviceInfo.getSourceName();
        }
        isPublicStream = reliableConsumerStreamInfo.isPublicStream;
	}

	@Override
	public FrameworkServiceInfo getService() {
		return serviceInfo;
	}

	public void setService(FrameworkServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
		// Updates the inherited source name and service id so they match the new service; the
		// argument must be non-null.
		sourceName = serviceInfo.getSourceName();
		serviceId = serviceInfo.getServiceId();
	}

    public boolean isPublicStream() {
        return isPublicStream;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReliableConsumerStreamInfo that = (ReliableConsumerStreamInfo) o;
        // The service is compared with its own equals, so it matches on source name and service id
        // only. The domain and the public flag are not compared.
        return getStreamId() == that.getStreamId() &&
                getUserName().equals(that.getUserName()) &&
                Objects.equals(serviceInfo, that.serviceInfo) &&
                state == that.state
                ;
    }

    @Override
    public int hashCode() {
        // Needs a non-null user name. A null service adds 0 via Objects.hashCode, and the stream
        // id and state are folded in with the same factor of 31.
        int result = getUserName().hashCode();
        result = 31 * result + Objects.hashCode(serviceInfo);
        result = 31 * result + getStreamId();
        result = 31 * result + state.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Super", super.toString())
                .add("serviceInfo",serviceInfo)
                .toString();
    }
}
