/*
 * Service info built from a ChannelInfo or copied from another instance, with construction handled
 * by FrameworkServiceInfo.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;

/**
 * Contains service information.
 */
public class ReliableServiceInfo  extends FrameworkServiceInfo{

    public ReliableServiceInfo(ReliableServiceInfo serviceInfo)
    {
        super(serviceInfo);
    }

    public ReliableServiceInfo(ChannelInfo channelInfo){
        super(channelInfo);
    }


	@Override
	public String toString() {
        // Prints only the class name, with no field values.
        return MoreObjects.toStringHelper(this)
				.toString();
	}

    @Override
    public boolean canEqual(Object other) {
        // Accepts any ReliableServiceInfo, including subclasses.
        return other instanceof ReliableServiceInfo;
    }
}
