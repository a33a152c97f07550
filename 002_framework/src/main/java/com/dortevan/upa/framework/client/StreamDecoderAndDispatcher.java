/*
 * Turns raw UPA messages into framework messages and publishes them on a Guava EventBus. Each
 * decode borrows a decoder from the pool, keyed by the message's container type, and returns it in
 * a finally block so the pool gets it back even when decoding fails. Plain dispatch posts the
 * decoded message as is, or after stamping sender and destination names on it. Tunnel dispatch
 * also copies the destination, source, queue depth and possible-duplicate flag from the queue
 * data. A message that cannot be decoded, or has no decoder, is logged and never posted.
 */
package com.dortevan.upa.framework.client;

import com.google.common.eventbus.EventBus;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.UPAStreamProperties;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoder;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderPool;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.valueadd.domainrep.rdm.queue.QueueData;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StreamDecoderAndDispatcher {
    private final FrameworkMessageDecoderPool frameworkMessageDecoderPool;
    private final EventBus eventBus;
    private final Logger logger = LoggerFactory.getLogger(StreamDecoderAndDispatcher.class);

    public StreamDecoderAndDispatcher(final EventBus eventBus,
                                      final FrameworkMessageDecoderPool frameworkMessageDecoderPool) {
        this.eventBus = eventBus;
        this.frameworkMessageDecoderPool = frameworkMessageDecoderPool;
    }

    /**
     * Only resets the decoder pool; the event bus and its subscribers are untouched.
     */
    public void clear() {
        frameworkMessageDecoderPool.clear();
    }
    /*
     * Message is decoded and dispatched to the user through the EventBus.
     */
    public void decodeAndDispatch(final UPAStreamProperties streamProperties,
                                  final Msg msg,
                                  final DecodeIterator decodeIterator) {
        FrameworkMessage message;
        message = decodeMessage(streamProperties, msg, decodeIterator);
        // A null result means decoding failed or no decoder exists, and the decode helper has
        // already logged both cases.
        if (message != null) {
            eventBus.post(message);
        }
    }

    public void decodeAndDispatch(final UPAStreamProperties streamProperties,
                                  final Msg msg,
                                  final DecodeIterator decodeIterator,
                                  final String senderName,
                                  final String destinationName) {
        FrameworkMessage message;
        message = decodeMessage(streamProperties, msg, decodeIterator);

        if (message != null) {
            // The names are set before posting so subscribers receive them on the event itself.
            message.setSourceName(senderName);
            message.setDestinationName(destinationName);
            eventBus.post(message);
        }
    }

    /**
     * Returns null when the pool has no decoder for the container type or when decoding throws
     * FixDomainException. Other exceptions propagate to the caller after the decoder has been
     * returned.
     */
    private FrameworkMessage decodeMessage(final UPAStreamProperties streamProperties,
                                           final Msg msg,
                                           final DecodeIterator decodeIterator) {
        FrameworkMessage message = null;

        final Optional<? extends FrameworkMessageDecoder> decoder = frameworkMessageDecoderPool.getDecoder(msg.containerType());

        if (decoder.isPresent()) {
            try {
                message = decoder.get().decode(streamProperties, msg, decodeIterator);
            } catch (FixDomainException fde) {
                    logger.error("Unable to decodeBody message for {} stream {} : {}",
                                streamProperties.getSourceName(), streamProperties.getStreamId(), fde.getMessage());
            } finally {
                // The decoder is returned under the same container type it was borrowed with,
                // whether decode succeeded or threw.
                frameworkMessageDecoderPool.returnDecoder(msg.containerType(), decoder.get());
            }
        } else {
            // The message is dropped here: null is returned and nothing reaches the bus.
            logger.warn("No decoder retrieved for container type: {}", msg.containerType());
        }

        return message;
    }

    /**
     * Reports whether the pool supports a container type without borrowing a decoder.
     */
    public boolean hasDecoderFor(int containerType) {
        return frameworkMessageDecoderPool.hasDecoder(containerType);
    }

    public void decodeAndDispatchTunnelMessage(final UPAStreamProperties streamProperties,
                                               final Msg msg,
                                               final DecodeIterator decodeIterator,
                                               final QueueData queueData) {
        // Get various values for setting fields for decoding message.
        final String destName = queueData.destName().toString();
        final String sourceName = queueData.sourceName().toString();
        final int queueDepth = queueData.queueDepth();
        final boolean possDupe = queueData.checkPossibleDuplicate();

        // The destination name comes before the source name here, matching the helper's parameter
        // order.
        FrameworkMessage message = decodeTunnelMessage(streamProperties, msg, decodeIterator,
                                                       destName, sourceName, queueDepth, possDupe);

        if (message != null) {
            eventBus.post(message);
        }
    }

    /**
     * Uses the same borrow, decode and return cycle as decodeMessage, but stamps the queue fields
     * inside the try. A FixDomainException therefore leaves the message null, and nothing is
     * posted.
     */
    private FrameworkMessage decodeTunnelMessage(final UPAStreamProperties streamProperties,
                                                 final Msg msg,
                                                 final DecodeIterator decodeIterator,
                                                 final String destName,
                                                 final String sourceName,
                                                 final int queueDepth,
                                                 final boolean possDupe) {
        FrameworkMessage message = null;

        final Optional<? extends FrameworkMessageDecoder> decoder = frameworkMessageDecoderPool.getDecoder(msg.containerType());

        if (decoder.isPresent()) {
            try {
                message = decoder.get().decode(streamProperties, msg, decodeIterator);
                // The queue data values are applied after decoding, so they are the values
                // subscribers see.
                message.setDestinationName(destName);
                message.setSourceName(sourceName);
                message.setQueueDepth(queueDepth);
                message.setPossDupe(possDupe);
            } catch (FixDomainException fde) {
                    logger.error("Unable to decodeBody message for {} stream {} : {}",
                                streamProperties.getSourceName(), streamProperties.getStreamId(), fde.getMessage());
            } finally {
                frameworkMessageDecoderPool.returnDecoder(msg.containerType(), decoder.get());
            }
        } else {
            logger.warn("No decoder retrieved for container type: {}", msg.containerType());
        }

        return message;
    }
}
