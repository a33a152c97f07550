/*
 * Opens and tracks consumer tunnel streams and the substreams carried inside them, and turns
 * reactor callbacks into state objects posted on the client event bus. openTunnelStream parks a
 * PENDING info in pendingTunnelStreams under its stream id and asks the dispatcher to open it.
 * statusEventCallback then moves the info into the watch list on OPEN/OK, re-queues and reopens it
 * on CLOSED_RECOVER, or closes it on any other state. openSubStream and submitMessage encode into
 * a buffer taken from the tunnel stream and submit it. defaultMsgCallback routes incoming messages
 * by substream id to state updates and per-stream decoders. errorInfo, msgSubmitOptions and
 * decodeIterator are single instances reused across these calls.
 */
package com.dortevan.upa.framework.client;

import com.google.common.eventbus.EventBus;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CloseMsg;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.RefreshMsg;
import com.dortevan.upa.codec.RequestMsg;
import com.dortevan.upa.codec.State;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.fdm.config.IFixDomainConfiguration;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderPool;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder.DestinationType;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.RoutableFixMessage;
import com.dortevan.upa.framework.dispatcher.Dispatcher;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.ConsumerTunnelStreamInfo;
import com.dortevan.upa.framework.events.ReliableServiceInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.events.StreamInfo.StreamState;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.dortevan.upa.framework.events.TunnelStreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.transport.TransportBuffer;
import com.dortevan.upa.valueadd.reactor.ReactorErrorInfo;
import com.dortevan.upa.valueadd.reactor.ReactorFactory;
import com.dortevan.upa.valueadd.reactor.ReactorReturnCodes;
import com.dortevan.upa.valueadd.reactor.TunnelStream;
import com.dortevan.upa.valueadd.reactor.TunnelStreamDefaultMsgCallback;
import com.dortevan.upa.valueadd.reactor.TunnelStreamMsgEvent;
import com.dortevan.upa.valueadd.reactor.TunnelStreamOpenOptions;
import com.dortevan.upa.valueadd.reactor.TunnelStreamStatusEvent;
import com.dortevan.upa.valueadd.reactor.TunnelStreamStatusEventCallback;
import com.dortevan.upa.valueadd.reactor.TunnelStreamSubmitOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registers itself as both the status-event and the default-message callback of every tunnel
 * stream it opens, so all events for those streams arrive here.
 */
class ConsumerTunnelStreamHandler implements TunnelStreamStatusEventCallback, TunnelStreamDefaultMsgCallback {
    
    /**
     * Extra bytes requested on top of a message's own size in submitMessage; a message reporting
     * 1000 bytes gets a 1512-byte buffer.
     */
    static final int GUARANTEED_MESSAGE_PADDING = 512;
    
    private final Dispatcher dispatcher;
    private final EventBus clientChannel;
    private final Consumer consumer;
    /**
     * One instance reused by openSubStream and submitMessage, which clear it and set the MSG
     * container type before each submit.
     */
    private final TunnelStreamSubmitOptions msgSubmitOptions = ReactorFactory.createTunnelStreamSubmitOptions();
    /**
     * Pointed at a message's data body in defaultMsgCallback and handed to the stream decoders; it
     * is reset only when the message has a body.
     */
    private final DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();
    private final Logger logger = LoggerFactory.getLogger(ConsumerTunnelStreamHandler.class);
    /**
     * Shared error holder for getBuffer, submit and releaseBuffer calls; getEncodeIterator clears
     * it before each allocation, while shutdown uses its own instance.
     */
    private final ReactorErrorInfo errorInfo = ReactorFactory.createReactorErrorInfo();
    /**
     * Holds tunnel stream infos from the moment their stream reports OPEN/OK; callbacks find them
     * by the TunnelStream object.
     */
    private final TunnelStreamWatchList tunnelStreamWatchList = new TunnelStreamWatchList();
    /**
     * Maps stream ids to message decoders, starting with the decoder passed to the constructor.
     */
    private final DecoderAndDispatcherWatchList decoderAndDispatcherWatchList;
    
    /**
     * Default maximum tunnel message size, replaced by the configured value when one is set.
     */
    private int maxTunnelMessageSize = 6144;
    /**
     * -1 marks "not configured"; openTunnelStream then leaves the guaranteed output buffer option
     * unset.
     */
    private int guaranteedOutputBuffers = -1;
    /**
     * When true, recovered streams keep their old ids; when false, they take a fresh id from the
     * consumer.
     */
    private final boolean reuseStreamIdOnRecovery;
    /**
     * Infos waiting for their first OPEN/OK status, keyed by stream id; a concurrent map lets
     * openTunnelStream add entries while the status callback removes them, with no extra locking.
     */
    private final ConcurrentHashMap<Integer, ConsumerTunnelStreamInfo> pendingTunnelStreams;
            
