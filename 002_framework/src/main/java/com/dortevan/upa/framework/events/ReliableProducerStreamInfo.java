/*
 * Describes a producer stream tied to a channel, adding a name type, a public flag and a channel
 * reference to the StreamInfo fields. getBuffersUsed asks the channel for its buffer usage through
 * a shared error holder, which is why it is synchronized. Equality treats the channel by identity,
 * so two infos for the same stream on different ChannelInfo objects differ.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;
import com.dortevan.upa.valueadd.reactor.ReactorErrorInfo;
import com.dortevan.upa.valueadd.reactor.ReactorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReliableProducerStreamInfo extends StreamInfo {

    private int nameType;
    private final ChannelInfo channelInfo;
    private final boolean publicStream;
    /**
     * One error holder reused by every getBuffersUsed call; concurrent callers would otherwise
     * overwrite each other's error text.
     */
    private final ReactorErrorInfo reactorErrorInfo = ReactorFactory.createReactorErrorInfo();
    private final Logger logger = LoggerFactory.getLogger(ReliableProducerStreamInfo.class);

	public ReliableProducerStreamInfo(final int streamId, final ChannelInfo channelInfo, final String streamName,
			final StreamInfo.StreamState state, final int domainId, final int nameType) {
		super(streamName, state, streamId, domainId);
		this.nameType = nameType;
		this.channelInfo = channelInfo;
		// This constructor always marks the stream non-public.
		this.publicStream = false;
	}

	public ReliableProducerStreamInfo(final int streamId, final ChannelInfo channelInfo, final String streamName,
			final StreamInfo.StreamState state, final int domainId, final int nameType, boolean isPublicStream) {
		super(streamName, state, streamId, domainId);
		this.nameType = nameType;
		this.channelInfo = channelInfo;
        this.publicStream = isPublicStream;
	}

    /**
     * The copy takes the same ChannelInfo reference and token value but gets its own error holder
     * and logger.
     */
    public ReliableProducerStreamInfo(ReliableProducerStreamInfo reliableProducerStreamInfo) {
        super(reliableProducerStreamInfo.userName, reliableProducerStreamInfo.state,
                reliableProducerStreamInfo.streamId, reliableProducerStreamInfo.messageDomain);
        this.nameType = reliableProducerStreamInfo.nameType;
        this.channelInfo = reliableProducerStreamInfo.channelInfo;
        this.token = reliableProducerStreamInfo.token;
        this.publicStream = reliableProducerStreamInfo.publicStream;

    }

	@Override
	public FrameworkServiceInfo getService() {
		// Returns null for every instance.
		return null;
	}

	public int getNameType() {
		return nameType;
	}

	public void setNameType(int nameType) {
		this.nameType = nameType;
	}

	public ChannelInfo getChannelInfo() {
		return channelInfo;
	}

    public boolean isPublicStream() {
        return publicStream;
    }

    public synchronized int getBuffersUsed() {
		int retvalue = 0;
		// No ChannelInfo or no channel yields 0. A negative usage, say -1, logs the error text and
		// also yields 0, so callers never see a negative count.
		if (channelInfo != null && channelInfo.getChannel() != null) {
			retvalue = channelInfo.getChannel().bufferUsage(reactorErrorInfo);
			if (retvalue < 0) {
				logger.error("Error retrieving channel buffer utilization {}", reactorErrorInfo.error().text());
				retvalue = 0;
			}
		}
		return retvalue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ReliableProducerStreamInfo that = (ReliableProducerStreamInfo) o;

		// State, token and public flag are ignored; channelInfo must be the same object.
		return messageDomain == that.messageDomain &&
				nameType == that.nameType &&
				streamId == that.streamId &&
				userName.equals(that.userName) &&
                channelInfo == that.channelInfo;
	}

	@Override
	public int hashCode() {
		int result = userName.hashCode();
		result = 31 * result + streamId;
		result = 31 * result + messageDomain;
		result = 31 * result + nameType;
		// Requires a non-null channelInfo.
		result = 31 * result + channelInfo.hashCode();
		return result;
	}

	@Override
	public String toString() {
        return MoreObjects.toStringHelper(this)
				.add("Super", super.toString())
				.add("nameType",nameType)
				.add("channelInfo", channelInfo)
				.toString();
	}

}
