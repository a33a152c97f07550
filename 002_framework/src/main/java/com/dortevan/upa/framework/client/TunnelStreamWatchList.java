/*
 * Tracks tunnel stream records in two maps. A concurrent map holds every added record, and a
 * synchronized bidirectional map pairs records with live tunnel streams so that a stream can be
 * traced back to its record. A record may enter the second map when it is added or later, when its
 * stream is attached. Removal starts from the stream and clears the record from both maps.
 */
package com.dortevan.upa.framework.client;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.dortevan.upa.framework.events.TunnelStreamInfo;
import com.dortevan.upa.valueadd.reactor.TunnelStream;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TunnelStreamWatchList {

    /**
     * Guava BiMap values must be unique, so putting a stream that is already bound to a different
     * record throws IllegalArgumentException.
     */
    private final BiMap<TunnelStreamInfo, TunnelStream> tunnelStreamsByInfo = Maps.synchronizedBiMap(HashBiMap.create());
    private final ConcurrentHashMap<TunnelStreamInfo, TunnelStreamInfo> tunnelStreamInfosByInfo = new ConcurrentHashMap<>();
    private final Logger logger = LoggerFactory.getLogger(TunnelStreamWatchList.class);

    /**
     * Clears all watchlists.
     */
    void clear() {
        tunnelStreamsByInfo.clear();
        tunnelStreamInfosByInfo.clear();
    }

    TunnelStreamInfo addTunnelStreamInfo(TunnelStreamInfo streamInfo) {
        logger.trace("Adding TunnelStreamInfo {}", streamInfo.toString());
        tunnelStreamInfosByInfo.put(streamInfo, streamInfo);
        // A record with no stream yet is kept only in the record map until addTunnelStreamByInfo
        // pairs it with one.
        if (streamInfo.getTunnelStream() != null) {
            tunnelStreamsByInfo.put(streamInfo, streamInfo.getTunnelStream());
        }
        return streamInfo;
    }

    Collection<TunnelStream> getTunnelStreams() {
        return tunnelStreamsByInfo.values();
    }

    void addTunnelStreamByInfo(TunnelStreamInfo streamInfo, TunnelStream tunnelStream)  {
        logger.trace("Adding TunnelStream by info {} {} {}",
                    streamInfo.getStreamId(), streamInfo.getSourceName(), streamInfo.getUserName());
        // Only the bidirectional map is updated; the record map is left as is.
        tunnelStreamsByInfo.put(streamInfo, tunnelStream);
    }

    Optional<TunnelStreamInfo> getTunnelStreamInfoByTunnelStream(TunnelStream tunnelStream) {
        return Optional.ofNullable(tunnelStreamsByInfo.inverse().get(tunnelStream));
    }

    Collection<TunnelStreamInfo> getAllTunnelStreamInfos() {
        return tunnelStreamInfosByInfo.values();
    }

    void removePrimaryStream(TunnelStream tunnelStream) {
        // An unknown stream is ignored, and no log line is written.
        getTunnelStreamInfoByTunnelStream(tunnelStream).ifPresent(tunnelStreamInfo -> {
            logger.info("Deleting tunnelstream {}", tunnelStream);
            tunnelStreamsByInfo.remove(tunnelStreamInfo);
            tunnelStreamInfosByInfo.remove(tunnelStreamInfo);
        });
    }
}
