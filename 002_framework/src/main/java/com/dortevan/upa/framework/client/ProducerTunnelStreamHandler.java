/*
 * Runs the producer side of tunnel streams on reactor channels. listenerCallback stores each
 * incoming request in pendingTunnelStreams and either rejects it at once or hands it to the
 * receiver; acceptTunnelStream or rejectTunnelStream later removes it. Accepted streams are keyed
 * by stream id and channel until statusEventCallback receives the opened TunnelStream, binds it in
 * the watch list, or marks the stream and its substreams closed. defaultMsgCallback routes inner
 * messages to substreams, creating substreams from new requests. Outbound messages are encoded
 * into buffers from the tunnel stream and submitted; processChannelState closes every stream of a
 * channel that goes down.
 */
package com.dortevan.upa.framework.client;

import com.google.common.base.Objects;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.State;
import com.dortevan.upa.codec.StateCodes;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.ProducerTunnelStreamInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.dortevan.upa.framework.events.TunnelStreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.exception.FrameworkMemoryException;
import com.dortevan.upa.transport.TransportBuffer;
import com.dortevan.upa.valueadd.reactor.ReactorCallbackReturnCodes;
import com.dortevan.upa.valueadd.reactor.ReactorChannel;
import com.dortevan.upa.valueadd.reactor.ReactorErrorInfo;
import com.dortevan.upa.valueadd.reactor.ReactorFactory;
import com.dortevan.upa.valueadd.reactor.ReactorReturnCodes;
import com.dortevan.upa.valueadd.reactor.TunnelStream;
import com.dortevan.upa.valueadd.reactor.TunnelStreamAcceptOptions;
import com.dortevan.upa.valueadd.reactor.TunnelStreamDefaultMsgCallback;
import com.dortevan.upa.valueadd.reactor.TunnelStreamListenerCallback;
import com.dortevan.upa.valueadd.reactor.TunnelStreamMsgEvent;
import com.dortevan.upa.valueadd.reactor.TunnelStreamRejectOptions;
import com.dortevan.upa.valueadd.reactor.TunnelStreamRequestEvent;
import com.dortevan.upa.valueadd.reactor.TunnelStreamStatusEvent;
import com.dortevan.upa.valueadd.reactor.TunnelStreamStatusEventCallback;
import com.dortevan.upa.valueadd.reactor.TunnelStreamSubmitOptions;

import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements three reactor callbacks; acceptTunnelStream registers this same instance as the
 * message and status callbacks, so one handler serves every accepted tunnel stream.
 */
public class ProducerTunnelStreamHandler implements TunnelStreamListenerCallback, TunnelStreamDefaultMsgCallback, TunnelStreamStatusEventCallback {

    /**
     * One reject options object and one accept options object are reused for every request; each
     * call sets the fields it needs before use.
     */
    private final TunnelStreamRejectOptions tunnelStreamRejectOptions = ReactorFactory.createTunnelStreamRejectOptions();
    private final TunnelStreamAcceptOptions tunnelStreamAcceptOptions = ReactorFactory.createTunnelStreamAcceptOptions();
    /**
     * Holds tunnel stream infos, which can be looked up by their TunnelStream only after
     * statusEventCallback has bound one on OPEN.
     */
    private final TunnelStreamWatchList tunnelStreamWatchList = new TunnelStreamWatchList();
    /**
     * Requests waiting for accept or reject, keyed by the info object; renamePendingStream removes
     * the entry before changing the name and inserts it again afterwards, so the entry stays
     * reachable even if the key's equality depends on the name.
     */
    private final ConcurrentHashMap<TunnelStreamInfo, TunnelStreamRequestEvent> pendingTunnelStreams = new ConcurrentHashMap<>();
    /**
     * Lets statusEventCallback find an accepted stream's info by stream id and channel before a
     * TunnelStream is bound to it; the entry is removed on that first lookup.
     */
    private final ConcurrentHashMap<TunnelStreamHandle, TunnelStreamInfo> tunnelStreamHandles = new ConcurrentHashMap<>();
    private final ProducerTunnelStreamEventReceiver tunnelStreamReceiver;
    private final TunnelStreamSubmitOptions msgSubmitOptions = ReactorFactory.createTunnelStreamSubmitOptions();
    private final Object encodeLock = new Object();

