package com.dortevan.upa.fdm;

/**
 * Read-only view of the stream a message travels on: stream id, domain, service and user.
 * Encoders copy these values into the message headers they build.
 */
public interface UPAStreamProperties
{
    /**
     * @return the codec stream id.
     */
    int getStreamId();

    /**
     * @return the message domain type of the stream.
     */
    int getMessageDomain();

    /**
     * @return the id of the service the stream belongs to.
     */
    int getServiceId();

    /**
     * @return the name of the service the stream belongs to.
     */
    String getSourceName();

    /**
     * @return the user (item) name of the stream.
     */
    String getUserName();
}
