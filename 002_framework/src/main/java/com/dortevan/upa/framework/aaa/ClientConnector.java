package com.dortevan.upa.framework.aaa;

import com.google.common.eventbus.EventBus;

/** Holds the event bus that receives asynchronous AAA events. */
public class ClientConnector
{
	private static EventBus clientChannel = null;

	public static EventBus getClientChannel() {
		return clientChannel;
	}

	public static void setClientChannel(EventBus clientChannel) {
		ClientConnector.clientChannel = clientChannel;
	}
}