    /**
     * Tracks which transport buffer and tunnel stream belong to each encode iterator still in use,
     * so releaseIterator can hand the buffer back to the right stream.
     */
    private final ConcurrentHashMap<EncodeIterator, TransportBufferPair<TunnelStream>> tunnelStreamBufferHashMap = new ConcurrentHashMap<>();
    private final ReactorErrorInfo errorInfo = ReactorFactory.createReactorErrorInfo();
    private final Logger logger = LoggerFactory.getLogger(ProducerTunnelStreamHandler.class);
    private final DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();
    /**
     * Must equal the maxMsgSize a consumer requests exactly, or the request is rejected; it is
     * also the size offered on accept.
     */
    private final int maxMessageSize;
    /**
     * A value of -1 leaves the reactor's default number of guaranteed output buffers unchanged.
     */
    private final int guaranteedBuffers;

    public ProducerTunnelStreamHandler(ProducerTunnelStreamEventReceiver producer, int maxMessageSize, int guaranteedBuffers) {
        this.tunnelStreamReceiver = producer;
        this.maxMessageSize = maxMessageSize;
        this.guaranteedBuffers = guaranteedBuffers;
    }

    /**
     * Always returns SUCCESS, whether the request is rejected here or passed on; the decision for
     * a passed request is made later through acceptTunnelStream or rejectTunnelStream.
     */
    @Override
    public int listenerCallback(TunnelStreamRequestEvent tunnelStreamRequestEvent) {

        logger.debug("Tunnel stream request {} : {} : {}", tunnelStreamRequestEvent.streamId(), tunnelStreamRequestEvent.name(), tunnelStreamRequestEvent.domainType());

        // The new info starts as PENDING and keeps the request's class of service and channel,
        // which rejectTunnelStream and processChannelState read later.
        ProducerTunnelStreamInfo tunnelStreamInfo = new ProducerTunnelStreamInfo(tunnelStreamRequestEvent.streamId(), tunnelStreamRequestEvent.name(), tunnelStreamRequestEvent.domainType(), StreamInfo.StreamState.PENDING, tunnelStreamRequestEvent.classOfService(), tunnelStreamRequestEvent.reactorChannel());

        // Keep track of the request
        pendingTunnelStreams.put(tunnelStreamInfo, tunnelStreamRequestEvent);

        // Check for matching classOfService (data integrity type 1, flow control type 1, message size)
        if (tunnelStreamRequestEvent.classOfService().dataIntegrity().type() != 1 ||
                tunnelStreamRequestEvent.classOfService().flowControl().type() != 1 ||
                tunnelStreamRequestEvent.classOfService().common().maxMsgSize() != maxMessageSize) {
            // The request was stored just above, so rejectTunnelStream can find it and remove it.
            // Example: a request with maxMsgSize 4096 against a handler built with 6144 is
            // rejected here, even when both types are 1.
            rejectTunnelStream(tunnelStreamInfo);
            return ReactorCallbackReturnCodes.SUCCESS;
        }

        // Call callback
        tunnelStreamReceiver.openTunnelStream(tunnelStreamInfo);

        return ReactorCallbackReturnCodes.SUCCESS;
    }

    /**
     * The stream must still be pending. ConcurrentHashMap rejects null values, so if no request
     * was stored, put throws NullPointerException.
     */
    public void renamePendingStream(TunnelStreamInfo tunnelStreamInfo, String newName) {
        TunnelStreamRequestEvent event = pendingTunnelStreams.remove(tunnelStreamInfo);
        tunnelStreamInfo.setUserName(newName);
        pendingTunnelStreams.put(tunnelStreamInfo, event);
    }

