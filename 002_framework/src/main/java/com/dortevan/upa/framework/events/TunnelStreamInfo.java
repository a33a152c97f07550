/*
 * Base for tunnel stream records. On top of the inherited stream details it holds a registry of
 * substreams keyed by substream id, a class of service object and the reactor tunnel stream once
 * set. SubStreamInfo objects point back here for their domain, service, stream and buffer usage,
 * while addSubStream, getSubStream and removeSubStream keep the link from this side. Buffer usage
 * is read from the tunnel stream's reactor channel through one reused error info object. The
 * constructors are package-private, so only code in this package can call them.
 */
package com.dortevan.upa.framework.events;

import com.google.common.base.Objects;
import com.dortevan.upa.valueadd.reactor.ClassOfService;
import com.dortevan.upa.valueadd.reactor.ReactorErrorInfo;
import com.dortevan.upa.valueadd.reactor.ReactorFactory;
import com.dortevan.upa.valueadd.reactor.TunnelStream;

import java.util.Collection;
import java.util.HashMap;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Superclass for TunnelStream info objects
 *
 * Also contains a list of subStreams created from this
 * TunnelStream.
 */
public abstract class TunnelStreamInfo extends StreamInfo {

    //subStreamId -> subStreamInfo
    private final HashMap<Integer, SubStreamInfo> subStreamInfoHashMap = new HashMap<>();
    /**
     * Created once; getClassOfService hands out this same mutable instance, so callers configure
     * it in place.
     */
    final ClassOfService classOfService = new ClassOfService();
    /**
     * Null until setTunnelStream is called; getBuffersUsed returns 0 while it is null.
     */
    TunnelStream tunnelStream;
    /**
     * Reused by every getBuffersUsed call, which is why that method is synchronized.
     */
    private final ReactorErrorInfo reactorErrorInfo = ReactorFactory.createReactorErrorInfo();
    private static final Logger logger = LoggerFactory.getLogger(TunnelStreamInfo.class);
    TunnelStreamInfo(String userName,
                     StreamState state,
                     int streamId,
                     int messageDomain,
                     int serviceId,
                     String sourceName) {
        super(userName, state, streamId, messageDomain, serviceId, sourceName);
    }

    TunnelStreamInfo(String userName,
                     StreamState state,
                     int streamId,
                     int messageDomain) {
        super(userName, state, streamId, messageDomain);
    }

    public void addSubStream(SubStreamInfo subStreamInfo) {
        logger.debug("Adding substream {} to tunnelstream {}", subStreamInfo.getStreamId(), this.streamId);
        // Keyed by substream id, so adding a second substream with the same id replaces the first.
        subStreamInfoHashMap.put(subStreamInfo.getStreamId(), subStreamInfo);
    }

    public Optional<SubStreamInfo> getSubStream(int substreamId) {
        logger.debug("Looking for  substream {} to tunnelstream {}", substreamId, this.streamId);
        SubStreamInfo subStreamInfo = subStreamInfoHashMap.get(substreamId);
        if (subStreamInfo != null) {
            return Optional.of(subStreamInfo);
        }
        logger.debug("Unable to find substream {} in tunnelstream {}", substreamId, this.streamId);
        return Optional.empty();
    }

    public Optional<SubStreamInfo> removeSubStream(int streamId) {
        // Empty when no substream with this id is registered.
        return Optional.ofNullable(subStreamInfoHashMap.remove(streamId));
    }

    public void clearSubStreams() {
        subStreamInfoHashMap.clear();
    }

    public ClassOfService getClassOfService() {
        return classOfService;
    }

    public Collection<SubStreamInfo> getSubStreams(){
        // Live view of the map values: later adds and removes show up in it, and removing through
        // it also removes from the map.
        return subStreamInfoHashMap.values();
    }
    /**
     * Returns associated TunnelStream
     *
     * @return the Tunnel Stream
     */
    public TunnelStream getTunnelStream() {return tunnelStream;}

    /**
     * Sets the associated TunnelStream.
     *
     * @param tunnelStream the TunnelStream to set
     */
    public void setTunnelStream(TunnelStream tunnelStream) {
        this.tunnelStream = tunnelStream;
    }

    /* Get the buffers in use for this channel */
    public synchronized int getBuffersUsed() {
        if (tunnelStream != null) {
            // A negative result means the query failed, and the details are then read from
            // reactorErrorInfo.
            int retvalue = tunnelStream.reactorChannel().bufferUsage(reactorErrorInfo);
            if (retvalue >= 0) return retvalue;
            logger.error("Error retrieving channel buffer utilization {}", reactorErrorInfo.error().text());
        }

        // A missing tunnel stream and a failed query both yield 0, the same value as an idle
        // channel.
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TunnelStreamInfo)) {
            return false;
        }

        TunnelStreamInfo that = (TunnelStreamInfo) o;

        // Compares only the substream map, class of service and tunnel stream; inherited fields
        // such as stream id and user name are ignored.
        return Objects.equal(subStreamInfoHashMap, that.subStreamInfoHashMap)
            && Objects.equal(getClassOfService(), that.getClassOfService())
            && Objects.equal(getTunnelStream(), that.getTunnelStream());
    }

    @Override
    public int hashCode() {
        // Covers the same three values as equals, so the hash changes whenever substreams are
        // added or removed.
        return Objects.hashCode(subStreamInfoHashMap, getClassOfService(), getTunnelStream());
    }

}
