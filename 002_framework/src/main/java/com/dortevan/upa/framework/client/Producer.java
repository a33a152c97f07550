/*
 * Accepts stream requests from consumers on a dispatcher-managed channel and hands each request to
 * the application as a pending stream through a Guava EventBus, so the application can accept or
 * reject it. The constructor reads configuration to register domains, load the field dictionary,
 * build decoder and encoder pools, and set the public-stream, AAA and post flags. Inbound messages
 * come in through processMessage and processTunnelMessage, which route by message class to the
 * open, status, close, generic and post handlers. Standard streams are tracked in
 * producerWatchList, and per-stream decoders in decoderAndDispatcherWatchList. The application
 * answers by calling processStream, submitMessage or closeStream, which build refresh, status or
 * payload messages and submit them through the dispatcher.
 */
package com.dortevan.upa.framework.client;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.codec.AckMsg;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataDictionary;
import com.dortevan.upa.codec.DataStates;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.RefreshMsg;
import com.dortevan.upa.codec.RequestMsg;
import com.dortevan.upa.codec.StateCodes;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.fdm.config.IFixDomainConfiguration;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoder;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderMap;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderPool;
import com.dortevan.upa.fdm.decoders.PostMessageDecoder;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;
import com.dortevan.upa.fdm.dictionary.InPlaceDataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoderMap;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoderPool;
import com.dortevan.upa.fdm.exceptions.FixDictionaryFileException;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.PostMessage;
import com.dortevan.upa.fdm.messages.RoutableFixMessage;
import com.dortevan.upa.framework.aaa.AAAService;
import com.dortevan.upa.framework.aaa.AAASession;
import com.dortevan.upa.framework.aaa.ClientConnector;
import com.dortevan.upa.framework.dispatcher.Dispatcher;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.PostInfo;
import com.dortevan.upa.framework.events.ProducerTunnelStreamInfo;
import com.dortevan.upa.framework.events.ReliableProducerStreamInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.dortevan.upa.framework.events.TunnelStreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.exception.FrameworkMemoryException;
import com.dortevan.upa.framework.handlers.IEventHandler;
import com.dortevan.upa.valueadd.reactor.ReactorErrorInfo;
import com.dortevan.upa.valueadd.reactor.ReactorFactory;
import com.dortevan.upa.valueadd.reactor.TunnelStream;

import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Producer client side interface. Handles channel events and messages, communicates with provider client application
 *
 */
public class Producer implements IEventHandler, ProducerTunnelStreamEventReceiver
{

    /**
     * Byte size asked of the dispatcher for every encode buffer that holds a status, reject,
     * close, ack or header-only refresh built in this class. Payload messages are sized from the
     * message instead.
     */
    private final int          STATUS_MSG_SIZE = 256;
    /**
     * Assigned first in the constructor and never replaced. It supplies encode buffers, submits
     * encoded messages and tunnel messages, and reports service state.
     */
    private Dispatcher dispatcher = null;
    private final Logger           logger             = LoggerFactory.getLogger(Producer.class);
    /**
     * Application-facing bus. Stream infos, channel infos and post infos are posted here, and the
     * default and dedicated decoder/dispatchers are built on it. A Guava EventBus hands exceptions
     * thrown by subscribers to the given handler instead of to the poster.
     */
    private final EventBus clientChannel = new EventBus(new Slf4jSubscriberExceptionHandler("Producer"));
    /**
     * Standard (non-tunnel) streams, looked up by stream id together with channel. A stream is
     * added only after it passes the user and AAA checks in openStream, and is removed on a
     * consumer close or a channel going down.
     */
    private final ProducerWatchList producerWatchList = new ProducerWatchList();
    /**
     * Built around the default decoder/dispatcher created in the constructor. A dedicated entry is
     * added per stream id when the application answers with its own decoder pool, and is removed
     * by processCloseStream.
     */
    private final DecoderAndDispatcherWatchList decoderAndDispatcherWatchList;
    /**
     * Left true only when AAA is enabled in configuration and an EPAID value is present. While
     * true, the user name in every open request is validated as an AAA token.
     */
    private boolean            isAAAEnabled       = false;
    /**
     * When false, any open request without the private-stream flag is rejected before the
     * application sees it.
     */
    private boolean            allowPublicStreams = false;
    /**
     * Shared by the decoder pool, the encoder pool and RoutableFixMessage. setDictionary swaps its
     * contents, so all holders see the new dictionary.
     */
    private DataDictionaryManager dataDictionaryManager;
    /**
     * POST messages are processed only when this flag is set and postDecoder is non-null.
     */
    private boolean            isPostEnabled = false;
    /**
     * Has its own dictionary, separate from dataDictionaryManager. It stays null if the post
     * dictionary fails to load, unless setPostMessageDecoder supplies one.
     */
    private FrameworkMessageDecoder postDecoder;
    /**
     * Set through setTunnelStreamHandler. openTunnelStream uses it to rename a pending tunnel
     * stream after AAA succeeds, so it must be set before such a stream arrives.
     */
    private ProducerTunnelStreamHandler producerTunnelStreamHandler;
    /**
     * Encoders are borrowed per container type by the submitMessage overloads without an encoder
     * argument, and are always returned in a finally block.
     */
    private FrameworkMessageEncoderPool encoderPool;