    /**
     * Removes the pending request, registers the handle, adds the info to the watch list and
     * answers the reactor with the same class of service that listenerCallback required. A failed
     * accept is only logged; the stream stays registered.
     */
    public void acceptTunnelStream(ProducerTunnelStreamInfo tunnelStreamInfo) {

        // Just accept
        TunnelStreamRequestEvent requestEvent = pendingTunnelStreams.remove(tunnelStreamInfo);

        logger.trace("Putting tunnelstream handle: {} {}", tunnelStreamInfo.getStreamId(), tunnelStreamInfo.getReactorChannel());
        // The handle is stored even when no request event is found, before the check below.
        tunnelStreamHandles.put(new TunnelStreamHandle(tunnelStreamInfo.getStreamId(), tunnelStreamInfo.getReactorChannel()), tunnelStreamInfo);

        if (requestEvent != null) {

            // The info enters the watch list without a TunnelStream; statusEventCallback therefore
            // falls back to tunnelStreamHandles on the first status event.
            tunnelStreamWatchList.addTunnelStreamInfo(tunnelStreamInfo);

            // Clearing drops values from earlier accepts before this stream's callbacks and class
            // of service are set.
            tunnelStreamAcceptOptions.clear();
            tunnelStreamAcceptOptions.defaultMsgCallback(this);
            tunnelStreamAcceptOptions.statusEventCallback(this);
            tunnelStreamAcceptOptions.classOfService().dataIntegrity().type(1);
            tunnelStreamAcceptOptions.classOfService().flowControl().type(1);
            tunnelStreamAcceptOptions.classOfService().common().maxMsgSize(maxMessageSize);

            if (guaranteedBuffers != -1)
                tunnelStreamAcceptOptions.guaranteedOutputBuffers(guaranteedBuffers);

            errorInfo.clear();
            int ret = requestEvent.reactorChannel().acceptTunnelStream(requestEvent, tunnelStreamAcceptOptions, errorInfo);

            if (ret != ReactorReturnCodes.SUCCESS) {
                logger.error("Error accepting tunnel stream {} {}", ReactorReturnCodes.toString(ret), errorInfo.toString());
            }
        } else {
            logger.error("Unable to accept tunnelstream. No request event found. {} {}", tunnelStreamInfo.getUserName(), tunnelStreamInfo.getSourceName());
        }
    }

    /**
     * Sends a CLOSED, SUSPECT state with the same fixed text for every rejection, including
     * class-of-service mismatches from listenerCallback. The expected class of service is the one
     * stored from the request.
     */
    public void rejectTunnelStream(ProducerTunnelStreamInfo tunnelStreamInfo) {

        TunnelStreamRequestEvent requestEvent = pendingTunnelStreams.remove(tunnelStreamInfo);

        tunnelStreamRejectOptions.expectedClassOfService(tunnelStreamInfo.getClassOfService());
        tunnelStreamRejectOptions.state().streamState(StreamStates.CLOSED);
        tunnelStreamRejectOptions.state().dataState(DataStates.SUSPECT);
        tunnelStreamRejectOptions.state().code(StateCodes.NONE);
        tunnelStreamRejectOptions.state().text().data("TunnelStream requested with invalid user name ");

        errorInfo.clear();

        // Nothing is sent when the request is no longer pending or has no channel; both cases are
        // only logged at info level.
        if (requestEvent != null) {

            if (requestEvent.reactorChannel() != null) {

                int ret = requestEvent.reactorChannel().rejectTunnelStream(requestEvent, tunnelStreamRejectOptions, errorInfo);

                if (ret != ReactorReturnCodes.SUCCESS) {
                    logger.error("Error rejecting tunnel stream {} {}", ReactorReturnCodes.toString(ret), errorInfo.error().text());
                }

            } else {
                logger.info("Error rejecting tunnelstream, no channel.");
            }

        } else {
            logger.info("Error closing tunnelstream. No pending request to reject.");
        }
    }

    /**
     * Get an {@link EncodeIterator} for encoding a message
     *
     * @param tunnelStream  - stream for which to get an {@link EncodeIterator}
     * @param size - size requested for the buffer
     * @return EncodeIterator wrapped in an Optional, empty if no buffer could be allocated
     */
    private Optional<EncodeIterator> getEncodeIterator(TunnelStream tunnelStream, int size) {

        // Each call creates a fresh iterator. The caller must either submit its buffer or pass the
        // iterator to releaseIterator, or the map entry and buffer stay held.
        errorInfo.clear();

        EncodeIterator encodeIterator = CodecFactory.createEncodeIterator();

        encodeIterator.clear();

        TransportBuffer transportBuffer = tunnelStream.getBuffer(size, errorInfo);

        // An empty result makes submitTunnelMessage throw FrameworkMemoryException.
        if (transportBuffer == null) {
            logger.error("Error allocating transport buffer: {}", errorInfo.error().text());
            return Optional.empty();
        }

        encodeIterator.clear();
        // The iterator writes straight into the reactor's transport buffer, using the codec's RWF
        // version.
        encodeIterator.setBufferAndRWFVersion(transportBuffer, Codec.majorVersion(), Codec.minorVersion());

        tunnelStreamBufferHashMap.put(encodeIterator, new TransportBufferPair<>(transportBuffer, tunnelStream));

        return Optional.of(encodeIterator);
    }

