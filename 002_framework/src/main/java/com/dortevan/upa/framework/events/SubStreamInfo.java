/*
 * Describes one substream carried inside a tunnel stream: the stream id, user name and state go to
 * the StreamInfo base, while the message domain, service id and source name come from the owning
 * TunnelStreamInfo. The tunnel info reference is fixed for the object's life, and buffer usage and
 * service lookups are passed on to it, so a substream reports its tunnel's figures. The
 * destination type is fixed, while the attribute container type, encoded attribute buffer and
 * tunnel stream can be replaced after construction.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.MoreObjects;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.valueadd.reactor.TunnelStream;

public final class SubStreamInfo extends StreamInfo {

    private final TunnelStreamInfo tunnelStreamInfo;
    private final FrameworkMessageEncoder.DestinationType destinationType;
    /**
     * Stays -1, with encodedAttrib left null, when the five-argument constructor is used; together
     * they mark that no attribute was supplied.
     */
    private int attribContainerType = -1;
    private Buffer encodedAttrib = null;
    /**
     * Not final: it starts as the tunnel info's stream at construction but can be replaced through
     * setTunnelStream without touching the tunnel info.
     */
    private TunnelStream tunnelStream;

    public SubStreamInfo(int streamId,
                         String userName,
                         StreamState state,
                         TunnelStreamInfo tunnelStreamInfo,
                         FrameworkMessageEncoder.DestinationType destinationType,
                         int attribContainerType,
                         Buffer encodedAttrib) {
        // tunnelStreamInfo is dereferenced before any field is set, so passing null throws
        // NullPointerException here.
        super(userName, state, streamId, tunnelStreamInfo.getMessageDomain(), tunnelStreamInfo.getServiceId(), tunnelStreamInfo.getSourceName());
        this.tunnelStreamInfo = tunnelStreamInfo;
        // Snapshot of the tunnel's stream at this moment; a later TunnelStreamInfo.setTunnelStream
        // is not seen here.
        this.tunnelStream = tunnelStreamInfo.getTunnelStream();
        this.destinationType = destinationType;
        this.attribContainerType = attribContainerType;
        this.encodedAttrib = encodedAttrib;
    }

    public SubStreamInfo(int streamId,
                         String userName,
                         StreamState state,
                         TunnelStreamInfo tunnelStreamInfo,
                         FrameworkMessageEncoder.DestinationType destinationType) {
        super(userName, state, streamId, tunnelStreamInfo.getMessageDomain(), tunnelStreamInfo.getServiceId(), tunnelStreamInfo.getSourceName());
        this.tunnelStreamInfo = tunnelStreamInfo;
        this.tunnelStream = tunnelStreamInfo.getTunnelStream();
        this.destinationType = destinationType;
    }

    public SubStreamInfo(SubStreamInfo subStreamInfo) {
        super(subStreamInfo.userName, subStreamInfo.state, subStreamInfo.streamId, subStreamInfo.getTunnelStreamInfo().getMessageDomain(), subStreamInfo.getServiceId(), subStreamInfo.getSourceName());
        // Shallow copy: the new object shares the same TunnelStreamInfo and the same encodedAttrib
        // Buffer as the source.
        this.tunnelStreamInfo = subStreamInfo.tunnelStreamInfo;
        // Re-reads the stream from the shared tunnel info instead of the source's own field, so a
        // value set on the source with setTunnelStream is not carried over.
        this.tunnelStream = tunnelStreamInfo.getTunnelStream();
        this.destinationType = subStreamInfo.getDestinationType();
        this.attribContainerType = subStreamInfo.getAttribContainerType();
        this.encodedAttrib = subStreamInfo.getEncodedAttrib();
    }

    public FrameworkMessageEncoder.DestinationType getDestinationType() {
        return destinationType;
    }

    public TunnelStreamInfo getTunnelStreamInfo() {
        return tunnelStreamInfo;
    }

    /**
     * Returns associated TunnelStream
     *
     * @return the tunnelStream
     */
    public TunnelStream getTunnelStream() {
        return tunnelStream;
    }

    /**
     * Sets the associated TunnelStream.
     *
     * @param tunnelStream the TunnelStream to set
     */
    public void setTunnelStream(TunnelStream tunnelStream) {
        this.tunnelStream = tunnelStream;
    }

    public int getAttribContainerType() {
        return attribContainerType;
    }

    public void setAttribContainerType(int attribContainerType) {
        this.attribContainerType = attribContainerType;
    }

    public Buffer getEncodedAttrib() {
        return encodedAttrib;
    }

    public void setEncodedAttrib(Buffer encodedAttrib) {
        this.encodedAttrib = encodedAttrib;
    }


    /**
     * Reports the buffer usage of the whole tunnel stream's channel rather than a per-substream
     * figure, and gives 0 when the tunnel has no stream or the query fails.
     */
    public int getBuffersUsed(){
        return tunnelStreamInfo.getBuffersUsed();
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        SubStreamInfo that = (SubStreamInfo) o;

        // Equal when the user name and stream id match and both belong to the very same
        // TunnelStreamInfo instance; state, destination type and attributes are ignored.
        return userName.equals(that.getUserName())
            && this.getStreamId() == that.getStreamId()
            && (this.getTunnelStreamInfo() == that.getTunnelStreamInfo());
    }

    @Override
    public int hashCode() {
        // Uses the usual 31 multiplier: a name hash h and stream id 5 give (31*h+5)*31 plus the
        // tunnel hash. Because the tunnel hash covers its substream map, this value changes when
        // substreams are added or removed.
        int result = getUserName().hashCode();
        result = 31 * result + getStreamId();
        result = 31 * result + tunnelStreamInfo.hashCode();
        return result;
    }

    @Override
    public FrameworkServiceInfo getService() {

        // The service comes from the tunnel info rather than from the inherited service id.
        return tunnelStreamInfo.getService();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("Super", super.toString())
                .add("TunnelStreamInfo", tunnelStreamInfo.toString())
                .toString();
    }
}
