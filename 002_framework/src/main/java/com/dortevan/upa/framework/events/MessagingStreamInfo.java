/*
 * Base for messaging streams: every stream opens in the OPEN state on the messaging domain and
 * service id, and reports a fixed service info instead of a looked-up one.
 */
package com.dortevan.upa.framework.events;

import com.dortevan.upa.fdm.dictionary.FixDomainTypes;

public  abstract class MessagingStreamInfo extends StreamInfo {

    /**
     * Each instance builds its own service info named "dummy", whose preferred domain is the
     * messaging domain.
     */
    private final FrameworkServiceInfo serviceInfo = new FrameworkServiceInfo("dummy",
            MessagingServiceInfo.MESSAGING_SERVICE_ID, FixDomainTypes.MESSAGING_DOMAIN);

    MessagingStreamInfo(int streamId, String userName, String sourceName){
        super(userName, StreamState.OPEN,streamId, FixDomainTypes.MESSAGING_DOMAIN, MessagingServiceInfo.MESSAGING_SERVICE_ID, sourceName);
    }

    @Override
    public FrameworkServiceInfo getService() {
        return serviceInfo;
    }
}