    /**
     * Releases an {@link EncodeIterator}
     *
     * @param encodeIterator EncodeIterator to release
     */
    public void releaseIterator(EncodeIterator encodeIterator) {

        // The iterator must come from getEncodeIterator and still be registered; for an unknown
        // iterator pair is null and the next line throws NullPointerException.
        TransportBufferPair<TunnelStream> pair = tunnelStreamBufferHashMap.remove(encodeIterator);

        errorInfo.clear();
        int ret = pair.second.releaseBuffer(pair.first, errorInfo);
        if (ret != ReactorReturnCodes.SUCCESS) {
            logger.error("Error releasing buffer: {}", errorInfo.toString());
        }
    }

    /**
     * Routes one inner message: status messages update a known substream's state, other messages
     * on a known substream go to the receiver, and a request on an unknown inner stream id creates
     * a substream. Anything else is logged and dropped, and SUCCESS is always returned.
     */
    @Override
    public int defaultMsgCallback(TunnelStreamMsgEvent tunnelStreamMsgEvent) {

        Msg msg = tunnelStreamMsgEvent.msg();

        if (msg != null) {

            logger.debug("Received tunnelstream event on tunnelstream {} {}", tunnelStreamMsgEvent.tunnelStream().streamId(), msg.streamId());

            // decodeIterator is a single shared instance, pointed at each message body that has
            // data before being passed to processTunnelMessage.
            if (msg.encodedDataBody() != null && msg.encodedDataBody().data() != null) {
                decodeIterator.clear();
                decodeIterator.setBufferAndRWFVersion(msg.encodedDataBody(), Codec.majorVersion(), Codec.minorVersion());
            }

            Optional<TunnelStreamInfo> tunnelStreamInfo = tunnelStreamWatchList.getTunnelStreamInfoByTunnelStream(tunnelStreamMsgEvent.tunnelStream());

            if (tunnelStreamInfo.isPresent()) {

                // Substreams are matched by the inner message's stream id within this tunnel.
                Optional<SubStreamInfo> optSubStreamInfo = tunnelStreamInfo.get().getSubStream(tunnelStreamMsgEvent.msg().streamId());

                if (optSubStreamInfo.isPresent()) {

                    SubStreamInfo subStreamInfo = optSubStreamInfo.get();

                    if (msg.msgClass() == MsgClasses.STATUS) {

                        StatusMsg smsg = (StatusMsg) msg;

                        logger.debug("Received status message for stream {} on tunnel {} stream state {}", smsg.streamId(), subStreamInfo.getTunnelStreamInfo().getStreamId(), StreamStates.toString(smsg.state().streamState()));

                        // OPEN sets OPEN; CLOSED_RECOVER, REDIRECTED and CLOSED all set CLOSED;
                        // any other state leaves the substream unchanged, but the receiver is
                        // still told below.
                        switch (smsg.state().streamState()) {

                            case StreamStates.OPEN:
                                subStreamInfo.setState(StreamInfo.StreamState.OPEN);
                                break;

                            case StreamStates.CLOSED_RECOVER:
                            case StreamStates.REDIRECTED:
                            case StreamStates.CLOSED:
                                subStreamInfo.setState(StreamInfo.StreamState.CLOSED);
                                break;

                            default:
                                logger.trace("Unexpected stream state {}", StreamStates.toString(smsg.state().streamState()));
                        }

                        tunnelStreamReceiver.processSubStreamRequest(subStreamInfo);

                    } else {

                        // Send message to producer for processing
                        try {
                            logger.trace("Passing tunnel stream message to producer: container {} tunnel {} sub {}", msg.containerType(), tunnelStreamMsgEvent.tunnelStream().streamId(), msg.streamId());
                            // A FrameworkException from the receiver is logged and swallowed, so
                            // the reactor callback still returns SUCCESS.
                            tunnelStreamReceiver.processTunnelMessage(subStreamInfo, msg, decodeIterator);
                        } catch (FrameworkException fe) {
                            logger.error("Dispatcher: Caught exception processing message: {}", fe.getMessage());
                        }
                    }

                } else if (msg.msgClass() == MsgClasses.REQUEST) {

                    // A request for an inner stream id with no substream opens a new one, for
                    // example stream 5 named "X" on tunnel 3 becomes a PENDING SubStreamInfo with
                    // id 5 and name "X".
                    logger.debug("Received a request on {} for stream {}", tunnelStreamMsgEvent.tunnelStream().streamId(), msg.streamId());

                    // Create new substreaminfo
                    Optional<TunnelStreamInfo> optTunnelStreamInfo = tunnelStreamWatchList.getTunnelStreamInfoByTunnelStream(tunnelStreamMsgEvent.tunnelStream());

                    // The key is required because the substream's name is read from it.
                    if (optTunnelStreamInfo.isPresent() && msg.msgKey() != null) {

                        logger.trace("Processing substream request.");

                        // Without key attributes the substream gets container type -1 and a null
                        // attribute buffer.
                        int containerType = -1;
                        Buffer encodedAttrib = null;

                        if (msg.msgKey().checkHasAttrib()) {
                            containerType = msg.msgKey().attribContainerType();
                            encodedAttrib = msg.msgKey().encodedAttrib();
                        }

                        SubStreamInfo newSubStreamInfo = new SubStreamInfo(msg.streamId(),
                                                                           msg.msgKey().name().toString(),
                                                                           StreamInfo.StreamState.PENDING,
                                                                           optTunnelStreamInfo.get(),
                                                                           FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION,
                                                                           containerType, encodedAttrib);

                        logger.trace("Build info. Getting tunnelstream.");
                        // Binding the tunnel stream lets submitTunnelMessage reach it later
                        // through getTunnelStream.
                        newSubStreamInfo.setTunnelStream(tunnelStreamMsgEvent.tunnelStream());

                        // Registering the substream first means the receiver's reply and later
                        // messages on this id take the known-substream path above.
                        optTunnelStreamInfo.get().addSubStream(newSubStreamInfo);

                        // Hand the new substream to the producer
                        logger.trace("Submitting substreaminfo {} to Producer", newSubStreamInfo.getStreamId());
                        tunnelStreamReceiver.processSubStreamRequest(newSubStreamInfo);

                    } else {
                        logger.info("Unable to process tunnelstream request. Streams : {} {}", tunnelStreamMsgEvent.tunnelStream().streamId(), msg.streamId());
                    }

                } else {
                    // Messages other than requests on an unknown inner stream id are dropped here.
                    logger.info("Unable to retrieve substream info for tunnel message event {} {} {}.", tunnelStreamMsgEvent.tunnelStream().streamId(), msg.streamId(), msg.msgClass());
                }
            } else {
                logger.info("Unable to retrieve stream info for tunnel message event. {} {}", tunnelStreamMsgEvent.tunnelStream().streamId(), tunnelStreamMsgEvent.msg().streamId());
            }

        } else {
            // A null message means the event carries an error, which is logged instead.
            logger.info("Dispatcher defaultMsgCallback: {} {} ", tunnelStreamMsgEvent.errorInfo().error().text(), tunnelStreamMsgEvent.errorInfo().location());
        }
        return ReactorCallbackReturnCodes.SUCCESS;
    }

