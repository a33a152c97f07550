/*
 * Encodes a NodeStatusRequestMessage as a generic message whose element list holds the requester
 * name under entry 01, followed by one 03 entry for each node the message iterates over. It
 * follows the same open, add and commit order as NodeStatusMessageEncoder, reusing
 * NodeStatusMessageEncoderBase, but tags the list with the request list number. clear and
 * addRuleProcessor are empty in this encoder.
 */
package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.decoders.NodeStatusMessageDecoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.NodeStatusRequestMessage;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import org.slf4j.LoggerFactory;

/**
 * The Class NodeStatusRequestMessageEncoder.
 */
public class NodeStatusRequestMessageEncoder extends NodeStatusMessageEncoderBase implements FrameworkMessageEncoder
{
	public NodeStatusRequestMessageEncoder()
	{
		super(LoggerFactory.getLogger(NodeStatusRequestMessageEncoder.class));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder#clear()
	 */
	public void clear()
	{
	}
	
	/*
	 * (non-Javadoc)
	 * @see
	 * com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder#addRuleProcessor(com.dortevan.upa.fdm.messages
	 * .RuleProcessor) Pointless in this implementation
	 */
	public void addRuleProcessor(RuleProcessor ruleProcessor)
	{
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder#encode(com.dortevan.upa.fdm.UPAStreamProperties,
	 * java.lang.String, com.dortevan.upa.fdm.messages.FrameworkMessage, com.dortevan.upa.fdm.encoders.
	 * FrameworkMessageEncoder.DestinationType, com.dortevan.upa.codec.EncodeIterator)
	 */
	public void encode(UPAStreamProperties streamProperties, String name, FrameworkMessage message,
			DestinationType destinationType, EncodeIterator encodeIterator) throws FixDomainException
	{
		if (!(message instanceof NodeStatusRequestMessage))
			throw new FixDomainException("Message is not a NodeStatusRequestMessage!");
		NodeStatusRequestMessage requestMessage = (NodeStatusRequestMessage)message;
		// Set first, because prepareMessage and the later steps all write through this shared
		// field.
		this.encodeIterator = encodeIterator;
		prepareMessage(streamProperties, name);
		prepareElementList(NodeStatusMessageDecoder.NODE_STATUS_REQUEST_MESSAGE);
		addName(requestMessage.getName());
		// Nodes are written in iteration order; addNode skips null or empty names, so three nodes
		// with one empty name yield two 03 entries.
		for (String node : requestMessage)
			addNode(node);
		completeEncode();
	}
	
}
