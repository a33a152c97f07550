package com.dortevan.upa.framework.client;

import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.MessagingStreamInfo;
import com.dortevan.upa.framework.events.QueueMessagingStreamInfo;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains a list of 'streams' for node-to-node messaging, identified by the node name.
 */
class MessagingStreamWatchList {

    // stream records organized by name
    private final ConcurrentHashMap<String, QueueMessagingStreamInfo> _streamsByName = new ConcurrentHashMap<>();
    private final Logger logger = LoggerFactory.getLogger(MessagingStreamWatchList.class);

    /**
     * Clears this watchlist
     */
    public void clear() {
        _streamsByName.clear();
    }

    /**
     * Add watched stream with the specified handle and name.
     *
     * @param handle this stream's handle
     * @param userName stream name
     * @return the StreamInfo
     */
    synchronized QueueMessagingStreamInfo addStream(int handle, String userName) {
        logger.info("Adding queue stream: {} {}", userName, handle);

        // create record and add to watchlist
        QueueMessagingStreamInfo messagingStreamInfo = new QueueMessagingStreamInfo(handle, userName);
        _streamsByName.put(userName, messagingStreamInfo);
        return messagingStreamInfo;
    }

    /**
     * Returns all watched streams.
     *
     * @return collection of streams
     */
    Collection<QueueMessagingStreamInfo> getStreams() {
        return _streamsByName.values();
    }

    /**
     * Gets a stream for the given name.
     *
     * @param name name of stream to get
     * @return found stream, or an empty Optional if none
     */
    Optional<MessagingStreamInfo> getStream(String name) {
        return Optional.ofNullable(_streamsByName.get(name));
    }

    /**
     * Removes a stream from the watchlist.
     *
     * @param userName name of stream to remove
     * @param serviceInfo framework service info
     */
    synchronized void removeStream(String userName, FrameworkServiceInfo serviceInfo) {
        logger.info("Removing stream: {} {}", userName, serviceInfo.getSourceName());
        _streamsByName.remove(userName);
    }

}
