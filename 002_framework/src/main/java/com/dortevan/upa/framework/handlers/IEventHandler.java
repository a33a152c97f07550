package com.dortevan.upa.framework.handlers;

import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

/**
 * An event handler interface.
 */
public interface IEventHandler
{
	/**
	 * Shuts down the event handler.
	 */
	public void shutdown();

	/**
	 * Process message.
	 *
	 * @param chnl the channel
	 * @param msg the message
	 * @param dIter the decode iterator
	 * @throws FrameworkException if processing the message fails
	 */
	public void processMessage(ChannelInfo chnl, Msg msg, DecodeIterator dIter) throws FrameworkException;
}
