package com.dortevan.upa.framework.client;

import com.dortevan.upa.transport.TransportBuffer;

/**
 * A convenience class which is a grouping of two different types of objects
 * representing a TransportBuffer instance and a corresponding attachment.
 *
 * @param <Y> the type of the attachment
 */
public class TransportBufferPair<Y> {
	/**
	 * The TransportBuffer instance.
	 */
	public final TransportBuffer first;
	/**
	 * The TransportBuffer attachment.
	 */
	public final Y second;

	/**
	 * Construct a TransportBufferPair instance.
	 *
	 * @param buffer the TransportBuffer instance of the pair
	 * @param attachment the attachment of the pair
	 */
	public TransportBufferPair(TransportBuffer buffer, Y attachment) {
		this.first = buffer;
		this.second = attachment;
	}

	@Override
	public int hashCode() {
		// Both fields must be non-null here, or this throws NullPointerException.
		return first.hashCode() + second.hashCode();
	}

	@Override
	public boolean equals(Object anObject) {
		if (this == anObject) {
			return true;
		}

		if (!(anObject instanceof TransportBufferPair)) {
			return false;
		}

		TransportBufferPair other = (TransportBufferPair) anObject;
		// Identity, not equals(): pairs holding equal but distinct objects differ. Identical
		// references give identical hash codes, so hashCode stays consistent with this.
		return this.first == other.first && this.second == other.second;
	}
}
