package com.dortevan.upa.framework.client;

import com.google.common.collect.HashBasedTable;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.ReliableConsumerStreamInfo;
import com.dortevan.upa.framework.events.StreamInfo;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indexes consumer streams both by stream id and by the (user name, service) pair, keeping both
 * indexes in step on add and remove. Re-adding an existing id under a different pair replaces the
 * id entry but leaves the old pair pointing at the old info. For example, re-adding stream 7 under
 * another user name does this.
 */
class ConsumerWatchList
{
    /**
     * HashBasedTable is reached only from synchronized methods. The id map is concurrent, so the
     * id lookups in getStreams and getStream(int) take no lock.
     */
    private final HashBasedTable<String, FrameworkServiceInfo, ReliableConsumerStreamInfo> _streamsByName = HashBasedTable.create();
    private final ConcurrentHashMap<Integer, ReliableConsumerStreamInfo>         _streamsById   = new ConcurrentHashMap<>();
    private final Logger                                                   logger         = LoggerFactory.getLogger(ConsumerWatchList.class);

    public synchronized void clear()
    {
        _streamsByName.clear();
        _streamsById.clear();
    }

    /**
     * Adds the stream.
     *
     * @param streamId the stream id
     * @param userName the user name
     * @param messageDomain the message domain
     * @param serviceInfo the service information
     * @param state the state
     * @return the reliable consumer stream information
     */
    synchronized ReliableConsumerStreamInfo addStream(int streamId, String userName, int messageDomain,
                                                      FrameworkServiceInfo serviceInfo, StreamInfo.StreamState state)
    {
        logger.info("Adding stream: {} {} {} {}", userName, serviceInfo.getSourceName(), streamId, state);
        ReliableConsumerStreamInfo info = new ReliableConsumerStreamInfo(streamId, userName, messageDomain, serviceInfo, state);
        _streamsById.put(streamId, info);
        _streamsByName.put(userName, serviceInfo, info);
        return info;
    }

    /**
     * Adds a new ReliableConsumerStreamInfo
     *
     * @param streamInfo - the ReliableConsumerStreamInfo
     */
    synchronized void addStream(ReliableConsumerStreamInfo streamInfo)
    {
        _streamsById.put(streamInfo.getStreamId(), streamInfo);
        _streamsByName.put(streamInfo.getUserName(), streamInfo.getService(), streamInfo);
    }

    /**
     * Add a PublicStream, a stream that the consumer didn't explicitly request.
     *
     * @param streamId      the stream id
     * @param userName      the user name
     * @param messageDomain the message domain
     * @param serviceInfo   the service information
     * @param state         the state
     * @return the reliable consumer stream information
     */
    synchronized ReliableConsumerStreamInfo addPublicStream(int streamId, String userName, int messageDomain,
                                                            FrameworkServiceInfo serviceInfo, StreamInfo.StreamState state)
    {
        logger.info("Adding public stream: {} {} {} {}", userName, serviceInfo.getSourceName(), streamId, state);
        // The extra true argument is the only difference from the info built in addStream.
        ReliableConsumerStreamInfo info = new ReliableConsumerStreamInfo(streamId, userName, messageDomain, serviceInfo, state, true);
        _streamsById.put(streamId, info);
        _streamsByName.put(userName, serviceInfo, info);
        return info;
    }

    /**
     * Get ALL streams.
     *
     * @return the Collection of ReliableConsumerStreamInfo objects
     */
    Collection<ReliableConsumerStreamInfo> getStreams()
    {
        // A live view of the id map, reflecting later adds and removes.
        return _streamsById.values();
    }

    /**
     * Get a stream for a service and name.
     *
     * @param userName  the user name
     * @param serviceInfo the service information
     * @return the ReliableConsumerStreamInfo
     */
    synchronized Optional<ReliableConsumerStreamInfo> getStream(String userName, FrameworkServiceInfo serviceInfo)
    {
        return Optional.ofNullable(_streamsByName.get(userName, serviceInfo));
    }

    /**
     * Get a stream for a stream ID.
     *
     * @param streamId the stream ID
     * @return the ReliableConsumerStreamInfo
     */
    Optional<ReliableConsumerStreamInfo> getStream(int streamId)
    {
        return Optional.ofNullable(_streamsById.get(streamId));
    }

    /**
     * Remove a stream by streamId.
     *
     * @param streamId the stream ID
     * @return the optional ReliableConsumerStreamInfo
     */
    synchronized Optional<ReliableConsumerStreamInfo> removeStream(int streamId)
    {
        // Both indexes are cleared using the user name and service stored in the info. An unknown
        // id changes nothing and returns empty.
        Optional<ReliableConsumerStreamInfo> info = getStream(streamId);
        if (info.isPresent()) {
            logger.info("Removing stream: {} {}", info.get().getUserName(), info.get().getSourceName());
            _streamsByName.remove(info.get().getUserName(), info.get().getService());
            _streamsById.remove(streamId);
        }
        return info;
    }
}