    /**
     * Either map may be null; the matching pool then comes from configured rules or the built-in
     * default. A FrameworkException from configuration lookups is logged and rethrown.
     */
    public Producer(IFixDomainConfiguration configuration,
                    FrameworkMessageDecoderMap messageDecoderMap,FrameworkMessageEncoderMap encoderMap)
            throws FrameworkException, FixDomainException
    {
        try
        {
            // The dispatcher takes this object as its event handler. It must exist before message
            // handlers or bus subscriptions can be set up below.
            dispatcher = new Dispatcher("provider", configuration, this);
            // An optional list of domain numbers. Each one is given this object as its message
            // handler.
            Optional<List<String>> domains = configuration.getConfigurationStringArray("UPAFramework.Application.Provider.Domains");

            if(domains.isPresent())
            {
                for(String domain: domains.get())
                {
                    try
                    {
                        // Each entry is parsed as a decimal integer, so "1000" registers domain
                        // 1000. An entry such as "abc" is logged and skipped while the remaining
                        // entries are still registered.
                        Integer domainNumber = Integer.parseInt(domain);
                        dispatcher.setMessageHandler(domainNumber, this);
                    }catch(NumberFormatException nfe) {
                        logger.error("Unable to parse domain {}", domain);
                    }
                }
            }else
            {
                // With no configured list, only these two query domains are routed to this
                // producer.
                dispatcher.setMessageHandler(FixDomainTypes.PIXL_QUERY_DOMAIN, this);
                dispatcher.setMessageHandler(FixDomainTypes.FIX_QUERY_DOMAIN, this);
            }
            // Subscribes processFrameworkChannelEvent to the channel events the dispatcher posts
            // on its own bus.
            dispatcher.getEventBus().register(this);

            try {
                // The default paths are relative to the process working directory.
                String fields  = configuration.getConfigurationString("UPAFramework.Application.Provider.DataDictionary.File").orElse("etc/FDMFixFieldDictionary");
                String enums  = configuration.getConfigurationString("UPAFramework.Application.Provider.DataDictionary.Enums").orElse("etc/FDMenumtypes.def");

                dataDictionaryManager = new FileBasedDataDictionaryManager(fields, enums);
            } catch (FixDictionaryFileException fdfe) {
                // A dictionary that cannot be loaded does not fail construction. The empty
                // in-place manager can be filled later through setDictionary.
                logger.info("Unable to load dictionary from config. Using empty in-place dictionary");
                dataDictionaryManager = new InPlaceDataDictionaryManager();
            }

            // This is a static setter, so every RoutableFixMessage uses the manager of the most
            // recently constructed Producer.
            RoutableFixMessage.setDataDictionary(dataDictionaryManager);

            FrameworkMessageDecoderPool frameworkMessageDecoderPool;



            // Precedence is an explicit map, then a rules string from configuration, then the
            // built-in default pool. The encoder pool below follows the same order.
            if(messageDecoderMap == null){
                // An empty string is the default value and means no rules are configured.
                String decoderRules = configuration.getConfigurationString("UPAFramework.ProviderChannel.OMMDecoderRules", "");

                if(decoderRules.isEmpty())
                {
                    frameworkMessageDecoderPool = DefaultFrameworkDecoderPool.getDefaultFrameworkDecoderPool(dataDictionaryManager);
                }else
                {
                    frameworkMessageDecoderPool = DefaultFrameworkDecoderPool.getDefaultFrameworkDecoderPool(decoderRules, dataDictionaryManager);
                }
            } else {
                frameworkMessageDecoderPool = new FrameworkMessageDecoderPool(dataDictionaryManager, messageDecoderMap);
            }

            //Get the encoder pool for this channel
            if(encoderMap != null){
                // use the provided encoder map
                encoderPool = new FrameworkMessageEncoderPool(dataDictionaryManager, encoderMap);
            } else {
                //Get the encoderMap rules from the configuration
                String encoderRules = configuration.getConfigurationString("UPAFramework.ProviderChannel.OMMEncoderRules", "");
                if (encoderRules.isEmpty()) {
                    encoderPool = DefaultFrameworkEncoderPool.getDefaultFrameworkEncoderPool(dataDictionaryManager);
                } else {
                    encoderPool = DefaultFrameworkEncoderPool.getDefaultFrameworkEncoderPool(encoderRules, dataDictionaryManager);
                }
            }

            // The fallback decoder/dispatcher. Decoded results go out on clientChannel rather than
            // the dispatcher's bus.
            StreamDecoderAndDispatcher defaultDecoderDispatcher = new StreamDecoderAndDispatcher(clientChannel, frameworkMessageDecoderPool);
            decoderAndDispatcherWatchList = new DecoderAndDispatcherWatchList(defaultDecoderDispatcher);
            // ClientConnector is given the dispatcher's event bus, not clientChannel.
            ClientConnector.setClientChannel(dispatcher.getEventBus());

            Optional<Boolean> publicStreams = configuration.getConfigurationBoolean("UPAFramework.Application.Provider.AllowPublicStreams");

            // An absent or false setting leaves only private streams allowed.
            allowPublicStreams = publicStreams.isPresent() && publicStreams.get().equals(true);

            logger.trace("Allow public streams: {}", allowPublicStreams);

            Optional<Boolean> aaaEnabled = configuration.getConfigurationBoolean("UPAFramework.Application.AAA.Enabled");

            // An absent setting counts as disabled.
            isAAAEnabled = aaaEnabled.isPresent() && aaaEnabled.get();

            Optional<String> optEpaid = configuration.getConfigurationString("UPAFramework.Application.AAA.Epaid");

            // AAA needs an EPAID, so a missing value switches AAA off instead of failing
            // construction.
            if(isAAAEnabled && !optEpaid.isPresent())
            {
                logger.error("Cannot enable AAA with an EPAID.");

                isAAAEnabled = false;
            }
            else if(isAAAEnabled)
            {
                String epaid = optEpaid.get();

                // The AAA service is initialised here, before any token can be validated in
                // validateAAAToken.
                AAAService.initialize(configuration, epaid);
            }
            else
            {

                logger.info("AAA is not enabled");
            }

            // Defaults to false, leaving POST messages ignored.
            isPostEnabled = configuration.getConfigurationBoolean("UPAFramework.Application.Provider.EnablePost").orElse(false);

            if(isPostEnabled){
                try {
                    logger.info("POST is enabled.");
                    // The post dictionary defaults to different files than the main dictionary.
                    String postFields  = configuration.getConfigurationString("UPAFramework.Application.Provider.PostDataDictionary.File").orElse("etc/RDMFieldDictionary");
                    String postEnums  = configuration.getConfigurationString("UPAFramework.Application.Provider.PostDataDictionary.Enums").orElse("etc/enumtype.def");

                    DataDictionaryManager dictionaryManager = new FileBasedDataDictionaryManager(postFields, postEnums);

                    // Falls back to -1 when no timestamp tag is configured.
                    Integer timestampTag = configuration.getConfigurationInteger("UPAFramework.Application.Provider.PostDataDictionary.TimestampTag", -1);

                    postDecoder = new PostMessageDecoder(dictionaryManager, timestampTag);
                } catch (FixDictionaryFileException fdfe) {
                    logger.info("Warning: Unable to load post dictionary!");
                }

            }
        }
        catch (FrameworkException fe)
        {
            // The error is logged here and then rethrown unchanged to the caller.
            logger.error("UPADispatcher: Error loading configuration: {}", fe.getMessage());

            throw fe;
        }
    }

    public void addSubscriber(Object subscriber)
    {
        clientChannel.register(subscriber);
    }
    
    /**
     * Delegates to the dispatcher; the matching of user names against this list happens there.
     */
    public void addAllowableLogin(String name)
    {
        dispatcher.addAllowableUserName(name);
    }

    /**
     * Required by ProducerTunnelStreamEventReceiver.
     */
    @Override
    public void setTunnelStreamHandler(ProducerTunnelStreamHandler handler)
    {
        producerTunnelStreamHandler = handler;
    }

    /**
     * Called by the main application to connect to a serverSocket.
     *
     * @return the dispatcher thread, or null if it could not be started
     */
    public Thread start()
    {
        // On failure this returns null instead of throwing, so the caller must check the result
        // before using the thread.
        try
        {
            return dispatcher.start();
        }
        catch (FrameworkException fe)
        {
            logger.error("Caught exception starting connection: " + fe.getMessage());

            return null;
        }
    }

    /**
     * Tunnel-stream and sub-stream events from the tunnel handler are forwarded to subscribers
     * unchanged.
     */
    @Override
    public void dispatchEvent(TunnelStreamInfo streamInfo)
    {
        clientChannel.post(streamInfo);
    }

