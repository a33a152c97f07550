/*
 * Stream info for a tunnel stream on the producer side, holding the reactor channel it belongs to
 * and a class of service copied from the caller. It reports no framework service.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;
import com.dortevan.upa.valueadd.reactor.ClassOfService;
import com.dortevan.upa.valueadd.reactor.ReactorChannel;

public final class ProducerTunnelStreamInfo extends TunnelStreamInfo {

	private ReactorChannel reactorChannel;

	public ProducerTunnelStreamInfo(final int streamId, final String streamName,
									final int domainId, final StreamInfo.StreamState state,
									final ClassOfService classOfService, ReactorChannel reactorChannel) {

		super(streamName, state, streamId, domainId);
		// Only the three type values are copied into the inherited class of service, so later
		// changes to the passed object are not seen here.
		this.classOfService.dataIntegrity().type(classOfService.dataIntegrity().type());
		this.classOfService.flowControl().type(classOfService.flowControl().type());
		this.classOfService.guarantee().type(classOfService.guarantee().type());
		this.reactorChannel = reactorChannel;

	}

	@Override
	public FrameworkServiceInfo getService() {
		// Producer tunnel streams report no service, so callers must handle null.
		return null;
	}
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ProducerTunnelStreamInfo that = (ProducerTunnelStreamInfo) o;

		// When this has a tunnel stream, the stream id, user name and tunnel stream must all
		// match. When neither side has one, only the stream id is compared.
		if (this.getTunnelStream() == null && that.getTunnelStream() != null) return false;

		if (this.getTunnelStream() != null) {
			return this.getStreamId() == that.getStreamId() &&
					this.getUserName().equals(that.getUserName()) &&
					this.getTunnelStream().equals(that.getTunnelStream());
		}

		return this.getStreamId() == that.getStreamId();
	}

	@Override
	public int hashCode() {
		// The user name adds 0 when null and the tunnel stream is skipped when absent. For
		// example, user name null, no tunnel stream and stream id 3 give 31 * 0 + 3 = 3.
		int result = 0;
		if(getUserName() != null) {
			result = getUserName().hashCode();
		}
		if (getTunnelStream() != null) {
			result = 31 * result + getTunnelStream().hashCode();
		}
		result = 31 * result + getStreamId();
		return result;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("Super", super.toString())
				.add("channelInfo",getTunnelStream())
				.toString();
	}

	public ReactorChannel getReactorChannel() {
		return reactorChannel;
	}

	public void setReactorChannel(ReactorChannel reactorChannel) {
		this.reactorChannel = reactorChannel;
	}
}