    ConsumerTunnelStreamHandler(IFixDomainConfiguration configuration, Dispatcher dispatcher,
            EventBus eventBus, Consumer consumer, DataDictionaryManager dataDictionaryManager, StreamDecoderAndDispatcher decoderAndDispatcher) {
        pendingTunnelStreams = new ConcurrentHashMap<>();
        this.dispatcher = dispatcher;
        this.clientChannel = eventBus;
        this.consumer = consumer;
        this.decoderAndDispatcherWatchList = new DecoderAndDispatcherWatchList(decoderAndDispatcher);
        
        // Falls back to the 6144 default when the key is absent.
        this.maxTunnelMessageSize = configuration.getConfigurationInteger("UPAFramework.Application.Consumer.MaxTunnelStreamMessageSize", this.maxTunnelMessageSize);
        this.guaranteedOutputBuffers = configuration.getConfigurationInteger("UPAFramework.Application.Consumer.NumberTunnelStreamGuaranteedBuffers", this.guaranteedOutputBuffers);
        // Missing configuration means ids are reused.
        this.reuseStreamIdOnRecovery =  configuration
                .getConfigurationBoolean("UPAFramework.Application.Consumer.AutomaticStreamRecovery.ReuseExistingStreamId").orElse(Boolean.TRUE);
        // Set the data dictionary for the routable FIX messages.
        RoutableFixMessage.setDataDictionary(dataDictionaryManager);
    }
    
    /**
     * Throws if checkReliableServiceState rejects the service. The returned info is still PENDING;
     * it becomes OPEN only when statusEventCallback sees OPEN/OK for this stream id.
     */
    ConsumerTunnelStreamInfo openTunnelStream(int stream, String userName, ReliableServiceInfo serviceInfo, FrameworkMessageDecoderPool messageDecoderPool) throws FrameworkException {
        // Ensure that the service is still up.
        consumer.checkReliableServiceState(serviceInfo);
        
        final ConsumerTunnelStreamInfo streamInfo = new ConsumerTunnelStreamInfo(stream, userName,
                serviceInfo.getPreferredDomain(), serviceInfo, StreamState.PENDING);
        
        // Registered before the request is submitted so that a status event for this id always
        // finds it. A second open with the same id replaces the earlier entry.
        pendingTunnelStreams.put(stream, streamInfo);
        return openTunnelStream(streamInfo, messageDecoderPool);
    }
    
    /**
     * Serves both the first open and the reopen in the CLOSED_RECOVER branch. The recovery path
     * passes a null pool, so no new decoder is created and the existing entry is re-keyed instead.
     */
    private ConsumerTunnelStreamInfo openTunnelStream(ConsumerTunnelStreamInfo tunnelStreamInfo, FrameworkMessageDecoderPool messageDecoderPool) {
        TunnelStreamOpenOptions tunnelStreamOptions = ReactorFactory.createTunnelStreamOpenOptions();
        tunnelStreamOptions.clear();
        // Data integrity, flow control and guarantee types are copied from the info, so a reopened
        // stream asks for the same class of service as the original.
        tunnelStreamOptions.classOfService().dataIntegrity().type(tunnelStreamInfo.getClassOfService().dataIntegrity().type());
        tunnelStreamOptions.classOfService().flowControl().type(tunnelStreamInfo.getClassOfService().flowControl().type());
        tunnelStreamOptions.classOfService().guarantee().type(tunnelStreamInfo.getClassOfService().guarantee().type());
        tunnelStreamOptions.classOfService().common().maxMsgSize(maxTunnelMessageSize);
        // Only a configured value is applied; with -1 the reactor's own setting stays in place.
        if (guaranteedOutputBuffers != -1)
            tunnelStreamOptions.guaranteedOutputBuffers(guaranteedOutputBuffers);
        tunnelStreamOptions.streamId(tunnelStreamInfo.getStreamId());
        tunnelStreamOptions.name(tunnelStreamInfo.getUserName());
        tunnelStreamOptions.domainType(tunnelStreamInfo.getMessageDomain());
        tunnelStreamOptions.serviceId(tunnelStreamInfo.getServiceId());
        // Both callbacks point here, which is how statusEventCallback and defaultMsgCallback
        // receive this stream's events.
        tunnelStreamOptions.defaultMsgCallback(this);
        tunnelStreamOptions.statusEventCallback(this);
        
        logger.trace("Opening primary stream {} with {} on {}", 
                             tunnelStreamInfo.getClassOfService(), 
                             tunnelStreamInfo.getUserName(), 
                             tunnelStreamInfo.getSourceName());
        // Submit request to reactor.
        dispatcher.openTunnelStream(tunnelStreamInfo.getService().getChannelInfo(), tunnelStreamOptions);
        
        // Null on the recovery path, where the decoder registered at the first open is kept.
        if (messageDecoderPool != null) {
            final StreamDecoderAndDispatcher decoderAndDispatcher = new StreamDecoderAndDispatcher(clientChannel, messageDecoderPool);
            decoderAndDispatcherWatchList.addDecoder(tunnelStreamInfo.getStreamId(), decoderAndDispatcher);
        }
        return tunnelStreamInfo;
    }
    