    @Override
    public void dispatchEvent(SubStreamInfo streamInfo)
    {
        clientChannel.post(streamInfo);
    }

    /**
     * Reports the service as UP to the dispatcher; notReady reports DOWN.
     */
    public void ready()
    {
        dispatcher.processServiceState(FrameworkServiceInfo.FrameworkServiceState.UP);
    }

    public void notReady()
    {
        dispatcher.processServiceState(FrameworkServiceInfo.FrameworkServiceState.DOWN);
    }

    public void setPostMessageDecoder(PostMessageDecoder postMessageDecoder)
    {
        postDecoder = postMessageDecoder;
    }

    /**
     * Does nothing, so the dispatcher keeps running.
     */
    @Override
    public void shutdown() {

    }

    /**
     * Changes the contents of the shared manager. The post decoder keeps its own manager and is
     * not affected.
     */
    public void setDataDictionary(DataDictionary dataDictionary)
    {
        dataDictionaryManager.setDictionary(dataDictionary);
    }


    /**
     * provides access to all events associated with this channel.
     */
    @Subscribe
    public void processFrameworkChannelEvent(ChannelInfo channelInfo)
    {
        logger.trace("Channel event {}", channelInfo.getConnectionState());

        // Only DOWN_RECOVER, DOWN, UP and READY are handled; any other connection state is not
        // posted.
        switch (channelInfo.getConnectionState())
        {
            case DOWN_RECOVER:
            // Both down states get the same handling. Every standard stream on this channel is
            // marked CLOSED and posted, then removed, and the channel event is posted last. Tunnel
            // streams are not touched here.
            case DOWN:
            {
                // close all streams on this channel and provide status updates
                List<ReliableProducerStreamInfo> toRemove = new LinkedList<>();

                // Removals are collected in toRemove so the watch-list collection is not changed
                // while it is being streamed.
                producerWatchList.getStreams().stream()
                        .filter(streamInfo -> streamInfo.getChannelInfo().equals(channelInfo))
                        .forEach(streamInfo ->
                        {
                            // send stream closed to the client and remove it from the watch list
                            logger.trace("Sending stream down status for {}", streamInfo.getStreamId());
                            streamInfo.setState(StreamInfo.StreamState.CLOSED);

                            // Subscribers see each stream close before they see the channel-down
                            // event.
                            clientChannel.post(streamInfo);

                            toRemove.add(streamInfo);
                        });

                toRemove.forEach(producerWatchList::removeStream);

                clientChannel.post(channelInfo);
                break;
            }
            case UP:
            {
                // nothing to do here just post it
                clientChannel.post(channelInfo);
                break;
            }
            case READY:
            {
                clientChannel.post(channelInfo);
                break;
            }
        }
    }

    @Override
    public void processMessage(ChannelInfo channelInfo, Msg msg, DecodeIterator dIter) throws FrameworkException
    {
        // Handles messages on standard streams only; tunnel traffic arrives through
        // processTunnelMessage.
        switch (msg.msgClass())
        {
            case MsgClasses.REQUEST:
            {
                // handle open message
                if (!allowPublicStreams && !((RequestMsg) msg).checkPrivateStream())
                {
                    logger.warn("Received an open request that is not on a private stream.");
                    sendReject(msg.streamId(), channelInfo, msg.domainType(), "Only private stream requests are supported");
                }
                else
                {
                    // openStream does not answer the consumer. The answer is sent later, when the
                    // application calls processStream with the stream's new state.
                    openStream(channelInfo, (RequestMsg) msg);
                }

                return;
            }
            case MsgClasses.STATUS:
            {
                processStreamStatusMessage(channelInfo, msg);

                return;
            }
            case MsgClasses.CLOSE:
            {
                // handle close message on stream
                logger.trace("Received close message.");

                processCloseStream(channelInfo, msg);

                return;
            }
            case MsgClasses.GENERIC:
            {
                // Generic messages carry payload; they are decoded and posted by the stream's
                // decoder/dispatcher.
                processGenericMessage(channelInfo, msg, dIter);
                return;
            }
            case MsgClasses.POST:
            {
                // When posts are disabled or no decoder is available, the message is dropped with
                // no reply.
                if(isPostEnabled && postDecoder != null)
                {
                    processPostMessage(channelInfo, msg, dIter);
                }
                return;
            }
            default:
            {
                // Any other message class is only traced.
                logger.trace("Received unhandled msg type: {}", msg.msgClass());
            }
        }
    }

    /**
     * Only terminal stream states trigger handling. OPEN is ignored and unexpected states are
     * traced.
     */
    private void processStreamStatusMessage(ChannelInfo channelInfo, Msg msg)
    {
        StatusMsg smsg = (StatusMsg) msg;

        logger.trace("Received status message for stream {} stream state {}", smsg.streamId(), StreamStates.toString(smsg.state().streamState()));

        switch (smsg.state().streamState())
        {
            case StreamStates.OPEN:
            {
                // nothing to do yet
                break;
            }
            // CLOSED, CLOSED_RECOVER and REDIRECTED are all treated as the consumer leaving,
            // taking the same path as a CLOSE message, so no status is sent back.
            case StreamStates.CLOSED:
            case StreamStates.CLOSED_RECOVER:
            case StreamStates.REDIRECTED:
            {
                processCloseStream(channelInfo, msg);
                break;
            }
            default:
            {
                // just log error
                logger.trace("Unexpected stream state {}", StreamStates.toString(smsg.state().streamState()));

                break;
            }
        }
    }

    @Override
    public void processTunnelMessage(SubStreamInfo subStreamInfo, Msg msg, DecodeIterator decodeIterator) throws FrameworkException
    {
        // STATUS and unlisted classes leave the switch and reach the trailing trace; CLOSE and
        // GENERIC return early.
        switch(msg.msgClass())
        {
            case MsgClasses.STATUS:
            {
                processSubStreamStatusMessage(subStreamInfo, msg);
                break;
            }
            case MsgClasses.CLOSE:
            {
                logger.trace("Received close message.");
                // A CLOSE reuses the application-side path. Marking the sub-stream CLOSED first
                // makes processSubStreamRequest remove it from its tunnel and post it.
                subStreamInfo.setState(StreamInfo.StreamState.CLOSED);
                processSubStreamRequest(subStreamInfo);

                return;
            }
            case MsgClasses.GENERIC:
            {
                // The lookup is keyed by sub-stream id; a dedicated decoder exists only if
                // processSubStream registered one on OPEN.
                StreamDecoderAndDispatcher streamDecoderAndDispatcher = decoderAndDispatcherWatchList.getDecoder(subStreamInfo.getStreamId(),
                        msg.containerType());

                streamDecoderAndDispatcher.decodeAndDispatch(subStreamInfo, msg, decodeIterator);

                return;
            }
            default:
            {
                // just log
            }
        }

        logger.trace("Received unhandled msg type: {}", msg.msgClass());
    }

