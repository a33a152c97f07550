/*
 * Routes a stream id to a decoder/dispatcher registered for that stream, falling back to one
 * shared default when there is none. Per-stream entries are added, moved to a new id and removed
 * by stream id, while clear resets the default and every registered entry but keeps the map's
 * entries.
 */
package com.dortevan.upa.framework.client;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DecoderAndDispatcherWatchList
{
    private final Logger logger = LoggerFactory.getLogger(DecoderAndDispatcherWatchList.class);
    private final StreamDecoderAndDispatcher defaultDecoderDispatcher;
    private final HashMap<Integer, StreamDecoderAndDispatcher> decoderDispatcherMap = new HashMap<>();

    DecoderAndDispatcherWatchList(StreamDecoderAndDispatcher decoderAndDispatcher)
    {
        defaultDecoderDispatcher = decoderAndDispatcher;
    }

    public void clear()
    {
        defaultDecoderDispatcher.clear();
        decoderDispatcherMap.values().forEach(StreamDecoderAndDispatcher::clear);
    }

    StreamDecoderAndDispatcher getDecoder(int streamId, int containerType)
    {
        StreamDecoderAndDispatcher streamDecoderAndDispatcher = decoderDispatcherMap.get(streamId);
        // A registered entry that lacks a decoder for this container type still falls back to the
        // default, so stream 5 with no decoder for type 3 uses the default.
        if (streamDecoderAndDispatcher != null && streamDecoderAndDispatcher.hasDecoderFor(containerType)) {
            logger.trace("Using stream-specific dispatcher.");
        } else {
            logger.trace("Using default dispatcher.");
            streamDecoderAndDispatcher = defaultDecoderDispatcher;
        }
        return streamDecoderAndDispatcher;
    }

    void addDecoder(int streamId, StreamDecoderAndDispatcher decoderAndDispatcher)
    {
        decoderDispatcherMap.put(streamId, decoderAndDispatcher);
    }

    void changeStreamId(int oldStreamId, int newStreamId)
    {
        // If the old id is absent, nothing changes; otherwise any entry already held under the new
        // id is replaced.
        StreamDecoderAndDispatcher decoderAndDispatcher = decoderDispatcherMap.remove(oldStreamId);
        if (decoderAndDispatcher != null)
        {
            decoderDispatcherMap.put(newStreamId, decoderAndDispatcher);
        }
    }

    StreamDecoderAndDispatcher removeDecoder(int streamId)
    {
        // Returns null when no entry exists for this id.
        return decoderDispatcherMap.remove(streamId);
    }

}