    @Override
    public int statusEventCallback(TunnelStreamStatusEvent event) {
        logger.trace("Tunnel status event {} {}", event.tunnelStream().streamId(), event.state().streamState());
        
        final Optional<ChannelInfo> channelInfo = dispatcher.getChannelInfo(event.reactorChannel());
        // An unknown channel is only logged; processing goes on.
        if(!channelInfo.isPresent()) {
            logger.warn("Processing queue status on an unknown channel.");
        }
        
        final State state = event.state();
        final ConsumerTunnelStreamInfo tunnelStreamInfo;
        // OPEN with any data state other than OK does not count as success; it falls to the last
        // branch and is handled as a close.
        if (state.streamState() == StreamStates.OPEN && state.dataState() == DataStates.OK) {
            // Removing the entry ends the pending phase; null means the id was never opened here
            // or was already handled.
            tunnelStreamInfo = pendingTunnelStreams.remove(event.tunnelStream().streamId());
            
            if (tunnelStreamInfo == null) {
                logger.error("Status event for unknown stream!");
                return CodecReturnCodes.SUCCESS;
            }
                        
            // State and TunnelStream must be set before the substream loop, because openSubStream
            // throws unless the primary is OPEN and needs the TunnelStream for its buffer.
            tunnelStreamInfo.setState(StreamState.OPEN);
            tunnelStreamInfo.setTunnelStream(event.tunnelStream());
            
            // From now on, message and status events for this TunnelStream are found through the
            // watch list.
            tunnelStreamWatchList.addTunnelStreamInfo(tunnelStreamInfo);
            logger.info("Got tunnelstream {} for {} on {} Guaranteed output buffers: {}", 
                    tunnelStreamInfo.getStreamId(), 
                    tunnelStreamInfo.getUserName(), 
                    tunnelStreamInfo.getSourceName(), 
                    tunnelStreamInfo.getTunnelStream().guaranteedOutputBuffers());
            
            try {
                // Open substreams for recovery if needed after reconnect.
                Collection<SubStreamInfo> subStreams = tunnelStreamInfo.getSubStreams();
                // For an info reopened by the CLOSED_RECOVER branch, this holds the substreams it
                // carried before, and each is requested again.
                for(SubStreamInfo subStreamInfo : subStreams) {
                    logger.debug("Found substream to recover: {}", subStreamInfo.getUserName());
                    // With reuse off, substream 5 is requested under the consumer's next id
                    // instead of 5; with reuse on, it keeps 5.
                    subStreamInfo.setStreamId(reuseStreamIdOnRecovery ? subStreamInfo.getStreamId() : consumer.getNextStreamId());
                    openSubStream(subStreamInfo.getStreamId(), 
                                       subStreamInfo.getUserName(), 
                                       false, 
                                       tunnelStreamInfo, 
                                       subStreamInfo.getAttribContainerType(), 
                                       subStreamInfo.getEncodedAttrib());
                }
            } catch (FrameworkException fe) {
                // The catch lies outside the loop, so the first failing substream skips the ones
                // after it.
                logger.error("Unable to open sub stream for {} {}", tunnelStreamInfo.getSourceName(), fe);
            }
        }
        else if (state.streamState() == StreamStates.CLOSED_RECOVER ) {
            // Recovery applies only to streams already in the watch list, which means they were
            // open.
            final Optional<TunnelStreamInfo> optTunnelStreamInfo = tunnelStreamWatchList.getTunnelStreamInfoByTunnelStream(event.tunnelStream());
            if (!optTunnelStreamInfo.isPresent()) {
                logger.error("Status event for unknown stream!");
                return CodecReturnCodes.SUCCESS;
            }
            
            tunnelStreamInfo = (ConsumerTunnelStreamInfo) optTunnelStreamInfo.get();

            logger.trace("Moving streams to recovery list.");
            
            Collection<SubStreamInfo> subStreams = tunnelStreamInfo.getSubStreams();
            // Clients see each substream go to CLOSED_RECOVERING before the primary is reopened.
            for(SubStreamInfo subStreamInfo : subStreams) {
                logger.debug("Found substream to mark for recovery {}", subStreamInfo.getUserName());
                subStreamInfo.setState(StreamState.CLOSED_RECOVERING);
                clientChannel.post(subStreamInfo);
            }
            
            // The info leaves the watch list until the reopened stream reports OPEN/OK and
            // statusEventCallback adds it back.
            tunnelStreamWatchList.removePrimaryStream(event.tunnelStream());
            
            if (!reuseStreamIdOnRecovery) {
                // The info itself carries the new id, so the pending entry and the reopen request
                // below both use it.
                tunnelStreamInfo.setStreamId(consumer.getNextStreamId());
            }
            
            // Re-parked as pending so the OPEN/OK event of the new stream finds it and reopens its
            // substreams.
            pendingTunnelStreams.put(tunnelStreamInfo.getStreamId(), tunnelStreamInfo);
            openTunnelStream(tunnelStreamInfo, null);
            
            // Moves the decoder from the old tunnel stream id to the current one; with reuse on,
            // both ids are the same.
            decoderAndDispatcherWatchList.changeStreamId(event.tunnelStream().streamId(), tunnelStreamInfo.getStreamId());
            
            // Set after the reopen request and kept until the OPEN/OK event sets OPEN.
            tunnelStreamInfo.setState(StreamState.CLOSED_RECOVERING);
        }
        else {
            // Checks the watch list first for a stream that was open, then the pending map for one
            // refused before opening.
            final Optional<TunnelStreamInfo> optTunnelStreamInfo = tunnelStreamWatchList.getTunnelStreamInfoByTunnelStream(event.tunnelStream());
            if (optTunnelStreamInfo.isPresent()) {
                tunnelStreamInfo = (ConsumerTunnelStreamInfo) optTunnelStreamInfo.get();
            } else {
                // A pending tunnel stream the provider refused.
                tunnelStreamInfo = pendingTunnelStreams.remove(event.tunnelStream().streamId());
            }
            if (tunnelStreamInfo == null) {
                logger.error("Status event for unknown stream!");
                return CodecReturnCodes.SUCCESS;
            }
            
            // Any state other than CLOSED is logged as unexpected, but the stream is still closed.
            if (state.streamState() != StreamStates.CLOSED)
                logger.error("Unexpected state for primary stream # {} : {}", tunnelStreamInfo.getStreamId(), state.streamState());
            
            Collection<SubStreamInfo> subStreams = tunnelStreamInfo.getSubStreams();
            for(SubStreamInfo subStreamInfo : subStreams) {
                logger.debug("Found substream to mark closed {}", subStreamInfo.getUserName());
                // Substreams cannot outlive their primary, so each is marked CLOSED and posted.
                subStreamInfo.setState(StreamState.CLOSED);
                clientChannel.post(subStreamInfo);
            }
            
            tunnelStreamInfo.setState(StreamState.CLOSED);
            // The dispatcher's bus gets the closed info too, in addition to the client channel
            // post below.
            dispatcher.getEventBus().post(tunnelStreamInfo);
            tunnelStreamWatchList.removePrimaryStream(event.tunnelStream());
        }
        // Reached by all three branches unless they returned early for an unknown stream.
        clientChannel.post(tunnelStreamInfo);
        
        return CodecReturnCodes.SUCCESS;
    }
    