    /**
     * On a terminal state, the sub-stream is removed from its tunnel, marked CLOSED and posted,
     * without a status going back to the consumer.
     */
    private void processSubStreamStatusMessage(SubStreamInfo subStreamInfo, Msg msg)
    {
        StatusMsg smsg = (StatusMsg) msg;

        logger.trace("Received status message for stream {} stream state {}", smsg.streamId(), StreamStates.toString(smsg.state().streamState()));

        switch (smsg.state().streamState())
        {
            case StreamStates.OPEN:
            {
                // nothing to do yet
                break;
            }
            case StreamStates.CLOSED:
            case StreamStates.CLOSED_RECOVER:
            case StreamStates.REDIRECTED:
            {
                TunnelStreamInfo tunnelStreamInfo = subStreamInfo.getTunnelStreamInfo();

                // Removal happens before the post, so subscribers reacting to the event no longer
                // find the sub-stream in its tunnel.
                tunnelStreamInfo.removeSubStream(subStreamInfo.getStreamId());

                subStreamInfo.setState(StreamInfo.StreamState.CLOSED);

                clientChannel.post(subStreamInfo);

                break;
            }
            default:
            {
                // just log error
                logger.trace("Unexpected stream state {}", StreamStates.toString(smsg.state().streamState()));

                break;
            }
        }
    }

    @Override
    public void processSubStreamRequest(SubStreamInfo subStreamInfo)
    {
        logger.debug("Processing substream request {}", subStreamInfo.getStreamId());
        // PENDING requests go to the application for a decision. CLOSED ones are removed from
        // their tunnel and posted, and any other state is ignored.
        switch(subStreamInfo.getState())
        {
            case PENDING:
            {
                logger.debug("Pending stream. Forwarding to client.");
                clientChannel.post(subStreamInfo);
                break;

            }
            case CLOSED:
            {
                logger.debug("Closed stream. Closing and forwarding.");
                TunnelStreamInfo tunnelStreamInfo = subStreamInfo.getTunnelStreamInfo();

                tunnelStreamInfo.removeSubStream(subStreamInfo.getStreamId());

                clientChannel.post(subStreamInfo);
                break;
            }
            default:
            {

            }
        }
    }

    public DataDictionaryManager getDataDictionaryManager()
    {
        return dataDictionaryManager;
    }

    /**
     * These four overloads are the application's answer to a sub-stream request. A null
     * decoderPool keeps the default decoder, and NO_DATA with a null body sends an accept without
     * a payload.
     */
    public void processStream(SubStreamInfo subStreamInfo)
    {
        processSubStream(subStreamInfo, null, DataTypes.NO_DATA, null);
    }

    public void processStream(SubStreamInfo subStreamInfo, FrameworkMessageDecoderPool decoderPool)
    {
        processSubStream(subStreamInfo, decoderPool, DataTypes.NO_DATA, null);
    }

    public void processStream(SubStreamInfo subStreamInfo, int containerType, Buffer messageBody){
        processSubStream(subStreamInfo, null, containerType, messageBody);
    }

    public void processStream(SubStreamInfo subStreamInfo, FrameworkMessageDecoderPool decoderPool, int containerType, Buffer messageBody){
        processSubStream(subStreamInfo, decoderPool, containerType, messageBody);
    }

    private void processSubStream(SubStreamInfo subStreamInfo, FrameworkMessageDecoderPool decoderPool, int containerType, Buffer messageBody){
        // CLOSED sends a CLOSED reject over the tunnel, and OPEN sends a refresh accept. PENDING
        // and any other state send nothing.
        switch(subStreamInfo.getState()) {
            case CLOSED: {
                sendReject(subStreamInfo, "Stream request rejected for " + subStreamInfo.getUserName());
                break;
            }
            case OPEN: {
                // The decoder is registered before the accept is sent, so the first generic
                // message after the accept already finds it.
                if (decoderPool != null) {
                    // add the dedicated decoder / dispatcher to the watch list
                    StreamDecoderAndDispatcher streamDecoderAndDispatcher = new StreamDecoderAndDispatcher(clientChannel, decoderPool);

                    decoderAndDispatcherWatchList.addDecoder(subStreamInfo.getStreamId(), streamDecoderAndDispatcher);
                }

                logger.trace("Sending substream accept mesage for {} on {}", subStreamInfo.getStreamId(),  subStreamInfo.getTunnelStreamInfo().getStreamId());

                sendAccept(subStreamInfo, containerType, messageBody);
                break;
            }
        }

    }

    private void processGenericMessage(ChannelInfo channelInfo, Msg msg, DecodeIterator decodeIterator)
    {
        // Streams are matched by id and channel, so the same id on two channels refers to two
        // different streams.
        Optional<ReliableProducerStreamInfo> streamInfo = producerWatchList.getStream(msg.streamId(), channelInfo);

        if(streamInfo.isPresent())
        {


            StreamDecoderAndDispatcher streamDecoderAndDispatcher = decoderAndDispatcherWatchList.getDecoder(streamInfo.get().getStreamId(), msg.containerType());

            streamDecoderAndDispatcher.decodeAndDispatch(streamInfo.get(), msg, decodeIterator);
        }
        else
        {
            // A generic message on a stream that is not tracked is logged and dropped.
            logger.error("Error locating stream {}", msg.streamId());

            streamInfo.ifPresent(reliableProducerStreamInfo -> sendReject(reliableProducerStreamInfo, "Error locating stream."));
        }
    }

    private void processPostMessage(ChannelInfo channelInfo, Msg msg, DecodeIterator decodeIterator)
    {
        try {
            // A post may arrive on a tracked stream or off-stream. In the off-stream case the
            // decoder is given null in place of a stream.
            Optional<ReliableProducerStreamInfo> streamInfo = producerWatchList.getStream(msg.streamId(), channelInfo);

            PostMessage message = (PostMessage) postDecoder.decode( streamInfo.orElse(null), msg, decodeIterator);

            // A null result means the decoder's rules rejected the post. The stream is then closed
            // with a CLOSED_RECOVER status, by its stream info when it is tracked, or by raw id,
            // channel and domain when it is not.
            if(message == null)
            {
                logger.error("Rules returned reject indication. Closing stream.");

                if(streamInfo.isPresent())
                {
                    closeStream(streamInfo.get(), "Received invalid post message.");
                }
                else
                {
                    closeStream(msg.streamId(), channelInfo, msg.domainType(), "Received invalid post message");
                }

                return;
            }

            final PostInfo postInfo;

            if (streamInfo.isPresent()) {

                // Stream properties are copied onto the message before it is posted, only for
                // on-stream posts.
                message.setStreamProperties(streamInfo.get());

                postInfo = new PostInfo(PostInfo.PostType.ON_STREAM_POST, message);

            } else {
                postInfo = new PostInfo(PostInfo.PostType.OFF_STREAM_POST, message);

            }


            // A plain Guava EventBus runs subscribers on the posting thread, so the application
            // has seen the post before any ack is built.
            clientChannel.post(postInfo);

            if(!message.wantsAck())
            {
                // no ack so return
                return;
            }

            logger.debug("Creating ACK");

            // If no buffer can be obtained, the ack is skipped and the consumer gets nothing back.
            Optional<EncodeIterator> optEncodeIterator = dispatcher.getEncodeIterator(channelInfo, STATUS_MSG_SIZE);

            if( !optEncodeIterator.isPresent() )
            {
                logger.error("Warning! Unable to allocate buffer for ack for post!");
            }
            else
            {
                EncodeIterator encodeIterator = optEncodeIterator.get();

                // The ack echoes the post's domain and stream, uses the post id as ackId and
                // carries its sequence number, with no payload.
                AckMsg ackMsg = (AckMsg) CodecFactory.createMsg();
                ackMsg.msgClass(MsgClasses.ACK);
                ackMsg.domainType(msg.domainType());
                ackMsg.streamId(msg.streamId());
                ackMsg.applyHasSeqNum();
                ackMsg.ackId(message.getPostId());
                ackMsg.seqNum(message.getSequenceNumber());
                ackMsg.containerType(DataTypes.NO_DATA);

                // If encoding fails, the ack is logged and never submitted.
                int retcode = ackMsg.encode(encodeIterator);

                if((retcode == CodecReturnCodes.SUCCESS))
                {
                    logger.debug("Sending ACK");

                    dispatcher.submitMessage(encodeIterator);
                }
                else
                {
                    logger.error("Warning! Unable to encode ack for post!");
                }

            }
        } catch (FixDomainException fde ) {
            logger.error("Unable to decodeBody post message on stream {} : {}", msg.streamId(), fde.getMessage());
        } catch (FrameworkException fe) {
            logger.error("Error sending ack for post!");
        }
    }