    /**
     * Finds the info by TunnelStream, or on the first event after accept by stream id and channel.
     * OPEN with OK data binds the stream; any other state closes the stream and its substreams.
     * The receiver gets each substream, then the tunnel info.
     */
    @Override
    public int statusEventCallback(TunnelStreamStatusEvent tunnelStreamStatusEvent) {

        logger.trace("Tunnel status event {} {}", tunnelStreamStatusEvent.tunnelStream().streamId(), tunnelStreamStatusEvent.state().streamState());

        Optional<TunnelStreamInfo> optTunnelStreamInfo = tunnelStreamWatchList.getTunnelStreamInfoByTunnelStream(tunnelStreamStatusEvent.tunnelStream());

        if (!optTunnelStreamInfo.isPresent()) {

            logger.trace("Getting tunnel stream handle {} {}", tunnelStreamStatusEvent.tunnelStream().streamId(), tunnelStreamStatusEvent.reactorChannel());

            // Removing the handle makes this fallback one-time; after OPEN the watch list finds
            // the info by its TunnelStream.
            optTunnelStreamInfo = Optional.ofNullable(tunnelStreamHandles.remove(new TunnelStreamHandle(tunnelStreamStatusEvent.tunnelStream().streamId(), tunnelStreamStatusEvent.reactorChannel())));
        }


        if (optTunnelStreamInfo.isPresent()) {

            TunnelStreamInfo tunnelStreamInfo = optTunnelStreamInfo.get();
            State state = tunnelStreamStatusEvent.state();

            // Both conditions are needed: for example OPEN with SUSPECT data falls to the last
            // branch and is treated as closed.
            if (state.streamState() == StreamStates.OPEN && state.dataState() == DataStates.OK) {

                // Binding the TunnelStream here is what lets defaultMsgCallback and later status
                // events find this info.
                tunnelStreamWatchList.addTunnelStreamByInfo(tunnelStreamInfo, tunnelStreamStatusEvent.tunnelStream());
                tunnelStreamInfo.setTunnelStream(tunnelStreamStatusEvent.tunnelStream());

                logger.info("New tunnelstream {} for {} Guaranteed output buffers: {}",tunnelStreamStatusEvent.tunnelStream().streamId(),
                        tunnelStreamInfo.getUserName(), tunnelStreamStatusEvent.tunnelStream().guaranteedOutputBuffers());

                tunnelStreamInfo.setState(StreamInfo.StreamState.OPEN);
                tunnelStreamInfo.setTunnelStream(tunnelStreamStatusEvent.tunnelStream());

            } else if (state.streamState() == StreamStates.CLOSED) {

                // Each substream is dispatched as CLOSED before the tunnel itself, which is
                // dispatched at the end.
                tunnelStreamInfo.setState(StreamInfo.StreamState.CLOSED);

                Collection<SubStreamInfo> subStreams = tunnelStreamInfo.getSubStreams();

                for (SubStreamInfo subStreamInfo : subStreams) {
                    logger.debug("Found substream to mark closed {}", subStreamInfo.getUserName());
                    subStreamInfo.setState(StreamInfo.StreamState.CLOSED);
                    tunnelStreamReceiver.dispatchEvent(subStreamInfo);
                }

                // Only the CLOSED branch drops the stream from the watch list; the branch below
                // marks everything closed but leaves it registered.
                tunnelStreamWatchList.removePrimaryStream(tunnelStreamStatusEvent.tunnelStream());
                logger.trace("Close event for tunnelstream {}", tunnelStreamStatusEvent.tunnelStream().streamId());

            } else {

                // Any other state, including OPEN with non-OK data, closes the tunnel and all its
                // substreams.
                logger.info("Unexpected state for tunnel stream state: id: {} state: {} code: {} text: {}.", tunnelStreamStatusEvent.tunnelStream().streamId(), state.streamState(), state.code(), state.text());
                tunnelStreamInfo.setState(StreamInfo.StreamState.CLOSED);

                Collection<SubStreamInfo> subStreams = tunnelStreamInfo.getSubStreams();

                for (SubStreamInfo subStreamInfo : subStreams) {
                    logger.debug("Found substream to mark closed {}", subStreamInfo.getUserName());
                    subStreamInfo.setState(StreamInfo.StreamState.CLOSED);
                    tunnelStreamReceiver.dispatchEvent(subStreamInfo);
                }
            }

            logger.trace("Posting tunnelstreaminfo event.");

            // Reached in every branch, so the receiver hears once about the tunnel after its
            // substreams.
            tunnelStreamReceiver.dispatchEvent(tunnelStreamInfo);

        } else {
            logger.info("Status event for unknown stream {} {}", tunnelStreamStatusEvent.tunnelStream().streamId(), tunnelStreamStatusEvent.state().streamState());
        }

        return ReactorCallbackReturnCodes.SUCCESS;
    }