    /**
     * Synchronized because it shares errorInfo and msgSubmitOptions with other calls. Throws
     * INVALID_ARGUMENT unless the primary is OPEN. The substream is added to the primary before
     * encoding, so it stays registered even when encoding or submission throws later. The result
     * stays PENDING until a refresh or status arrives in defaultMsgCallback.
     */
    synchronized SubStreamInfo openSubStream(int stream, String userName, boolean isSnapStream, TunnelStreamInfo tunnelStreamInfo, int containerType, Buffer encodedAttrib) throws FrameworkException {
        logger.trace("Opening reliable substream {} {} {} {}", stream, userName, tunnelStreamInfo.getSourceName(), tunnelStreamInfo.getStreamId());
        
        if (tunnelStreamInfo.getState() != StreamState.OPEN) {
            logger.error("Cannot open substreams when primary stream is unavailable.");
            throw new FrameworkException("Cannot open substreams when primary stream is unavailable.", FrameworkException.INVALID_ARGUMENT);
        }
        
        SubStreamInfo subStreamInfo = new SubStreamInfo(stream, userName, StreamState.PENDING, tunnelStreamInfo, DestinationType.STANDARD_DESTINATION, containerType, encodedAttrib);
        tunnelStreamInfo.addSubStream(subStreamInfo);
        RequestMsg requestMsg = getRequestMsg(stream, userName, isSnapStream, tunnelStreamInfo.getMessageDomain(), tunnelStreamInfo.getServiceId(), containerType, encodedAttrib);
        
        TunnelStream tunnelStream = tunnelStreamInfo.getTunnelStream();
        int ret;
  
        // Base request size plus the attribute length; a 200-byte attribute gives a 4296-byte
        // buffer.
        int buffersize = 4096;
        
        if (encodedAttrib != null)
            buffersize += encodedAttrib.length();
        
        // getEncodeIterator throws if buffer allocation fails, and returns empty when the primary
        // has no TunnelStream.
        Optional<EncodeIterator> encodeIteratorOptional = getEncodeIterator(tunnelStreamInfo, buffersize);
        if (!encodeIteratorOptional.isPresent()) {
            logger.error("Unable to allocate buffer for substream open request {}", errorInfo.error().text());
            throw new FrameworkException("Unable to open sub stream ", FrameworkException.ENCODE_FAILED);
        }    
        
        if ((ret = requestMsg.encode(encodeIteratorOptional.get())) != CodecReturnCodes.SUCCESS) {                        
            logger.error("Error encoding substream request {}", CodecReturnCodes.toString(ret));
            // The buffer was never submitted, so it is handed back before throwing.
            tunnelStream.releaseBuffer(encodeIteratorOptional.get().transportBuffer(), errorInfo);
            throw new FrameworkException("Error encoding tunnelstream request.", FrameworkException.ENCODE_FAILED);
        }

        // Cleared first because the same options object is reused across submits.
        msgSubmitOptions.clear();
        msgSubmitOptions.containerType(DataTypes.MSG);
        
        // Any negative code is a failure, and the buffer is released before the exception is
        // raised.
        if ((ret = tunnelStream.submit(encodeIteratorOptional.get().transportBuffer(), msgSubmitOptions, errorInfo)) < ReactorReturnCodes.SUCCESS) {
            // Falls back to a fixed text when the reactor left no error message.
            final String errorMessage = Optional.ofNullable(errorInfo.error().text()).orElse("Unknown error. No message provided.");
            logger.error("Error opening substream! {}", errorMessage);
            tunnelStream.releaseBuffer(encodeIteratorOptional.get().transportBuffer(), errorInfo);
            throw new FrameworkException("Error opening queue providedr substream: " + errorMessage, FrameworkException.SUBMIT_FAILED);
        }
        logger.debug("Sent sub stream request. {} {}", ret, errorInfo.error().text());
        return subStreamInfo;
    }
    
