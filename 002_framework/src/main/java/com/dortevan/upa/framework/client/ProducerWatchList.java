/*
 * Keeps a concurrent set of reliable producer stream records, each mapped to itself so an equal
 * key yields the stored instance. Records are found either by equality or by scanning for a stream
 * id plus channel, and both removal paths end in the record-keyed removal, which logs the user
 * name.
 */
package com.dortevan.upa.framework.client;

import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.ReliableProducerStreamInfo;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread-safe list of ReliableProducerStreamInfo instances.
 * 
 */
class ProducerWatchList 
{
	/**
	 * Key and value are the same object, so a lookup with an equal but distinct record returns the
	 * one that was added.
	 */
	private final ConcurrentHashMap<ReliableProducerStreamInfo, ReliableProducerStreamInfo> _streamsByInfo = new ConcurrentHashMap<>();
	private final Logger logger = LoggerFactory.getLogger(ProducerWatchList.class);
	
	/**
	 * Clears stream list of all instances.
	 */
	public void clear()
	{
		_streamsByInfo.clear();
	}
	
	void addStream(ReliableProducerStreamInfo info)
	{
		_streamsByInfo.put(info, info);
	}
	
	Collection<ReliableProducerStreamInfo> getStreams()
	{
		return _streamsByInfo.values();
	}
	
	private Optional<ReliableProducerStreamInfo> getStream(ReliableProducerStreamInfo info)
	{
		return Optional.ofNullable(_streamsByInfo.get(info));
	}
	
	/**
	 * A linear scan that returns the first record, in map iteration order, whose id and channel
	 * both match.
	 */
	Optional<ReliableProducerStreamInfo> getStream(int streamId, ChannelInfo channelInfo)
	{
	    for (ReliableProducerStreamInfo info : _streamsByInfo.values())
	    {
	        if ((info.getStreamId() == streamId) && 
	            (info.getChannelInfo().equals(channelInfo))
	           )
	        {
	            return Optional.of(info);
	        }
	    }
	    
	    return Optional.empty();
	}
	
	Optional<ReliableProducerStreamInfo> 
	removeStream(int streamId, ChannelInfo channelInfo)
	{
	    Optional<ReliableProducerStreamInfo> info = getStream(streamId, channelInfo);
	    // When a match is found this delegates to the record-keyed removal, so the log line is
	    // written; an empty lookup is returned unchanged.
	    return info.map(reliableProducerStreamInfo -> removeStream(reliableProducerStreamInfo)).orElse(info);
	}
	   
	Optional<ReliableProducerStreamInfo> removeStream(ReliableProducerStreamInfo key)
	{
		Optional<ReliableProducerStreamInfo> info = getStream(key);
		
		info.ifPresent((streamInfo) -> {
            logger.info("Removing stream: {}", streamInfo.getUserName()); 
            _streamsByInfo.remove(key);
        }); 
		      
		return info;
	}
}