    /**
     * Buffer size is the message's own size plus the padding constant from
     * ConsumerTunnelStreamHandler. Only the encode step holds encodeLock; getting the buffer and
     * submitting happen outside it.
     */
    public void submitTunnelMessage(SubStreamInfo streamInfo, FrameworkMessage message, FrameworkMessageEncoder encoder) throws FrameworkException {
        // No buffer means FrameworkMemoryException and nothing is encoded.
        EncodeIterator encodeIterator = getEncodeIterator(streamInfo.getTunnelStream(), message.getBufferSize() + ConsumerTunnelStreamHandler.GUARANTEED_MESSAGE_PADDING).orElseThrow(FrameworkMemoryException::new);
        try {
            synchronized (encodeLock) {
                encoder.encode(streamInfo, message.getName(), message, streamInfo.getDestinationType(), encodeIterator);
            }
        } catch (FixDomainException fde) {
            // A domain encoding failure returns the buffer to the stream before it is rethrown as
            // SUBMIT_FAILED.
            releaseIterator(encodeIterator);
            throw new FrameworkException(fde.getMessage(), FrameworkException.SUBMIT_FAILED);
        }

        // Shared submit options are reset each time; the payload is declared as a whole message.
        msgSubmitOptions.clear();
        msgSubmitOptions.containerType(DataTypes.MSG);

        /* Submit the message. */
        int ret;
        // Any negative return is failure: the buffer is released and the caller gets SUBMIT_FAILED
        // with the reactor's error text.
        if ((ret = streamInfo.getTunnelStream().submit(encodeIterator.transportBuffer(), msgSubmitOptions, errorInfo)) < ReactorReturnCodes.SUCCESS) {
            logger.error("tunnelStream.submit() failed : {} {}", CodecReturnCodes.toString(ret), errorInfo.error().text());
            FrameworkException fe = new FrameworkException("tunnelStream.submit() failed : " + CodecReturnCodes.toString(ret) + "(" + errorInfo.error().text() + ")", FrameworkException.SUBMIT_FAILED);
            releaseIterator(encodeIterator);
            throw fe;
        }
        // On success the entry is only dropped from the map, not released, since the buffer has
        // been given to submit.
        tunnelStreamBufferHashMap.remove(encodeIterator);
    }