    /**
     * Builds a fresh request for one substream. It is streaming unless a snapshot is asked for,
     * and its key carries the service id and the user name. An attribute is attached only when
     * both a container type other than -1 and an encoded attribute are given.
     */
    private RequestMsg getRequestMsg(int stream, String userName, boolean isSnapStream, int domain, int serviceId, int containerType, Buffer encodedAttrib) {
        RequestMsg requestMsg = (RequestMsg)CodecFactory.createMsg();
        requestMsg.clear();
        requestMsg.msgClass(MsgClasses.REQUEST);
        requestMsg.streamId(stream);
        requestMsg.domainType(domain);
        requestMsg.containerType(DataTypes.NO_DATA);
        if (!isSnapStream)
            requestMsg.applyStreaming();
        requestMsg.msgKey().applyHasServiceId();
        requestMsg.msgKey().serviceId(serviceId);
        requestMsg.msgKey().applyHasNameType();
        requestMsg.msgKey().nameType(2);
        requestMsg.msgKey().applyHasName();
        requestMsg.msgKey().name().data(userName);
        
        if (containerType != -1 && encodedAttrib != null) {
            requestMsg.msgKey().applyHasAttrib();
            requestMsg.msgKey().attribContainerType(containerType);
            requestMsg.msgKey().encodedAttrib(encodedAttrib);
        }
        
        return requestMsg;
    }
    
    /**
     * Submits the close message object directly, without encoding it into a buffer first. Only a
     * return of exactly FAILURE is treated as an error. The exception is thrown and caught inside
     * this method, so callers never see a failure, only the log. The substream is not removed
     * here; that happens when a CLOSE or a CLOSED status is handled in defaultMsgCallback.
     */
    synchronized void closeSubStream(SubStreamInfo subStreamInfo) {
        logger.trace("Encoding substream close message");
        CloseMsg closeMsg = (CloseMsg) CodecFactory.createMsg();
        closeMsg.clear();
        closeMsg.msgClass(MsgClasses.CLOSE);
        closeMsg.streamId(subStreamInfo.getStreamId());
        closeMsg.domainType(subStreamInfo.getMessageDomain());
        
        try {
            final TunnelStream tunnelStream = subStreamInfo.getTunnelStream();
            int ret = tunnelStream.submit(closeMsg, errorInfo);
            if(ret == ReactorReturnCodes.FAILURE) {
                final String errorMessage = Optional.ofNullable(errorInfo.error().text()).orElse("Unknown error. No message provided.");
                logger.error("Error opening queue provider substream! {}", errorMessage);
                throw new FrameworkException("Error opening queue provider substream: " + errorMessage, FrameworkException.SUBMIT_FAILED);
            }
        } catch (FrameworkException fe) {
            logger.error("Failed sending substream close request: {}", fe.getMessage());
        }
    }
    
    /**
     * Drops the stream from the watch list and its decoder before closing, so later events for
     * this TunnelStream are no longer found there. A failed close is only logged.
     */
    void closeTunnelStream(TunnelStreamInfo streamInfo) {
        final TunnelStream tunnelStream = streamInfo.getTunnelStream();
        tunnelStreamWatchList.removePrimaryStream(streamInfo.getTunnelStream());
        decoderAndDispatcherWatchList.removeDecoder(streamInfo.getStreamId());
        
        final int ret;
        if ((ret = tunnelStream.close(false, errorInfo)) < ReactorReturnCodes.SUCCESS)
        {
            logger.error("TunnelStream.close() failed with return code: {} {}", ReactorReturnCodes.toString(ret), errorInfo.error().text());
        }
    }
    
