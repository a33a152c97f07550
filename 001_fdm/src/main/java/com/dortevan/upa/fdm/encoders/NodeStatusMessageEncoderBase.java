/*
 * Holds the reusable codec objects and the ordered steps that subclasses use to build a
 * node-status generic message. prepareMessage opens the message, prepareElementList opens its
 * element list, the add methods write entries into that list, and completeEncode commits the list
 * and then the message. The encodeIterator field must be set by the subclass before
 * prepareMessage, since every step writes through it. All encoding structures are fields reused
 * between calls, so one instance can encode only one message at a time. Each step turns a failing
 * codec return code into a FixDomainException carrying the code's text.
 */
package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.ElementEntry;
import com.dortevan.upa.codec.ElementList;
import com.dortevan.upa.codec.ElementListFlags;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.GenericMsg;
import com.dortevan.upa.codec.Int;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.NodeStatusMessage;
import com.dortevan.upa.rdm.InstrumentNameTypes;

import org.slf4j.Logger;

public class NodeStatusMessageEncoderBase
{
	private final  Logger logger;
	/**
	 * Element entry names: 01 carries the node name, 02 the state and 03 each listed node.
	 */
	public static final String NodeName = "01";
	public static final String NodeStateEntry = "02";
	public static final String NodeListEntry = "03";
	//reuse all the encoding structures between messages...
	private final ElementList elementList = CodecFactory.createElementList();
	private final ElementEntry elementEntry = CodecFactory.createElementEntry();
	private final com.dortevan.upa.codec.Buffer bufferEncoder = CodecFactory.createBuffer();
	private final Int intEncoder = CodecFactory.createInt();
	private final Buffer elemEntryName = CodecFactory.createBuffer();
	
	/**
	 * Package-private so subclasses can set it at the start of each encode; it is shared by all
	 * the steps below.
	 */
	EncodeIterator encodeIterator;
	
	private final GenericMsg genericMsg = (GenericMsg)CodecFactory.createMsg();
	
	private final Buffer itemNameBuffer = CodecFactory.createBuffer();
	
	NodeStatusMessageEncoderBase(Logger logger)
	{
		this.logger = logger;
	}
	
	/**
	 * Sets the message up as complete and keys it by the stream's service id and by the given name
	 * with the RIC name type. The container type is ELEMENT_LIST because prepareElementList is the
	 * step that must follow.
	 */
	void prepareMessage(UPAStreamProperties streamProperties, String name) throws FixDomainException
	{
		genericMsg.clear();
		genericMsg.msgClass(MsgClasses.GENERIC);
		genericMsg.streamId(streamProperties.getStreamId());
		genericMsg.applyMessageComplete();
		genericMsg.applyHasMsgKey();
		genericMsg.msgKey().applyHasServiceId();
		genericMsg.msgKey().serviceId(streamProperties.getServiceId());
		genericMsg.msgKey().applyHasName();
		itemNameBuffer.clear();
		itemNameBuffer.data(name);
		genericMsg.msgKey().name(itemNameBuffer);
		genericMsg.msgKey().nameType(InstrumentNameTypes.RIC);
		genericMsg.msgKey().applyHasNameType();
		genericMsg.domainType(streamProperties.getMessageDomain());
		genericMsg.containerType(DataTypes.ELEMENT_LIST);
		
		int ret;
		// Only return codes below SUCCESS fail here; zero and positive codes let encoding
		// continue.
		if ((ret = genericMsg.encodeInit(encodeIterator, 0)) < CodecReturnCodes.SUCCESS)
		{
			throw new FixDomainException("CompoundMessageEncoder: Failed to initialize msg encoder : "
					+ CodecReturnCodes.toString(ret));
		}
	}
	
	/**
	 * The list number is written as the element list info, which lets the receiver tell which
	 * node-status message the list holds.
	 */
	void prepareElementList(int listNumber) throws FixDomainException
	{
		elementList.clear();
		elementList.flags(ElementListFlags.HAS_ELEMENT_LIST_INFO | ElementListFlags.HAS_STANDARD_DATA);
		elementList.elementListNum(listNumber);
		int ret;
		if ((ret = elementList.encodeInit(encodeIterator, null, 0)) < CodecReturnCodes.SUCCESS)
			throw new FixDomainException("CacheableFixMessageEncoder: Failed to initialize list encoder : "
					+ CodecReturnCodes.toString(ret));
	}
	
	void addName(String name) throws FixDomainException
	{
		addString(name,NodeName);
	}
	
	void addNode(String name) throws FixDomainException
	{
		addString(name,NodeListEntry);
	}
	
	/**
	 * A null or empty value returns early, so the entry is left out entirely rather than written
	 * empty.
	 */
	private void addString(String name, String entryname) throws FixDomainException
	{
		
		if (name == null || name.equals(""))
			return;
		elementEntry.clear();
		elementEntry.dataType(DataTypes.BUFFER);
		bufferEncoder.clear();
		bufferEncoder.data(name);
		elemEntryName.clear();
		elemEntryName.data(entryname);
		elementEntry.name(elemEntryName);
		int ret;
		// Unlike the init steps, any code other than exactly SUCCESS is treated as a failure here.
		if ((ret = elementEntry.encode(encodeIterator, bufferEncoder)) != CodecReturnCodes.SUCCESS)
			throw new FixDomainException("Error encoding buffer " + CodecReturnCodes.toString(ret));
	}
	
	void addState(NodeStatusMessage.NodeState value) throws FixDomainException
	{
		elementEntry.clear();
		elementEntry.dataType(DataTypes.INT);
		intEncoder.clear();
		// Up is written as 99; every other state, and a null state, is written as 100.
		intEncoder.value(value == NodeStatusMessage.NodeState.Up ? 99 : 100);
		elemEntryName.clear();
		elemEntryName.data(NodeStateEntry);
		elementEntry.name(elemEntryName);
		int ret;
		if ((ret = elementEntry.encode(encodeIterator, intEncoder)) != CodecReturnCodes.SUCCESS)
			throw new FixDomainException("Error encoding buffer " + CodecReturnCodes.toString(ret));
	}
	
	void completeEncode() throws FixDomainException
	{
		int ret;
		// The list is nested inside the message, so it must be committed before the message
		// itself.
		if ((ret = elementList.encodeComplete(encodeIterator, true)) != CodecReturnCodes.SUCCESS) // commit
			// list
			throw new FixDomainException("Error finalizing element list encode " + CodecReturnCodes.toString(ret));
		
		if ((ret = genericMsg.encodeComplete(encodeIterator, true)) != CodecReturnCodes.SUCCESS) // commit
			throw new FixDomainException("Error finalizing message encode " + CodecReturnCodes.toString(ret));
		
	}
}
