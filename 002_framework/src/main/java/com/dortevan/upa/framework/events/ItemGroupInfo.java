/*
 * Holds the state of one item group: the group name in a buffer it owns, the service ID, the
 * stream state and an optional merge target name. setGroupName gives the owned name buffer its own
 * storage and fills it from the given buffer, while the merge target is kept by reference.
 * Equality and hashing rest on the name and stream state only.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;

import java.nio.ByteBuffer;

public class ItemGroupInfo {

	/**
	 * Stays -1 until setServiceId is called.
	 */
	private int serviceId = -1;
	private final Buffer groupName = CodecFactory.createBuffer();
	private Buffer mergedToGroupName = null;
	/**
	 * A new group starts as CLOSED_RECOVERING until setStreamState changes it.
	 */
	private StreamInfo.StreamState streamState = StreamInfo.StreamState.CLOSED_RECOVERING;

	public ItemGroupInfo(Buffer group){
		setGroupName(group);
	}

	public StreamInfo.StreamState getStreamState() {
		return streamState;
	}

	public void setStreamState(StreamInfo.StreamState streamState) {
		this.streamState = streamState;
	}

	public Buffer getGroupName() {
		return groupName;
	}

	public void setGroupName(Buffer group) {
		// Each call gives the owned buffer fresh storage sized to the source length before
		// group.copy fills it, so the destination has room for every source byte.
		final ByteBuffer byteBuffer = ByteBuffer.allocate(group.length());
		groupName.data(byteBuffer);
		group.copy(groupName);
	}

	public Buffer getMergedToGroupName() {
		return mergedToGroupName;
	}

	public void setMergedToGroupName(Buffer mergedToGroupName) {
		this.mergedToGroupName = mergedToGroupName;
	}

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ItemGroupInfo that = (ItemGroupInfo) o;

		// Service ID and merge target are left out, so two entries differing only in those compare
		// equal; changing streamState changes both equality and hashCode.
		return groupName.equals(that.groupName) && streamState == that.streamState;
	}

	@Override
	public int hashCode() {
		int result = groupName.hashCode();
		result = 31 * result + streamState.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("groupName", groupName)
				.add("streamState", streamState)
				.toString();
	}
}
