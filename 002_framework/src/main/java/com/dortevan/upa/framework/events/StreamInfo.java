package com.dortevan.upa.framework.events;

import com.dortevan.upa.fdm.UPAStreamProperties;
import com.google.common.base.MoreObjects;

/**
 * The framework's handle of one stream: its user (item) name, state, stream id, domain and service. Posted on the
 * event buses whenever the stream state changes.
 */
public abstract class StreamInfo implements UPAStreamProperties {
    /**
     * State of a stream as seen by the framework.
     */
    public enum StreamState {
        OPEN, PENDING, CLOSED, CLOSED_RECOVERING
    }

    protected String userName;
    protected StreamState state;
    protected int streamId;
    protected int messageDomain;
    protected int serviceId;
    protected String sourceName = "";
    protected String token;

    /**
     * Creates a stream with no service yet.
     *
     * @param userName the user (item) name
     * @param state the initial state
     * @param streamId the stream id
     * @param messageDomain the domain type
     */
    protected StreamInfo(String userName, StreamState state, int streamId, int messageDomain) {
        this.userName = userName;
        this.state = state;
        this.streamId = streamId;
        this.messageDomain = messageDomain;
    }

    /**
     * Creates a stream on a service.
     *
     * @param userName the user (item) name
     * @param state the initial state
     * @param streamId the stream id
     * @param messageDomain the domain type
     * @param serviceId the service id
     * @param sourceName the service name
     */
    protected StreamInfo(String userName, StreamState state, int streamId, int messageDomain, int serviceId,
                         String sourceName) {
        this(userName, state, streamId, messageDomain);
        this.serviceId = serviceId;
        this.sourceName = sourceName;
    }

    /**
     * @return the service the stream belongs to, or null if it has none.
     */
    public abstract FrameworkServiceInfo getService();

    /**
     * {@inheritDoc}
     */
    @Override
    public int getStreamId() {
        return streamId;
    }

    /**
     * @param streamId the new stream id
     */
    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the new user (item) name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the stream state
     */
    public StreamState getState() {
        return state;
    }

    /**
     * @param state the new stream state
     */
    public void setState(StreamState state) {
        this.state = state;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMessageDomain() {
        return messageDomain;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getServiceId() {
        return serviceId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSourceName() {
        return sourceName;
    }

    /**
     * @param token the session token (AAA session id) of the stream's user
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("userName", userName)
                .add("state", state)
                .add("streamId", streamId)
                .add("messageDomain", messageDomain)
                .add("serviceId", serviceId)
                .add("sourceName", sourceName)
                .toString();
    }
}