    private void processCloseStream(ChannelInfo channelInfo, Msg msg)
    {
        // Removes the stream from the watch list and its dedicated decoder together. The decoder
        // is removed even when the stream id is unknown.
        Optional<ReliableProducerStreamInfo> streamInfo = producerWatchList.removeStream(msg.streamId(), channelInfo);

        decoderAndDispatcherWatchList.removeDecoder(msg.streamId());

        if (streamInfo.isPresent())
        {
            logger.trace("Setting state to closed and passing stream info to client.");


            // The consumer started this close, so the stream is only marked CLOSED and posted;
            // nothing is sent back on the wire.
            streamInfo.get().setState(StreamInfo.StreamState.CLOSED);
            clientChannel.post(streamInfo.get());
        }
        else
        {
            logger.info("Received close for unknown stream: {}", msg.streamId());
        }
    }

    public void submitMessage(StreamInfo streamInfo, FrameworkMessage message, FrameworkMessageEncoder encoder)
          throws FrameworkException
    {
        // This overload picks the specific overload by runtime type, because a StreamInfo-typed
        // argument would otherwise bind here. Any other type throws INVALID_ARGUMENT.
        if(streamInfo instanceof ReliableProducerStreamInfo)
        {
            ReliableProducerStreamInfo reliableProducerStreamInfo = (ReliableProducerStreamInfo)streamInfo;
            submitMessage(reliableProducerStreamInfo, message, encoder);
        }
        else if(streamInfo instanceof SubStreamInfo)
        {
            SubStreamInfo subStreamInfo = (SubStreamInfo)streamInfo;
            submitMessage(subStreamInfo, message, encoder);
        }
        else
        {
            throw new FrameworkException("Invalid streamInfo.", FrameworkException.INVALID_ARGUMENT);
        }
    }

    public void submitMessage(ReliableProducerStreamInfo streamInfo, FrameworkMessage message, FrameworkMessageEncoder encoder)
          throws FrameworkException
    {
        // get the message name from the framework message and call the submit message method with that name
        submitMessage(streamInfo, message.getName(), message, encoder);
    }

    public void submitMessage(ReliableProducerStreamInfo streamInfo, String messageName, FrameworkMessage message, FrameworkMessageEncoder encoder)
            throws FrameworkException
    {
        // allocate twice the message's buffer size for the encoded message
        EncodeIterator encodeIterator = dispatcher.getEncodeIterator(streamInfo.getChannelInfo(), (message.getBufferSize() * 2)).orElseThrow(FrameworkMemoryException::new);

        try
        {
            encoder.encode(streamInfo, messageName, message, FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION, encodeIterator);

        }
        catch(FixDomainException fde)
        {
             // An encode failure becomes an ENCODE_FAILED FrameworkException, and the buffer is
             // not submitted.
             throw new FrameworkException(fde.getMessage(), FrameworkException.ENCODE_FAILED);
        }

        dispatcher.submitMessage(encodeIterator);
    }

    public void submitMessage(StreamInfo streamInfo, FrameworkMessage message)
            throws FrameworkException
    {
        // An encoder is borrowed for the message's container type; if none exists,
        // INVALID_ARGUMENT is thrown before anything is borrowed. The finally block returns the
        // encoder even when submission throws.
        FrameworkMessageEncoder encoder = encoderPool.getEncoder(message.getContainerType()).orElseThrow(()  -> new FrameworkException("No encoder associated with message!", FrameworkException.INVALID_ARGUMENT));

        try
        {
            if (streamInfo instanceof ReliableProducerStreamInfo)
            {
                ReliableProducerStreamInfo reliableProducerStreamInfo = (ReliableProducerStreamInfo) streamInfo;
                submitMessage(reliableProducerStreamInfo, message, encoder);
            }
            else if (streamInfo instanceof SubStreamInfo)
            {
                SubStreamInfo subStreamInfo = (SubStreamInfo) streamInfo;
                submitMessage(subStreamInfo, message, encoder);
            }
            else
            {
                throw new FrameworkException("Invalid streamInfo.", FrameworkException.INVALID_ARGUMENT);
            }
        } finally
        {
            encoderPool.returnEncoder(message.getContainerType(), encoder);
        }
    }

    public void submitMessage(ReliableProducerStreamInfo streamInfo, FrameworkMessage message)
            throws FrameworkException
    {
        // Same borrow-and-return rule as above, for standard streams only.
        FrameworkMessageEncoder encoder = encoderPool.getEncoder(message.getContainerType()).orElseThrow(()  -> new FrameworkException("No encoder associated with message!", FrameworkException.INVALID_ARGUMENT));

        try
        {
            submitMessage(streamInfo, message, encoder);
        } finally
        {
            encoderPool.returnEncoder(message.getContainerType(), encoder);
        }
    }

    public void submitMessage(SubStreamInfo streamInfo, FrameworkMessage message)
            throws FrameworkException
    {
        // Same borrow-and-return rule, for sub-streams only.
        FrameworkMessageEncoder encoder = encoderPool.getEncoder(message.getContainerType()).orElseThrow(()  -> new FrameworkException("No encoder associated with message!", FrameworkException.INVALID_ARGUMENT));

        try
        {
            submitMessage(streamInfo, message, encoder);
        } finally
        {
            encoderPool.returnEncoder(message.getContainerType(), encoder);
        }
    }