    /**
     * Closes every watched stream, passing true where closeTunnelStream passes false. The loop
     * walks a copy of the collection, so it is unaffected if closing changes the watch list.
     * Catching Throwable keeps one failing close from stopping the rest.
     */
    void shutdown() {
        ReactorErrorInfo errorInfo = ReactorFactory.createReactorErrorInfo();
        final Collection<TunnelStream> streams = new ArrayList<>(tunnelStreamWatchList.getTunnelStreams());
        for(TunnelStream tstream : streams) {
            try {
                // The local error holder is reused, so it is cleared before each close.
                errorInfo.clear();
                int ret;
                if((ret = tstream.close(true, errorInfo)) != ReactorReturnCodes.SUCCESS) {
                    logger.error("Error closing tunnelstream: {}", errorInfo.toString());
                }
            } catch (Throwable t) {
                logger.error("Error closing tunnelstream: {} {} {}", tstream, t.getMessage(), t);
            }
        }
        tunnelStreamWatchList.clear();
    }
    
    /**
     * Accepts either a substream, resolved to its primary, or a tunnel stream info; any other
     * StreamInfo type fails the cast. A failed allocation throws, using the reactor error id as
     * the exception code. The result is empty only when the primary has no TunnelStream yet, for
     * example while it is still pending.
     */
    private Optional<EncodeIterator> getEncodeIterator(StreamInfo streamInfo, int size) throws FrameworkException {
        TunnelStreamInfo tunnelStreamInfo;
        
        if(streamInfo instanceof SubStreamInfo) {
            tunnelStreamInfo = ((SubStreamInfo) streamInfo).getTunnelStreamInfo();
        } else {
            tunnelStreamInfo = (TunnelStreamInfo) streamInfo;
        }
        // Reset the error info.
        errorInfo.clear();
        
        // A new iterator is created on each call, so concurrent encodes do not share write state.
        EncodeIterator encodeIterator = CodecFactory.createEncodeIterator();
        TunnelStream tunnelStream = tunnelStreamInfo.getTunnelStream();
        
        if (tunnelStream != null) {
            TransportBuffer transportBuffer = tunnelStream.getBuffer(size, errorInfo);
            
            if (transportBuffer == null) {
                logger.error("Error allocating tunnelstream buffer: message: {} code: {}", errorInfo.error().errorId(), errorInfo.error().text());
                throw new FrameworkException(errorInfo.error().text(), errorInfo.error().errorId());
            }
            encodeIterator.clear();
            // Binds the iterator to the allocated buffer at the codec's current major and minor
            // version.
            encodeIterator.setBufferAndRWFVersion(transportBuffer, Codec.majorVersion(), Codec.minorVersion());
            return Optional.of(encodeIterator);
        }
        else {
            logger.error("Tunnelstream not found.");
        }
        
        return Optional.empty();
    }

