/*
 * Encodes a NodeStatusMessage as a generic message whose element list carries the node name and
 * the node state, using the shared steps of NodeStatusMessageEncoderBase. Any other message type
 * is rejected with a FixDomainException before anything is written.
 */
package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.decoders.NodeStatusMessageDecoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.NodeStatusMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import org.slf4j.LoggerFactory;

/**
 * Implementation of the <code>FrameworkMessageEncoder</code> interface. Allows
 * encoding of a {@link NodeStatusMessage}.
 *
 */
public class NodeStatusMessageEncoder extends NodeStatusMessageEncoderBase implements FrameworkMessageEncoder
{
	
	public NodeStatusMessageEncoder()
	{
		super(LoggerFactory.getLogger(NodeStatusMessageEncoder.class));
	}
	
	public void encode(UPAStreamProperties streamProperties, String name, FrameworkMessage message,
			DestinationType destinationType, EncodeIterator encodeIterator) throws FixDomainException
	{
		if (!(message instanceof NodeStatusMessage))
			throw new FixDomainException("Message is not a NodeStatusMessage!");
		NodeStatusMessage statusmessage = (NodeStatusMessage)message;
		// Must be stored before the base-class steps run, because every one of them writes through
		// this field.
		this.encodeIterator = encodeIterator;
		prepareMessage(streamProperties, name);
		prepareElementList(NodeStatusMessageDecoder.NODE_STATUS_MESSAGE);
		addName(statusmessage.getName());
		// A null or empty name writes no name entry, but the state entry is always written; a null
		// state encodes like any state other than Up.
		addState(statusmessage.getState());
		completeEncode();
	}
	
	public void addRuleProcessor(RuleProcessor ruleProcessor)
	{
		// we don't use rule processors here.
	}
	
	public void clear()
	{}
	
}