    public void submitMessage(SubStreamInfo streamInfo, FrameworkMessage message, FrameworkMessageEncoder encoder)
            throws FrameworkException
    {
        // For sub-streams the dispatcher does the encoding, with the given encoder, onto the
        // sub-stream's tunnel.
        dispatcher.submitTunnelMessage(streamInfo, message, encoder);
    }

    private void openStream(ChannelInfo channelInfo, RequestMsg requestMsg)
    {
        logger.trace("Stream request: {} {} {}", requestMsg.streamId(), requestMsg.domainType(), requestMsg.msgClass());

        // The key name of the request carries the user name, or with AAA on, the token.
        String userName = requestMsg.msgKey().name().toString();

        // Every new stream starts PENDING and keeps the request's domain, name type and private
        // flag for the later refresh.
        ReliableProducerStreamInfo streamInfo = new ReliableProducerStreamInfo(
                requestMsg.streamId(),
                channelInfo,
                userName,
                StreamInfo.StreamState.PENDING,
                requestMsg.domainType(),
                requestMsg.msgKey().nameType(),
                requestMsg.checkPrivateStream()
        );

        String userId = streamInfo.getUserName();

        // A request without a user name is rejected and never added to the watch list.
        if (userId == null || userId.isEmpty())
        {
            logger.warn("openStream request is missing user information.");

            sendReject(streamInfo, "openStream request is missing user information.");
        }
        else
        {
            if (isAAAEnabled)
            {
                // check the token, and get the aaa session.
                AAASession session = validateAAAToken(streamInfo);

                if (session.isGoodSession())
                {
                    streamInfo.setUserName(session.getUuid());

                    // add the stream to the watchlist
                    producerWatchList.addStream(streamInfo);

                    // send external notification
                    clientChannel.post(streamInfo);
                }
                else
                {
                    // The session's error text goes to the consumer in the reject, and the stream
                    // is never tracked.
                    sendReject(streamInfo, session.getErrorMessage());
                }
            }
            else
            {
                // add the stream to the watchlist
                producerWatchList.addStream(streamInfo);

                // send external notification
                clientChannel.post(streamInfo);
            }
        }
    }

    @Override
    public void openTunnelStream(ProducerTunnelStreamInfo streamInfo)
    {
        // Same user and AAA checks as openStream, but for tunnel streams. These are not held in
        // producerWatchList.
        String userId = streamInfo.getUserName();

        if (userId == null || userId.isEmpty())
        {
            logger.warn("openStream request is missing user information.");

            sendReject(streamInfo, "openStream request is missing user information.");
        }
        else
        {
            if (isAAAEnabled)
            {
                // check the token, and get the aaa session.
                AAASession session = validateAAAToken(streamInfo);

                if (session.isGoodSession())
                {
                    // The pending stream is renamed to the session UUID through the tunnel handler
                    // before subscribers see it, so producerTunnelStreamHandler must be set.
                    producerTunnelStreamHandler.renamePendingStream(streamInfo, session.getUuid());

                    // send external notification
                    clientChannel.post(streamInfo);
                }
                else
                {
                    // An AAA failure rejects the tunnel stream through the dispatcher instead of
                    // with a status message.
                    dispatcher.rejectTunnelStream(streamInfo);
                }
            }
            else
            {
                // send external notification
                clientChannel.post(streamInfo);
            }
        }
    }

    /**
     * Validates a AAA token against the AAA service and returns an AAA sesson (bad or good). On a successful lookup
     * the base64 session id is set as the token on the streamInfo object to be used later.
     *
     * @param streamInfo
     *
     * @return the AAA session, or a failed session if validation threw
     */
    private AAASession validateAAAToken(StreamInfo streamInfo)
    {
        try
        {
            AAASession session = AAAService.validate(streamInfo.getUserName());

            // The token is set only on success; on an exception the stream info keeps no new
            // token.
            streamInfo.setToken(session.getBase64Sessionid());

            return session;
        }
        catch (FrameworkException fe)
        {
            logger.error("Error validating AAA token {}", fe.getMessage());

            // Callers only need isGoodSession. The failed session carries the exception text,
            // which sendReject then passes to the consumer.
            return new AAASession(CodecReturnCodes.FAILURE, fe.getMessage());
        }
    }

    public void processStream(ReliableProducerStreamInfo streamInfo)
    {
        // This is the application's answer to a pending standard stream. OPEN sends a refresh
        // whose key name is the user name (the session UUID when AAA is on), CLOSED_RECOVERING
        // sends a CLOSED_RECOVER status, and anything else sends a CLOSED reject.
        switch (streamInfo.getState())
        {
            case OPEN:
            {
                logger.debug("Client responded with stream open. Sending refresh. {} {} {}", streamInfo.getStreamId(), streamInfo.getMessageDomain(), streamInfo.getUserName());

                sendAccept(streamInfo.getStreamId(), streamInfo.getChannelInfo(), streamInfo.getMessageDomain(), streamInfo.getUserName(), streamInfo.getNameType());
                break;
            }
            case CLOSED_RECOVERING:
            {
                // An empty text makes closeStream use its default "Stream is closed".
                closeStream(streamInfo, "");
                break;
            }

            case CLOSED:
            case PENDING:
            default:
            {
                sendReject(streamInfo, "Stream rejected");
            }
        }
    }

    public void processStream(ProducerTunnelStreamInfo streamInfo)
    {
        // OPEN accepts the tunnel stream and CLOSED_RECOVERING closes it through the reactor.
        // Every other state rejects it through the dispatcher.
        switch(streamInfo.getState())
        {
            case OPEN:
            {
                logger.debug("Client responded with tunnel stream open. Accepting {} {}", streamInfo.getStreamId(), streamInfo.getUserName());
                dispatcher.acceptTunnelStream(streamInfo);
                break;
            }
            case CLOSED_RECOVERING:
            {
                closeStream(streamInfo);
                break;
            }
            case PENDING:
            case CLOSED:
            default:
            {
                logger.debug("Client rejected tunnel stream, {} {}", streamInfo.getStreamId(), streamInfo.getUserName());
                dispatcher.rejectTunnelStream(streamInfo);
                break;
            }
        }
    }

    public void processStream(ReliableProducerStreamInfo streamInfo, FrameworkMessageDecoderPool decoderPool)
    {
        // The dedicated decoder is registered before the refresh goes out, so the first generic
        // message on the stream uses it. A null pool keeps the default.
        if(decoderPool != null)
        {
            // add the dedicated decoder / dispatcher to the watch list
            StreamDecoderAndDispatcher streamDecoderAndDispatcher = new StreamDecoderAndDispatcher(clientChannel, decoderPool);

            decoderAndDispatcherWatchList.addDecoder(streamInfo.getStreamId(), streamDecoderAndDispatcher);
        }

        processStream(streamInfo);
    }

