/*
 * Rejects messages in domains that no other handler serves. initialize registers this handler with
 * the dispatcher under key -1, and must run before processMessage because the dispatcher reference
 * is null until then. Every message except a close is answered with a status message that closes
 * its stream.
 */
package com.dortevan.upa.framework.dispatcher;

import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.StateCodes;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.exception.FrameworkMemoryException;
import com.dortevan.upa.framework.handlers.IEventHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnSupportedHandler implements IEventHandler
{
    private static final int STATUS_MSG_SIZE = 256;

	private IEventDispatcher _dispatcher = null;
	/**
	 * A single status message is reused for every reply. processMessage clears it before filling
	 * it, so no field carries over from a previous rejection.
	 */
	private final StatusMsg _statusMsg = (StatusMsg)CodecFactory.createMsg();
    private final Logger logger = LoggerFactory.getLogger(UnSupportedHandler.class);

	@Override
	public void shutdown()
	{
		// do nothing
	}

	public void initialize(final IEventDispatcher aDispatcher)
	{
		_dispatcher = aDispatcher;
		_dispatcher.setMessageHandler(-1, this);
	}

	@Override
    public void processMessage(final ChannelInfo channelInfo, Msg msg, DecodeIterator dIter) throws FrameworkException
	{		
	    logger.error("Unsupported domain: {}", msg.domainType());

	    // don't respond to close messages
		if (msg.msgClass() == MsgClasses.CLOSE)
			return;
		
		// send status message
		_statusMsg.clear();
        _statusMsg.msgClass(MsgClasses.STATUS);
        _statusMsg.streamId(msg.streamId());
        _statusMsg.domainType(msg.domainType());
        _statusMsg.containerType(DataTypes.NO_DATA);
        _statusMsg.flags(32);
        _statusMsg.state().streamState(StreamStates.CLOSED);
        _statusMsg.state().dataState(DataStates.SUSPECT);
        _statusMsg.state().code(StateCodes.USAGE_ERROR);
        _statusMsg.state().text().data("Request rejected for stream id '" + msg.streamId()
                + "' - domain type '" + msg.domainType() + "' is not supported");

        final EncodeIterator encodeIterator =  _dispatcher.getEncodeIterator(channelInfo, STATUS_MSG_SIZE).orElseThrow(FrameworkMemoryException::new);

		int ret = _statusMsg.encode(encodeIterator);
		if (ret != CodecReturnCodes.SUCCESS)
		{
            logger.error("StatusMsg.encode() failed with return code: {}", CodecReturnCodes.toString(ret));
			throw new FrameworkException("StatusMsg.encode() failed with return code: " + CodecReturnCodes.toString(ret), FrameworkException.SUBMIT_FAILED);
		}

		_dispatcher.submitMessage(encodeIterator);
	}
}