    @Override
    public int defaultMsgCallback(TunnelStreamMsgEvent event) {
        Msg msg = event.msg();
        if (msg == null) {
            logger.error("defaultMsgCallback: {} {} ", event.errorInfo().error().text(), event.errorInfo().location());
            return CodecReturnCodes.SUCCESS;
        }
        
        // Only messages with a body reposition the shared decode iterator.
        if ((msg.encodedDataBody() != null) && (msg.encodedDataBody().data() != null)) {
            logger.trace("Message has data body");

            decodeIterator.clear();
            decodeIterator.setBufferAndRWFVersion(msg.encodedDataBody(), Codec.majorVersion(), Codec.minorVersion());
        }
        
        final Optional<TunnelStreamInfo> optTunnelStreamInfo = tunnelStreamWatchList.getTunnelStreamInfoByTunnelStream(event.tunnelStream());
        if(!optTunnelStreamInfo.isPresent()) {
            logger.error("Unable to retrieve stream info for tunnel message event. {} {}", 
                    event.tunnelStream().streamId(), msg.streamId());
            return CodecReturnCodes.SUCCESS;
        }
        final TunnelStreamInfo tunnelStreamInfo = optTunnelStreamInfo.get();
        
        // Substream ids are looked up in the primary's own substream set, so ids only need to be
        // unique within one tunnel stream.
        tunnelStreamInfo.getSubStream(msg.streamId()).ifPresent(subStreamInfo -> {
            SubStreamInfo consumerStreamInfo;
            switch (msg.msgClass()){
                case MsgClasses.REFRESH:
                    RefreshMsg refreshMsg = (RefreshMsg) msg;
                    // Maps the refresh stream state to the framework state; any unknown state is
                    // treated as CLOSED_RECOVERING.
                    switch(refreshMsg.state().streamState()) {
                        case StreamStates.OPEN:
                            subStreamInfo.setState(StreamState.OPEN);
                            break;
                        case StreamStates.CLOSED_RECOVER:
                            subStreamInfo.setState(StreamState.CLOSED_RECOVERING);
                            break;
                        case StreamStates.CLOSED:
                            subStreamInfo.setState(StreamState.CLOSED);
                            break;
                        default:
                            logger.error("Received unexpected state {} for stream {}. Trying to recover.", refreshMsg.state().streamState(), subStreamInfo.getStreamId());
                            subStreamInfo.setState(StreamState.CLOSED_RECOVERING);
                    }
                    
                    // A new SubStreamInfo built from the tracked one is posted, not the tracked
                    // object itself.
                    consumerStreamInfo = new SubStreamInfo(subStreamInfo);
                    logger.trace("Processing refresh for sub stream {}", consumerStreamInfo.getStreamId());
                    clientChannel.post(consumerStreamInfo);
                    
                    // Payload decoding is skipped for refreshes without data. The decoder is
                    // chosen by substream id and the message's container type.
                    if(refreshMsg.containerType() != DataTypes.NO_DATA) {
                        final StreamDecoderAndDispatcher decoderAndDispatcher = decoderAndDispatcherWatchList.getDecoder(subStreamInfo.getStreamId(), msg.containerType());
                        decoderAndDispatcher.decodeAndDispatch(subStreamInfo, msg, decodeIterator);
                    }
                    break;
                case MsgClasses.STATUS:
                    final StatusMsg statusMsg = (StatusMsg) msg;
                    processStatusMessage(tunnelStreamInfo, msg.streamId(), statusMsg.state().streamState());
                    break;
                case MsgClasses.UPDATE:
                    // Updates are not expected on these substreams, so they are logged and
                    // dropped.
                    logger.error("Received unexpected update for stream {} {}.", msg.streamId(), msg.msgKey().name().toString());
                    break;
                case MsgClasses.CLOSE:
                    consumerStreamInfo = new SubStreamInfo(subStreamInfo);
                    consumerStreamInfo.setState(StreamState.CLOSED);
                    // Removal goes through the tracked info's primary, so later messages with this
                    // id are ignored.
                    consumerStreamInfo.getTunnelStreamInfo().removeSubStream(subStreamInfo.getStreamId());
                    clientChannel.post(consumerStreamInfo);
                    logger.trace("Closing sub stream #{}", consumerStreamInfo.getStreamId());
                    break;
                case MsgClasses.GENERIC:
                    // Generic messages carry the application payload and go to the substream's
                    // decoder.
                    final StreamDecoderAndDispatcher streamDecoderAndDispatcher = decoderAndDispatcherWatchList.getDecoder(subStreamInfo.getStreamId(), msg.containerType());
                    streamDecoderAndDispatcher.decodeAndDispatch(subStreamInfo, msg, decodeIterator);
                    break;
                default:
                    logger.error("Received message with unexpected class {} {} {}", msg.msgClass(), msg.domainType(), msg.streamId());
                    break;
            }
        });
        return CodecReturnCodes.SUCCESS;
    }
    
    /**
     * Looks the substream up again by id. CLOSED and CLOSED_RECOVER both remove it from the
     * primary; CLOSED_RECOVER then requests it again, which registers a new SubStreamInfo. With
     * reuse on, substream 7 is requested again as 7 and the decoder key stays 7. A new
     * SubStreamInfo built from the tracked one is posted for every state handled.
     */
    private void processStatusMessage(TunnelStreamInfo streamInfo, int streamId, int state) {
        final Optional<SubStreamInfo> optSubStreamInfo = streamInfo.getSubStream(streamId);
        if(optSubStreamInfo.isPresent()) {
            SubStreamInfo subStreamInfo = optSubStreamInfo.get();
            switch(state) {
                case StreamStates.OPEN:
                    logger.trace("Received stream up for {} {}", streamId, subStreamInfo.getSourceName());
                    subStreamInfo.setState(StreamState.OPEN);
                    break;
                case StreamStates.CLOSED:
                    logger.error("Received stream closed for {} {}", streamId, subStreamInfo.getSourceName());
                    subStreamInfo.setState(StreamState.CLOSED);
                    subStreamInfo.getTunnelStreamInfo().removeSubStream(subStreamInfo.getStreamId());
                    
                    break;
                case StreamStates.CLOSED_RECOVER:
                    logger.error("Received stream closed_recover for {} {}", streamId, subStreamInfo.getSourceName());
                    subStreamInfo.setState(StreamState.CLOSED_RECOVERING);
                    subStreamInfo.getTunnelStreamInfo().removeSubStream(subStreamInfo.getStreamId());
                    
                    try {
                        // Uses the same reuse rule as the recovery loop in statusEventCallback.
                        int newStream = reuseStreamIdOnRecovery ? subStreamInfo.getStreamId() : consumer.getNextStreamId();
                        openSubStream(newStream, 
                                           subStreamInfo.getUserName(), 
                                           false, 
                                           subStreamInfo.getTunnelStreamInfo(), 
                                           subStreamInfo.getAttribContainerType(), 
                                           subStreamInfo.getEncodedAttrib());
                        // Runs only if openSubStream returned without throwing.
                        decoderAndDispatcherWatchList.changeStreamId(subStreamInfo.getStreamId(), newStream);
                    } catch (FrameworkException fe) {
                        // On failure the old info keeps CLOSED_RECOVERING and is still posted
                        // below.
                        logger.error("Unable to reopen lost sub stream: {} {}", subStreamInfo.getUserName(), subStreamInfo.getSourceName());
                    }
                    break;
                default:
                    logger.error("Received unexpected state {} for stream {} {}. Trying to recover.", state, subStreamInfo.getStreamId(), subStreamInfo.getSourceName());
                    // Unknown states are treated as recoverable, matching the refresh handling.
                    subStreamInfo.setState(StreamState.CLOSED_RECOVERING);
            }
            
            clientChannel.post(new SubStreamInfo(subStreamInfo));
        } else {
            logger.error("No watchlist entry for suspect stream #{}", streamId);
        }
    }
    