    /**
     * Submits an already built Msg without taking a buffer from this handler; failures are logged
     * and rethrown as SUBMIT_FAILED.
     */
    public void submitTunnelMessage(TunnelStream tunnelStream, Msg msg) throws FrameworkException {

        // Submit the message.
        int ret;
        if ((ret = tunnelStream.submit(msg, errorInfo)) < ReactorReturnCodes.SUCCESS) {
            logger.error("tunnelStream.submit() failed : {} {}", CodecReturnCodes.toString(ret), errorInfo.error().text());
            throw new FrameworkException("tunnelStream.submit() failed : " + CodecReturnCodes.toString(ret) + "(" + errorInfo.error().text() + ")", FrameworkException.SUBMIT_FAILED);
        }
    }

    /**
     * Only DOWN and DOWN_RECOVER act: every watched tunnel on that channel is closed with its
     * substreams dispatched before it, but entries stay in the watch list.
     */
    public void processChannelState(ChannelInfo channelInfo) {

        switch (channelInfo.getConnectionState()) {
            case DOWN_RECOVER:
            case DOWN:

                logger.info("Channel is down.");

                // Every watched info is cast to ProducerTunnelStreamInfo to read its channel, so
                // the watch list must hold only those.
                tunnelStreamWatchList.getAllTunnelStreamInfos().stream()
                        .filter(streamInfo -> ((ProducerTunnelStreamInfo) streamInfo).getReactorChannel().equals(channelInfo.getChannel()))
                        .forEach(streamInfo -> {
                            for (SubStreamInfo subStreamInfo : streamInfo.getSubStreams()) {
                                subStreamInfo.setState(StreamInfo.StreamState.CLOSED);
                                tunnelStreamReceiver.dispatchEvent(subStreamInfo);
                            }

                            streamInfo.setState(StreamInfo.StreamState.CLOSED);
                            tunnelStreamReceiver.dispatchEvent(streamInfo);
                        });
                break;

            default:
                break;
        }
    }

    /**
     * Map key pairing a stream id with its channel, so equal ids on different channels stay
     * separate entries.
     */
    private static class TunnelStreamHandle {
        public final int streamId;
        public final ReactorChannel channel;

        TunnelStreamHandle(int streamId, ReactorChannel channel) {
            this.streamId = streamId;
            this.channel = channel;
        }


        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof TunnelStreamHandle)) return false;
            TunnelStreamHandle that = (TunnelStreamHandle) o;
            // Channels are compared with equals and null-safe, matching the hash below, so a
            // handle built from a status event finds the one stored on accept.
            return streamId == that.streamId &&
                    Objects.equal(channel, that.channel);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(streamId, channel);
        }
    }
}
