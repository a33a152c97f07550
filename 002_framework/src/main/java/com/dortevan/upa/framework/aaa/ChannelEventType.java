package com.dortevan.upa.framework.aaa;

/**
 * Kinds of ChannelEvent; it has only TOKEN_EXPIRE.
 */
public enum ChannelEventType {
	TOKEN_EXPIRE
}
