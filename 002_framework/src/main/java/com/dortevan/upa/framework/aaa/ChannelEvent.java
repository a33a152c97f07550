/*
 * Carries an event type, sid and env between package code and channel consumers. Its setters have
 * package access and its getters are public.
 */
package com.dortevan.upa.framework.aaa;

class ChannelEvent
{
	private ChannelEventType eventType;
	private String sid;
	private String env;

	public ChannelEventType getEventType() {
		return eventType;
	}
	void setEventType(ChannelEventType eventType) {
		this.eventType = eventType;
	}
	public String getSid() {
		return sid;
	}
	void setSid(String sid) {
		this.sid = sid;
	}
	public String getEnv()
	{
		return env;
	}
	void setEnv(String env)
	{
		this.env = env;
	}
	
}