    /**
     * This method closes a stream with the given message. It should ONLY be called if client event processing has been
     * completed or if the stream is COMPLETELY UNINITIALIZED!
     *
     * @param streamInfo
     * @param closeMessage
     */
    public void closeStream(ReliableProducerStreamInfo streamInfo, String closeMessage)
    {
        try
        {
            String message = "Stream is closed";

            // The buffer is obtained before the text is chosen. A missing buffer surfaces as
            // FrameworkMemoryException and is only logged.
            EncodeIterator encodeIterator = dispatcher.getEncodeIterator(streamInfo.getChannelInfo(), STATUS_MSG_SIZE).orElseThrow(FrameworkMemoryException::new);

            if (!closeMessage.isEmpty())
            {
                message = closeMessage;
            }

            // The status is CLOSED_RECOVER with SUSPECT data, as built by
            // getClosedRecoverStatusMsg.
            StatusMsg statusMsg = getClosedRecoverStatusMsg(streamInfo.getStreamId(), streamInfo.getMessageDomain(), message);

            statusMsg.encode(encodeIterator);

            dispatcher.submitMessage(encodeIterator);
        } catch (FrameworkException fe)
        {
            logger.error("Error sending stream close: {}", fe.getMessage());
        }
    }

    /**
     * Closes a stream that may not be tracked, identified only by id, channel and domain, as for
     * an off-stream post.
     */
    public void closeStream(int streamId, ChannelInfo channelInfo, int domain, String closeMessage)
    {
        try
        {
            String message = "Stream is closed";

            EncodeIterator encodeIterator = dispatcher.getEncodeIterator(channelInfo, STATUS_MSG_SIZE).orElseThrow(FrameworkMemoryException::new);

            if (!closeMessage.isEmpty())
            {
                message = closeMessage;
            }

            StatusMsg statusMsg = getClosedRecoverStatusMsg(streamId, domain, message);

            statusMsg.encode(encodeIterator);

            dispatcher.submitMessage(encodeIterator);
        } catch (FrameworkException fe)
        {
            logger.error("Error sending stream close: {}", fe.getMessage());
        }
    }

    public void closeStream(StreamInfo streamInfo, String closeMessage)
    {
        // The tunnel-stream check comes first. A tunnel stream ignores closeMessage, and any other
        // type is ignored entirely.
        if(streamInfo instanceof ProducerTunnelStreamInfo)
        {
            closeStream((ProducerTunnelStreamInfo) streamInfo);
        }
        else if(streamInfo instanceof ReliableProducerStreamInfo)
        {
            ReliableProducerStreamInfo reliableProducerStreamInfo = (ReliableProducerStreamInfo)streamInfo;

            closeStream(reliableProducerStreamInfo, closeMessage);

        }
        else if(streamInfo instanceof SubStreamInfo)
        {
            sendCloseSubStream(((SubStreamInfo) streamInfo).getTunnelStream(), streamInfo, closeMessage);
        }
    }

    public void closeStream(ReliableProducerStreamInfo streamInfo)
    {
        closeStream(streamInfo, "");
    }

    public void closeStream(ProducerTunnelStreamInfo producerTunnelStreamInfo)
    {
        ReactorErrorInfo reactorErrorInfo = ReactorFactory.createReactorErrorInfo();

        // Closes the whole tunnel stream through the reactor; a failure code is only logged.
        int result = producerTunnelStreamInfo.getTunnelStream().close(true, reactorErrorInfo);

        if(result != CodecReturnCodes.SUCCESS)
        {
            logger.error("Error closing tunnel stream: {} {}", result, reactorErrorInfo.toString());
        }
    }

    public void closeStream(SubStreamInfo subStreamInfo, String closeMessage)
    {
        sendCloseSubStream(subStreamInfo.getTunnelStream(), subStreamInfo, closeMessage);
    }

    private void sendCloseSubStream(TunnelStream tunnelStream, StreamInfo streamInfo, String closeMessage)
    {
        ((SubStreamInfo) streamInfo).getTunnelStreamInfo().removeSubStream(streamInfo.getStreamId());
        try
        {
            String message = "Stream is closed";

            // Unlike the standard-stream closes, this one also accepts a null text and falls back
            // to the default.
            if (closeMessage != null && !closeMessage.isEmpty())
            {
                message = closeMessage;
            }

            StatusMsg statusMsg = getClosedRecoverStatusMsg(streamInfo.getStreamId(), streamInfo.getMessageDomain(), message);

            dispatcher.submitTunnelMessage(tunnelStream, statusMsg);
        } catch (FrameworkException fe)
        {
            logger.error("Error sending stream close: {}", fe.getMessage());
        }
    }

    private StatusMsg getClosedRecoverStatusMsg(int aStreamId, int aDomain,String aStatusText) {
        // Builds a fresh private-stream status for each call, with state CLOSED_RECOVER, data
        // SUSPECT, code NONE and the given text.
        StatusMsg statusMsg = (StatusMsg) CodecFactory.createMsg();
        statusMsg.clear();
        statusMsg.msgClass(MsgClasses.STATUS);
        statusMsg.streamId(aStreamId);
        statusMsg.domainType(aDomain);
        statusMsg.applyHasState();
        statusMsg.state().streamState(StreamStates.CLOSED_RECOVER);
        statusMsg.state().dataState(DataStates.SUSPECT);
        statusMsg.state().code(StateCodes.NONE);
        statusMsg.state().text().data(aStatusText);
        statusMsg.applyPrivateStream();
        return statusMsg;
    }

    /**
     * Sends a reject status message to the client on the given stream, with the given message. The stream is closed
     * after sending the message
     *
     *
     * @param streamInfo
     * @param aRejectMessage
     */
    private void sendReject(ProducerTunnelStreamInfo streamInfo, String aRejectMessage)
    {
        try
        {
            // The dispatcher encodes and submits on the tunnel, so no buffer is requested here.
            StatusMsg statusMsg = getRejectStatusMsg(streamInfo.getStreamId(),streamInfo.getMessageDomain(), aRejectMessage);

            dispatcher.submitTunnelMessage(streamInfo.getTunnelStream(), statusMsg);
        } catch (FrameworkException fe)
        {
            logger.error("Error sending request reject: {}", fe.getMessage());
        }
    }

    private void sendReject(SubStreamInfo streamInfo, String aRejectMessage)
    {
        try
        {
            StatusMsg statusMsg = getRejectStatusMsg(streamInfo.getStreamId(),streamInfo.getMessageDomain(), aRejectMessage);

            dispatcher.submitTunnelMessage(streamInfo.getTunnelStream(), statusMsg);
        } catch (FrameworkException fe)
        {
            logger.error("Error sending request reject: {}", fe.getMessage());
        }
    }

    private StatusMsg getRejectStatusMsg(int aStreamId, int aDomain, String aRejectMessage){
        // A reject differs from a close: its stream state is CLOSED rather than CLOSED_RECOVER,
        // and its state code is the fixed value 3.
        StatusMsg statusMsg = (StatusMsg) CodecFactory.createMsg();
        statusMsg.clear();
        statusMsg.msgClass(MsgClasses.STATUS);
        statusMsg.streamId(aStreamId);
        statusMsg.domainType(aDomain);
        statusMsg.applyHasState();
        statusMsg.state().streamState(StreamStates.CLOSED);
        statusMsg.state().dataState(DataStates.SUSPECT);
        statusMsg.state().code(3);
        statusMsg.state().text().data(aRejectMessage);
        statusMsg.applyPrivateStream();
        return statusMsg;
    }

