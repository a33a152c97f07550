/*
 * Describes a messaging service under one fixed service ID and the messaging domain, told apart
 * from others only by its source name.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;

public class MessagingServiceInfo extends FrameworkServiceInfo {

    static final Integer MESSAGING_SERVICE_ID = 42;

    /**
     * Package-private: new messaging services start in the UP state.
     */
    MessagingServiceInfo(String serviceName){
        super(serviceName, MESSAGING_SERVICE_ID, FixDomainTypes.MESSAGING_DOMAIN);
        setState(FrameworkServiceState.UP);
    }

    /**
     * Copies only the source name and state; ID and domain are always the fixed values.
     */
    public MessagingServiceInfo(MessagingServiceInfo messagingServiceInfo){
        super(messagingServiceInfo.getSourceName(), MESSAGING_SERVICE_ID, FixDomainTypes.MESSAGING_DOMAIN);
        setState(messagingServiceInfo.getState());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FrameworkServiceInfo that = (FrameworkServiceInfo) o;

        // canEqual lets the other side refuse the comparison; names compare null-safely, with two
        // null names equal.
        return that.canEqual(this) &&
                (getSourceName() != null ? getSourceName().equals(that.getSourceName()) : that.getSourceName() == null);

    }

    @Override
    public int hashCode() {
        // Requires a non-null source name, unlike equals.
        return getSourceName().hashCode();

    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("MessagingServiceInfo: state", getState())
                .add("sourceName",getSourceName())
                .toString();
    }
}