    /**
     * Allocates the message size plus GUARANTEED_MESSAGE_PADDING; if no encode iterator is
     * returned, it throws ENCODE_FAILED. An encoder error releases the buffer and is rethrown as a
     * FrameworkException with the same message.
     */
    void submitMessage(SubStreamInfo streamInfo, FrameworkMessage message, FrameworkMessageEncoder encoder) throws FrameworkException {
        final EncodeIterator encodeIterator = getEncodeIterator(streamInfo, message.getBufferSize() + GUARANTEED_MESSAGE_PADDING).orElseThrow(() -> new FrameworkException("Error allocating buffer", FrameworkException.ENCODE_FAILED));
        try {
            encoder.encode(streamInfo, message.getName(), message, streamInfo.getDestinationType(), encodeIterator);
        } catch(FixDomainException fde) {
            streamInfo.getTunnelStream().releaseBuffer(encodeIterator.transportBuffer(), errorInfo);
            throw new FrameworkException(fde.getMessage(), FrameworkException.ENCODE_FAILED);
        }
        
        logger.trace("Getting tunnel stream {} {}", 
                            streamInfo.getStreamId(),
                            streamInfo.getTunnelStreamInfo().getStreamId());
        
        final TunnelStream tunnelStream = streamInfo.getTunnelStream();
        if (tunnelStream == null) {
          logger.error("Tunnelstream not found. Cannot send substream message!");
          throw new FrameworkException("Tunnelstream not found", FrameworkException.UNKNOWN_TUNNELSTREAM);
        }
        
        // The shared options are reset so nothing from an earlier submit carries over.
        msgSubmitOptions.clear();
        msgSubmitOptions.containerType(DataTypes.MSG);
        
        final int ret;
        // The exception text is taken from errorInfo before releaseBuffer, which is handed the
        // same errorInfo.
        if ((ret = tunnelStream.submit(encodeIterator.transportBuffer(), msgSubmitOptions, errorInfo)) < ReactorReturnCodes.SUCCESS) {
            logger.error("tunnelStream.submit() failed : {} {}", CodecReturnCodes.toString(ret), errorInfo.error().text());
            FrameworkException fe = new FrameworkException("tunnelStream.submit() failed : " + CodecReturnCodes.toString(ret) + "(" + errorInfo.error().text() +")", FrameworkException.SUBMIT_FAILED);
            tunnelStream.releaseBuffer(encodeIterator.transportBuffer(), errorInfo);
            throw fe;
        }
    }
        
    /**
     * Passes each handled channel state on to the client channel. On DOWN or DOWN_RECOVER, every
     * watched primary and all its substreams are marked CLOSED_RECOVERING and posted, substreams
     * before their primary.
     */
    void processChannelState(ChannelInfo channelInfo) {
        switch (channelInfo.getConnectionState()) {
            case UP:
                logger.debug("Channel is up. Nothing to do yet.");
                clientChannel.post(channelInfo);
                break;

            case DOWN_RECOVER:
            case DOWN:
                logger.error("Channel is down.");
                clientChannel.post(channelInfo);
                // Only streams in the watch list are affected; pending ones are left as they are.
                final Collection<TunnelStreamInfo> allTunnelStreamInfos = tunnelStreamWatchList.getAllTunnelStreamInfos();

                for (TunnelStreamInfo streamInfo : allTunnelStreamInfos) {
                    final Collection<SubStreamInfo> subStreams = streamInfo.getSubStreams();
                    for (SubStreamInfo subStreamInfo : subStreams) {
                        subStreamInfo.setState(StreamInfo.StreamState.CLOSED_RECOVERING);
                        clientChannel.post(subStreamInfo);
                    }
                    streamInfo.setState(StreamInfo.StreamState.CLOSED_RECOVERING);
                    clientChannel.post(streamInfo);
                }
                break;

            case READY:
                logger.debug("Channel is ready.");
                clientChannel.post(channelInfo);
                break;
                
            // Other connection states post nothing.
            default:
                // No action needed.
        }
    }
}