    /**
     * Sends a reject status message to the client on the given stream, with the given message. The stream is closed
     * after sending the message
     *
     * @param streamId
     * @param aRejectMessage
     */
    private void sendReject(int streamId, ChannelInfo channelInfo, int domain, String aRejectMessage)
    {
        try
        {
            // Used where no stream info exists yet, as for a non-private request. The stream id,
            // domain and channel come from the incoming message.
            StatusMsg statusMsg = getRejectStatusMsg(streamId, domain, aRejectMessage);

            EncodeIterator encodeIterator = dispatcher.getEncodeIterator(channelInfo, STATUS_MSG_SIZE).orElseThrow(FrameworkMemoryException::new);

            statusMsg.encode(encodeIterator);

            dispatcher.submitMessage(encodeIterator);
        } catch (FrameworkException fe)
        {
            logger.error("Error sending request reject: {}", fe.getMessage());
        }
    }

    private void sendReject(ReliableProducerStreamInfo streamInfo, String aRejectMessage) {
        try {
            StatusMsg statusMsg = getRejectStatusMsg(streamInfo.getStreamId(), streamInfo.getMessageDomain(), aRejectMessage);


            // The message is built before the buffer is requested; a missing buffer is only
            // logged.
            EncodeIterator encodeIterator = dispatcher.getEncodeIterator(streamInfo.getChannelInfo(), STATUS_MSG_SIZE).orElseThrow(FrameworkMemoryException::new);
            statusMsg.encode(encodeIterator);
            dispatcher.submitMessage(encodeIterator);
        } catch (FrameworkException fe) {
            logger.error("Error sending request reject: {}", fe.getMessage());
        }
    }

    private void sendAccept(int aStreamId, ChannelInfo channelInfo, int aDomain, String uuid, int nameType)
    {
        try
        {
            // The buffer is the small status size, because this refresh has no body.
            EncodeIterator encodeIterator = dispatcher.getEncodeIterator(channelInfo, STATUS_MSG_SIZE).orElseThrow(FrameworkMemoryException::new);
            RefreshMsg refreshMsg = getRefreshMsg(aStreamId, aDomain, uuid, nameType);

            // send refresh and return result

            refreshMsg.encodeInit(encodeIterator, 0);

            // The container type is NO_DATA, so encodeInit followed by encodeComplete writes only
            // the header, key and state.
            refreshMsg.encodeComplete(encodeIterator, true);

            dispatcher.submitMessage(encodeIterator);
        } catch (FrameworkException fe)
        {
            logger.error("Error sending request accept: {}", fe.getMessage());
        }
    }

    private void sendAccept(ProducerTunnelStreamInfo streamInfo)
    {
        try
        {
            // The key name is the stream's user name, and the name type is the fixed value 2.
            RefreshMsg refreshMsg = getRefreshMsg(streamInfo.getStreamId(), streamInfo.getMessageDomain(), streamInfo.getUserName(), 2);



            // send refresh and return result
            dispatcher.submitTunnelMessage(streamInfo.getTunnelStream(), refreshMsg);
        } catch (FrameworkException fe)
        {
            logger.error("Error sending request reject: {}", fe.getMessage());
        }
    }

    private void sendAccept(SubStreamInfo streamInfo, int containerType, Buffer messageBody)
    {
        try
        {
            // The application's container type and body, when given, are forwarded into the
            // refresh.
            RefreshMsg refreshMsg = getRefreshMsg(streamInfo.getStreamId(), streamInfo.getMessageDomain(), streamInfo.getUserName(), 2, containerType, messageBody);

            // send refresh and return result
            logger.trace("Submitting accept message on stream {}", streamInfo.getTunnelStreamInfo().getStreamId());
            dispatcher.submitTunnelMessage(streamInfo.getTunnelStream(), refreshMsg);
        } catch (FrameworkException fe)
        {
            logger.error("Error sending request reject: {}", fe.getMessage());
        }
    }

    /**
     * Builds a solicited, complete, private-stream refresh. Its key carries the user name or
     * session UUID and the given name type, with state OPEN/OK, code NONE and the text "Refresh
     * Complete".
     */
    private RefreshMsg getRefreshMsg(int aStreamId, int aDomain, String uuid, int nameType)
    {
        RefreshMsg refreshMsg = (RefreshMsg) CodecFactory.createMsg();
        refreshMsg.clear();
        refreshMsg.msgClass(MsgClasses.REFRESH);
        refreshMsg.applyPrivateStream();
        refreshMsg.streamId(aStreamId);
        refreshMsg.applyHasMsgKey();
        refreshMsg.domainType(aDomain);
        refreshMsg.applyRefreshComplete();
        refreshMsg.containerType(DataTypes.NO_DATA);
        refreshMsg.applySolicited();
        refreshMsg.msgKey().applyHasName();
        refreshMsg.msgKey().name().data(uuid);
        refreshMsg.msgKey().applyHasNameType();
        refreshMsg.msgKey().nameType(nameType);
        refreshMsg.state().clear();
        refreshMsg.state().streamState(StreamStates.OPEN);
        refreshMsg.state().dataState(DataStates.OK);
        refreshMsg.state().code(StateCodes.NONE);
        refreshMsg.state().text().data("Refresh Complete");

        return refreshMsg;
    }

    private RefreshMsg getRefreshMsg(int aStreamId, int aDomain, String uuid, int nameType, int dataType, Buffer messageBody)
    {
        RefreshMsg refreshMsg = (RefreshMsg) CodecFactory.createMsg();
        refreshMsg.clear();
        refreshMsg.msgClass(MsgClasses.REFRESH);
        refreshMsg.applyPrivateStream();
        refreshMsg.streamId(aStreamId);
        refreshMsg.applyHasMsgKey();
        refreshMsg.domainType(aDomain);
        refreshMsg.applyRefreshComplete();

        // NO_DATA sends no body. Any other container type attaches messageBody as an
        // already-encoded payload, so the caller must pass a body encoded in that container type.
        if(dataType == DataTypes.NO_DATA)
        {
            refreshMsg.containerType(DataTypes.NO_DATA);
        } else{
            refreshMsg.containerType(dataType);
            refreshMsg.encodedDataBody(messageBody);

        }
        refreshMsg.applySolicited();
        refreshMsg.msgKey().applyHasName();
        refreshMsg.msgKey().name().data(uuid);
        refreshMsg.msgKey().applyHasNameType();
        refreshMsg.msgKey().nameType(nameType);
        refreshMsg.state().clear();
        refreshMsg.state().streamState(StreamStates.OPEN);
        refreshMsg.state().dataState(DataStates.OK);
        refreshMsg.state().code(StateCodes.NONE);
        refreshMsg.state().text().data("Refresh Complete");

        return refreshMsg;
    }
}
