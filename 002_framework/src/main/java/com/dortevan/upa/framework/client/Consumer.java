/*
 * Acts as the client-side hub that ties a dispatcher, per-stream decoders and an application event
 * bus together. Construction picks a dictionary source, builds the decoder and encoder pools, and
 * creates the tunnel, messaging and node-state helpers. start() then runs the dispatcher and may
 * block until a dictionary arrives. Open and close calls encode request or close messages, with
 * ids taken from one shared counter, and record the streams in the consumer watch list. Incoming
 * refresh, status, update, ack and generic messages are matched against that list, decoded and
 * posted to subscribers, while directory and channel events drive service state and the recovery
 * of private streams.
 */
package com.dortevan.upa.framework.client;

import com.google.common.eventbus.DeadEvent;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.codec.AckMsg;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.CloseMsg;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.CodecReturnCodes;
import com.dortevan.upa.codec.DataDictionary;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.MsgClasses;
import com.dortevan.upa.codec.RefreshMsg;
import com.dortevan.upa.codec.RequestMsg;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.codec.StreamStates;
import com.dortevan.upa.codec.UpdateMsg;
import com.dortevan.upa.fdm.config.IFixDomainConfiguration;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderMap;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderPool;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;
import com.dortevan.upa.fdm.dictionary.FixFieldDictionary;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoderMap;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoderPool;
import com.dortevan.upa.fdm.exceptions.FixDictionaryFileException;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.AckMessage;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixMessageFactory;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.messages.QueryMessage;
import com.dortevan.upa.fdm.messages.QueryStatus;
import com.dortevan.upa.fdm.messages.RoutableFixMessage;
import com.dortevan.upa.framework.dispatcher.Dispatcher;
import com.dortevan.upa.framework.dispatcher.IEventDispatcher;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.ConsumerTunnelStreamInfo;
import com.dortevan.upa.framework.events.FrameworkDictionaryInfo;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.MessagingServiceInfo;
import com.dortevan.upa.framework.events.MessagingStreamInfo;
import com.dortevan.upa.framework.events.QueueMessagingServiceInfo;
import com.dortevan.upa.framework.events.QueueMessagingStreamInfo;
import com.dortevan.upa.framework.events.QueueStatusReady;
import com.dortevan.upa.framework.events.ReliableConsumerStreamInfo;
import com.dortevan.upa.framework.events.ReliableServiceInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.dortevan.upa.framework.events.TopicMessagingServiceInfo;
import com.dortevan.upa.framework.events.TunnelStreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.exception.FrameworkMemoryException;
import com.dortevan.upa.framework.handlers.IEventHandler;
import com.dortevan.upa.rdm.DomainTypes;
import com.dortevan.upa.rdm.InstrumentNameTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The consumer packages up and sends off requests that the consumer invokes.
 * The Consumer handles events and distributes the results to subscribers.
 * <p>Consumers provide services for:
 * <ul>
 * <li>Reliable reference and item streams </li>
 * <li>Private reference and item streams</li>
 * <li>Reliable private and public tunnel streams</li>
 * </ul>
 * <p>
 * This class wraps up various watchlists and distributes events to various subscribers.<br>
 */
public class Consumer implements IEventHandler
{

    /**
     * Stream id indicating that no stream is altered
     */
    public static final int NO_STREAM = -1;
    /**
     * Stream ids from getNextStreamId start just above this value and return to it after wrapping,
     * so this class never issues an id below it.
     */
    private static final int ITEM_REQUEST_STREAM_LOW_RANGE = 500;
    private static final Logger logger = LoggerFactory.getLogger(Consumer.class);

    // ensures we block until a dictionary has arrived
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * start() waits on this condition while channelReady is false; processDictionaryReceived sets
     * the flag and signals it while holding the same lock.
     */
    private final Condition connectReady = lock.newCondition();
    private Dispatcher dispatcher;
    /**
     * Bus that carries events to application subscribers. It is separate from the dispatcher's
     * bus, which this consumer itself listens on. Exceptions thrown by subscribers go to the
     * handler passed here instead of back to the poster.
     */
    private final EventBus clientChannel = new EventBus(new Slf4jSubscriberExceptionHandler("Consumer"));
    /**
     * Private and public item streams, looked up by stream id and also by user name plus service.
     * Entries are removed on close and on closed or recovering status, and are re-added under a
     * new id when recovered.
     */
    private final ConsumerWatchList consumerWatchList = new ConsumerWatchList();
    /**
     * Last issued stream id; only getNextStreamId changes it, under the consumer monitor.
     */
    private int streamId = ITEM_REQUEST_STREAM_LOW_RANGE;
    /**
     * Becomes true on a default or "NONE" dictionary event, or when a channel reports READY.
     * start() blocks on it only in its dictionary-wait case.
     */
    private boolean channelReady = false;
    /**
     * Maps a source name to the one domain picked by setDomainForService. openPublicStream without
     * a domain reads it, so a directory event for that source must have arrived first.
     */
    private final HashMap<String, Integer> domainsList = new HashMap<>(); // Source Name and Domain
    private DataDictionaryManager dataDictionaryManager;
    /**
     * Default dictionary. It is set from the local files when they load, or later from a
     * dictionary event whose names match fieldsName and enumsName. findDictionaryForService hands
     * it to services that report that name pair.
     */
    private DataDictionary dictionary = null;
    private ConsumerTunnelStreamHandler consumerTunnelStreamHandler;
    private EMSMessagingHandler EMSMessagingHandler;
    private ConsumerNodeStatusHandler consumerNodeStatusHandler;
    /**
     * Latest known state of each reliable service; stream opens check it, and directory events
     * update it.
     */
    private final ServiceInfoWatchList serviceInfoWatchList = new ServiceInfoWatchList();
    private final MessagingInfoWatchList messagingInfoWatchList = new MessagingInfoWatchList();
    /**
     * Decoders registered per stream id, built in initialize around the default decoder that posts
     * to clientChannel.
     */
    private DecoderAndDispatcherWatchList decoderAndDispatcherWatchList;
    /**
     * Encoders are borrowed by container type in submitMessage(StreamInfo, FrameworkMessage) and
     * returned in its finally block.
     */
    private FrameworkMessageEncoderPool encoderPool;
    /**
     * Together with enumsName, the dictionary name pair that marks the default dictionary, both in
     * dictionary events and in service directory entries.
     */
    private final String fieldsName = "FIXFld";
    private final String enumsName = "FIXEnum";
    /**
     * When true, an UP service with no usable dictionary is still posted and its streams
     * recovered; read from configuration, default false.
     */
    private boolean notifySubscribersOfServicesWithUnknownDictionaries = false;
    /**
     * When false, private streams are closed instead of being reissued after a recover state; read
     * from configuration, default true.
     */
    private boolean automaticallyRecoverStreams = true;
    /**
     * Source name whose refreshes and UP directory entries go to the node status handler; null
     * when that handler could not be built, which disables the routing.
     */
    private String stateServiceName;
    private String nodeName;

    /**
     * Creates a consumer with its own dispatcher.
     *
     * @param configuration configuration for this consumer
     */
    public Consumer(IFixDomainConfiguration configuration) throws FrameworkException, FixDomainException
    {
        // The dispatcher is built with a fixed name and the same configuration, then wired by
        // initialize exactly like a supplied one.
        Dispatcher aDispatcher = new Dispatcher("subscriber", configuration);
        initialize(configuration, aDispatcher, null, null);
    }

    /**
     * Creates a consumer with its own dispatcher.
     *
     * @param configuration configuration for this consumer
     * @param decoderMap is used to initialize the default decoder pool used by a consumer.
     * @param encoderMap is used to initialize the encoder pool used by a consumer.
     */
    public Consumer(IFixDomainConfiguration configuration, FrameworkMessageDecoderMap decoderMap,
                    FrameworkMessageEncoderMap encoderMap)
            throws FrameworkException, FixDomainException
    {
        // Same as the single-argument constructor, except that non-null decoder and encoder maps
        // replace the configured or default pools.
        Dispatcher aDispatcher = new Dispatcher("subscriber", configuration);
        initialize(configuration, aDispatcher, decoderMap, encoderMap);
    }

    /**
     * To use the consumer with an existing dispatcher
     *
     * @param configuration configuration for this consumer
     * @param aDispatcher   use this dispatcher instead of creating a new dispatcher
     */
    public Consumer(IFixDomainConfiguration configuration, Dispatcher aDispatcher)
            throws FixDomainException
    {
        // The supplied dispatcher is used as is; initialize still registers this consumer on its
        // bus and as handler for the two query domains.
        initialize(configuration, aDispatcher, null, null);
    }

    /**
     * The order matters: selectDictionaryMode must set dataDictionaryManager before any pool is
     * built. The default decoder must also exist before the tunnel and messaging handlers, which
     * both receive it. Failures of the optional messaging and node-state helpers are only logged
     * and leave those fields null.
     */
    private void initialize(IFixDomainConfiguration configuration, Dispatcher aDispatcher,
                            FrameworkMessageDecoderMap optDecoderMap,
                            FrameworkMessageEncoderMap encoderMap)
            throws FixDomainException
    {
        // Later calls here and every stream send go through this dispatcher, so it is assigned
        // first.
        dispatcher = aDispatcher;

        // PiXL messages have special designation
        dispatcher.setMessageHandler(FixDomainTypes.PIXL_QUERY_DOMAIN, this);
        dispatcher.setMessageHandler(FixDomainTypes.FIX_QUERY_DOMAIN, this);
        // Subscribes the @Subscribe methods below (dictionary, directory, channel, queue-ready and
        // dead events) to the dispatcher's bus.
        dispatcher.getEventBus().register(this);

        // Absent key gives false, so UP services without a dictionary stay hidden from subscribers
        // by default.
        notifySubscribersOfServicesWithUnknownDictionaries =
                configuration.getConfigurationBoolean("UPAFramework.Application.Consumer.NotifySubscribersOfServicesWithoutDictionaries")
                             .orElse(false);

        // Absent key gives true, so recovery is on unless configured off.
        automaticallyRecoverStreams = configuration.getConfigurationBoolean("UPAFramework.Application.Consumer.AutomaticStreamRecovery.Enabled")
                                                   .orElse(true);

        FrameworkMessageDecoderPool frameworkMessageDecoderPool;

        // Must run before the pools are built, because it sets dataDictionaryManager and, on the
        // local-file path, the default dictionary.
        selectDictionaryMode(configuration);

        // A supplied decoder map takes precedence. Otherwise the rules string decides: "" (the
        // default when unset) selects the plain default pool, and any other value builds the pool
        // from those rules.
        if (optDecoderMap != null) {
            frameworkMessageDecoderPool = new FrameworkMessageDecoderPool(dataDictionaryManager, optDecoderMap);
        } else {
            String decoderRules = configuration.getConfigurationString("UPAFramework.ConsumerChannel.OMMDecoderRules", "");

            if (decoderRules.isEmpty()) {
                frameworkMessageDecoderPool = DefaultFrameworkDecoderPool.getDefaultFrameworkDecoderPool(dataDictionaryManager);
            } else {
                frameworkMessageDecoderPool = DefaultFrameworkDecoderPool.getDefaultFrameworkDecoderPool(decoderRules, dataDictionaryManager);
            }
        }

        StreamDecoderAndDispatcher defaultDecoderDispatcher;
        // The default decoder posts its decoded content on clientChannel, the bus the application
        // subscribes to.
        defaultDecoderDispatcher = new StreamDecoderAndDispatcher(clientChannel, frameworkMessageDecoderPool);
        decoderAndDispatcherWatchList = new DecoderAndDispatcherWatchList(defaultDecoderDispatcher);

        // Same precedence as for decoders: the supplied map first, then the configured rules, then
        // the default pool.
        if (encoderMap != null) {
            encoderPool = new FrameworkMessageEncoderPool(dataDictionaryManager, encoderMap);
        } else {
            String encoderRules = configuration.getConfigurationString("UPAFramework.ConsumerChannel.OMMEncoderRules", "");
            if (encoderRules.isEmpty()) {
                encoderPool = DefaultFrameworkEncoderPool.getDefaultFrameworkEncoderPool(dataDictionaryManager);
            } else {
                encoderPool = DefaultFrameworkEncoderPool.getDefaultFrameworkEncoderPool(encoderRules, dataDictionaryManager);
            }
        }

        // Tunnel streams share the consumer's bus, dictionary manager and default decoder, and
        // take their ids from getNextStreamId.
        consumerTunnelStreamHandler =
                new ConsumerTunnelStreamHandler(configuration, dispatcher, clientChannel,
                                                this, dataDictionaryManager, defaultDecoderDispatcher);

        nodeName = configuration.getConfigurationString("UPAFramework.Application.Consumer.StateNodeName", "DefaultNodeName");

        // The messaging handler is created only when an EMS URL is configured. A
        // FrameworkException leaves the field null, and openMessagingStream then reports that
        // messaging is not active.
        if (configuration.getConfigurationString("UPAFramework.Application.Consumer.EMS.URL").isPresent()) {
            try {
                EMSMessagingHandler =
                        new EMSMessagingHandler(configuration, this, clientChannel, dispatcher.getEventBus(),
                                                dataDictionaryManager, defaultDecoderDispatcher);
            } catch (FrameworkException fe) {
                logger.warn("JMS is not available: {}", fe.getMessage());
            }
        }

        // create a state server consumer
        try {
            // The state service name is kept only if the handler builds. On failure it is reset to
            // null, so the checks in processRefresh and processReliableServiceInfo never route to
            // a missing handler.
            stateServiceName = configuration.getConfigurationString("UPAFramework.Application.Consumer.StateServiceName", "AUTEX_STATE_SERVER");
            consumerNodeStatusHandler = new ConsumerNodeStatusHandler(configuration, this, dispatcher.getEventBus());

        } catch (FrameworkException fe) {
            logger.info("State Server Consumer is not instantiated: {}", fe.getMessage());
            stateServiceName = null;
        }
    }

    /**
     * Picks either the dispatcher's dictionary manager or one loaded from local field and enum
     * files, with defaults under etc. Only the file path fills dictionary and registers the FIX
     * message classes at once. A load failure falls back to the dispatcher's manager, leaving
     * dictionary null until a dictionary event arrives.
     */
    private void selectDictionaryMode(IFixDomainConfiguration configuration)
            throws FixDomainException
    {
        boolean useRWF = configuration.getConfigurationBoolean("UPAFramework.Application.Consumer.DataDictionary.UseRWFDictionary")
                                      .orElse(false);

        if (useRWF) {
            logger.info("Configured to use RWF dictionary manager.");
            dataDictionaryManager = dispatcher.getDataDictionaryManager();
        } else {
            try {
                logger.info("Loading local dictionary");
                String fields =
                        configuration.getConfigurationString("UPAFramework.Application.Consumer.DataDictionary.File")
                                     .orElse("etc/FDMFixFieldDictionary");
                String enums =
                        configuration.getConfigurationString("UPAFramework.Application.Consumer.DataDictionary.Enums")
                                     .orElse("etc/FDMenumtypes.def");
                // Throws FixDictionaryFileException when the files cannot be read; that exception
                // is caught below.
                dataDictionaryManager = new FileBasedDataDictionaryManager(fields, enums);
                dictionary = dataDictionaryManager.getDictionary();
                // Message classes can be registered here because the enum values come from the
                // dictionary just loaded.
                loadFixMessageClasses();
            } catch (FixDictionaryFileException fdfe) {
                // fall back to dispatcher dictionary on load failure
                logger.info("Using RWF dictionary manager.");
                dataDictionaryManager = dispatcher.getDataDictionaryManager();
            }
        }
        // Static setter, so the consumer initialized last sets the dictionary manager that every
        // RoutableFixMessage uses.
        RoutableFixMessage.setDataDictionary(dataDictionaryManager);
    }

    /**
     * Configured node name, or "DefaultNodeName" when unset.
     */
    public String getNodeName()
    {
        return nodeName;
    }

    /**
     * Classes interested in consumer events use this to attach subscribers.
     *
     * @param subscriber object with {@link Subscribe} annotated methods
     */
    public void addSubscriber(Object subscriber)
    {
        logger.debug("Adding subscriber {}", subscriber);
        // Subscribers receive stream infos, service infos, dictionary infos, channel infos, ack
        // messages, queue-ready events and decoded content from this bus.
        clientChannel.register(subscriber);
    }

    /**
     * Package-private counterpart of addSubscriber; it unregisters the same object from
     * clientChannel.
     */
    void removeSubscriber(Object subscriber)
    {
        logger.debug("Removing subscriber {}", subscriber);
        clientChannel.unregister(subscriber);
    }

    /**
     * Called by an application to indicate, from its perspective, the consumer node is open for business.
     * Invoked to make a node visible to producers and other consumers.
     */
    public void setNodeStateUp()
    {
        // Does nothing when the node status handler could not be created.
        if (consumerNodeStatusHandler != null) {
            consumerNodeStatusHandler.setStateUp();
        }
    }

    /**
     * Called by an application to indicate, from its perspective, the consumer is closed for business.
     * Invoked to make a node visible to producers and other consumers.
     */
    public void setNodeStateDown()
    {
        // Does nothing when the node status handler could not be created.
        if (consumerNodeStatusHandler != null) {
            consumerNodeStatusHandler.setStateDown();
        }
    }

    /** Gets a dictionary, either RWF or local depending on configuration, but DOES NOT RETRIEVE ONE!!
     */
    public DataDictionaryManager getLocalDictionary()
    {
        // Returns whichever manager selectDictionaryMode chose, which is the dispatcher's manager
        // when the local files failed to load.
        return dataDictionaryManager;
    }

    /**
     * Starts processing for connections/data.
     * Kicks off the dispatcher for actually handling events.
     */
    public Thread start()
    {
        // Starts the messaging handler first, then the dispatcher. It blocks only when the
        // dispatcher returned a thread and a locally loaded dictionary has zero enum tables,
        // waiting until channelReady is set. It returns the dispatcher thread, else the messaging
        // thread, and null on FrameworkException.
        Thread jmsThread;
        Thread clientThread;

        try {

            jmsThread = null;
            if (EMSMessagingHandler != null) {
                jmsThread = EMSMessagingHandler.start();
            }

            clientThread = dispatcher.start();

            //See if we need to wait for dictionaries
            if (clientThread != null) {
                // With the dispatcher's dictionary manager, dictionary is null here and no wait
                // happens. The same holds when the local dictionary already has enum tables.
                if ((dictionary != null) && (dictionary.enumTableCount() == 0)) {
                    lock.lock();
                    try {
                        // The loop re-checks the flag after every wakeup, so a spurious wakeup
                        // cannot release start() early.
                        while (!channelReady) {
                            connectReady.await();
                        }
                    } catch (InterruptedException ie) {
                        logger.error("Consumer start() interrupted.");
                    } finally {
                        lock.unlock();
                    }
                }
                logger.debug("Consumer is ready. Returning Thread from start()");

            } else {
                logger.debug("No dispatcher thread, not waiting for dictionaries.");
            }

        } catch (FrameworkException fe) {
            logger.error("Caught exception start()ing Consumer: " + fe.getMessage());
            return null;
        }

        // Example: with no dispatcher thread but a messaging handler, the messaging thread is
        // returned; with neither, the result is null.
        return clientThread != null ? clientThread : jmsThread;
    }

    /*
     * Returns the next stream id, wrapping back to the low range.
     */
    synchronized int getNextStreamId()
    {
        // Increment first, then test for wrap. Example: the first call returns 501. If streamId is
        // MAX_VALUE - 1, the call reaches MAX_VALUE, resets to 500 and returns 500, and the next
        // call returns 501, so MAX_VALUE itself is never issued.
        streamId++;
        if (streamId == Integer.MAX_VALUE) {
            streamId = ITEM_REQUEST_STREAM_LOW_RANGE;
        }
        return streamId;
    }

    /**
     * Called when the client application wants to exit
     */
    @Override public void shutdown()
    {
        // The helpers are stopped before the dispatcher, and local watch lists are cleared last.
        // The tunnel handler is always built in initialize, so it needs no null check.
        consumerTunnelStreamHandler.shutdown();

        if (consumerNodeStatusHandler != null) {
            consumerNodeStatusHandler.stop();
        }

        if (EMSMessagingHandler != null) {
            EMSMessagingHandler.shutdown();
        }

        dispatcher.shutdown();

        consumerWatchList.clear();
        decoderAndDispatcherWatchList.clear();
    }

    /**
     * Opens a private reliable stream. Uses the preferred domain defined in the service definition.
     */
    public synchronized @NotNull StreamInfo openPrivateStream(String userName, FrameworkServiceInfo serviceInfo,
                                                              FrameworkMessageDecoderMap frameworkMessageDecoderMap)
            throws FrameworkException
    {
        StreamInfo streamInfo;

        // Reliable services open a private item stream on their preferred domain with the caller's
        // decoder map. Queue messaging services open a messaging stream by name. Any other service
        // type is rejected.
        if (serviceInfo instanceof ReliableServiceInfo) {
            ReliableServiceInfo reliableServiceInfo = (ReliableServiceInfo) serviceInfo;
            logger.trace("Opening stream on domain: {}", reliableServiceInfo.getPreferredDomain());
            streamInfo = openPrivateStream(userName, reliableServiceInfo, serviceInfo.getPreferredDomain(),
                                           frameworkMessageDecoderMap);
        } else {
            if (serviceInfo instanceof QueueMessagingServiceInfo) {
                streamInfo = openMessagingStream(userName, frameworkMessageDecoderMap);
            } else {
                throw new FrameworkException("Unable to open stream with suspect service.");
            }
        }
        return streamInfo;
    }

    /**
     * Opens a private reliable stream providing a message domain.
     */
    public synchronized @NotNull ReliableConsumerStreamInfo openPrivateStream(String userName,
                                                                              FrameworkServiceInfo serviceInfo,
                                                                              int domainType, FrameworkMessageDecoderMap frameworkMessageDecoderMap)
            throws FrameworkException
    {
        try {
            // A null map leaves the pool null, so no per-stream decoder is registered and the
            // default decoder handles the stream.
            FrameworkMessageDecoderPool frameworkMessageDecoderPool = null;
            if (frameworkMessageDecoderMap != null) {
                frameworkMessageDecoderPool =
                        new FrameworkMessageDecoderPool(dataDictionaryManager, frameworkMessageDecoderMap);
            }

            // The cast requires a ReliableServiceInfo; any other type fails here.
            ReliableServiceInfo reliableServiceInfo = (ReliableServiceInfo) serviceInfo;
            return createPrivateStream(userName, reliableServiceInfo, domainType, frameworkMessageDecoderPool);
        } catch (FixDomainException fde) {
            logger.error("Unable to create decoder pool with supplied decoder map: {}", fde.getMessage());
            throw new FrameworkException(fde.getMessage(), FrameworkException.INVALID_ARGUMENT);
        }
    }

    /**
     * Opens a private reliable stream. Used in Messages package to easily open streams:
     */
    public synchronized @NotNull StreamInfo openPrivateStream(String userName, FrameworkServiceInfo serviceInfo)
            throws FrameworkException
    {
        StreamInfo streamInfo;
        if (serviceInfo instanceof ReliableServiceInfo) {
            ReliableServiceInfo reliableServiceInfo = (ReliableServiceInfo) serviceInfo;
            // No custom decoder is passed, so the stream uses the default decoder.
            streamInfo = createPrivateStream(userName, reliableServiceInfo, reliableServiceInfo.getPreferredDomain(),
                                             null);
        } else {
            if (serviceInfo instanceof QueueMessagingServiceInfo) {
                streamInfo = openMessagingStream(userName);
            } else {
                // Only reliable and queue messaging services can open streams; any other type gets
                // INVALID_ARGUMENT with the source name.
                throw new FrameworkException("Unable to open stream with bad service " + serviceInfo.getSourceName(), FrameworkException.INVALID_ARGUMENT);
            }
        }
        return streamInfo;
    }

    /* PUBLIC STREAMS *************************************/

    /**
     * Opens a public stream on an item domain.<br>
     *
     * @param userName
     * @param serviceInfo
     * @return The StreamInfo gives the user the details of the stream.
     * @throws FrameworkException
     */
    public synchronized @NotNull ReliableConsumerStreamInfo openPublicStream(String userName,
                                                                             ReliableServiceInfo serviceInfo)
            throws FrameworkException
    {
        // The domain is the one picked for this source when its first directory entry arrived.
        // Identifier -1 means none, and false means a streaming request rather than a snapshot.
        return createPublicStream(userName, domainsList.get(serviceInfo.getSourceName()), serviceInfo, null, -1, false);
    }

    public synchronized @NotNull ReliableConsumerStreamInfo openPublicStream(String userName, int messageDomain, ReliableServiceInfo serviceInfo)
            throws FrameworkException
    {
        // Streaming public request on the caller's domain, with no identifier and the default
        // decoder.
        return createPublicStream(userName, messageDomain, serviceInfo, null, -1, false);
    }

    /**
     * Opens a public stream on an item domain.<br>
     *
     * @param userName               the user name
     * @param serviceInfo            the service info
     * @param frameworkMessageDecoderMap A frame work decoder used with this stream
     * @return The StreamInfo gives the user the details of the stream.
     * @throws FrameworkException if unable to create the stream
     */
    public synchronized @NotNull ReliableConsumerStreamInfo openPublicStream(String userName, ReliableServiceInfo serviceInfo,
                                                                             FrameworkMessageDecoderMap frameworkMessageDecoderMap)
            throws FrameworkException
    {
        try {
            // A dedicated decoder pool is built from the map and registered for the new stream id
            // after the request is sent.
            FrameworkMessageDecoderPool frameworkMessageDecoderPool =
                    new FrameworkMessageDecoderPool(dataDictionaryManager, frameworkMessageDecoderMap);
            return createPublicStream(userName, domainsList.get(serviceInfo.getSourceName()), serviceInfo,
                                      frameworkMessageDecoderPool, -1, false);
        } catch (FixDomainException fde) {
            logger.error("Unable to create decoder pool with supplied decoder map: {}", fde.getMessage());
            throw new FrameworkException(fde.getMessage(), FrameworkException.INVALID_ARGUMENT);
        }
    }

    /**
     * Opens a public stream on an item domain.
     *
     * @param userName        the user name
     * @param messageDomain   the message domain
     * @param identifier      used to uniquely identify this stream among streams being recovered.
     * @param serviceInfo     the service info
     * @param frameworkMessageDecoderMap A frame work decoder used with this stream
     * @return The streamInfo stores the consumers information about the stream.
     * @throws FrameworkException
     */
    public @NotNull ReliableConsumerStreamInfo openPublicStream(String userName, int messageDomain, int identifier,
                                                                ReliableServiceInfo serviceInfo,
                                                                FrameworkMessageDecoderMap frameworkMessageDecoderMap)
            throws FrameworkException
    {
        try {
            FrameworkMessageDecoderPool frameworkMessageDecoderPool =
                    new FrameworkMessageDecoderPool(dataDictionaryManager, frameworkMessageDecoderMap);
            // An identifier above zero is placed in the request key, and updates are asked to
            // carry it (see createPublicStream).
            return createPublicStream(userName, messageDomain, serviceInfo, frameworkMessageDecoderPool, identifier,
                                      false);
        } catch (FixDomainException fde) {
            logger.error("Unable to create decoder pool with supplied decoder map: {}", fde.getMessage());
            throw new FrameworkException(fde.getMessage(), FrameworkException.INVALID_ARGUMENT);
        }
    }

    /**
     * Makes a snapshot request stream on an item domain.
     *
     * @param userName        the user name
     * @param messageDomain   the message domain
     * @param identifier      used to uniquely identify this stream among streams being recovered.
     * @param serviceInfo     the service info
     * @param frameworkMessageDecoderMap A frame work decoder used with this stream
     * @return The streamInfo stores the consumers information about the stream.
     * @throws FrameworkException
     */
    public @NotNull ReliableConsumerStreamInfo snapshotPublicStream(String userName, int messageDomain, int identifier,
                                                                    ReliableServiceInfo serviceInfo,
                                                                    FrameworkMessageDecoderMap frameworkMessageDecoderMap)
            throws FrameworkException
    {
        try {
            FrameworkMessageDecoderPool frameworkMessageDecoderPool =
                    new FrameworkMessageDecoderPool(dataDictionaryManager, frameworkMessageDecoderMap);
            // snapshot=true leaves the streaming flag off, so the request asks for a single
            // refresh instead of an ongoing stream.
            return createPublicStream(userName, messageDomain, serviceInfo, frameworkMessageDecoderPool, identifier,
                                      true);
        } catch (FixDomainException fde) {
            logger.error("Unable to create decoder pool with supplied decoder map: {}", fde.getMessage());
            throw new FrameworkException(fde.getMessage(), FrameworkException.INVALID_ARGUMENT);
        }
    }

    /**
     * Opens a public stream on an item domain.
     *
     * @param userName        the user name
     * @param messageDomain   the message domain
     * @param serviceInfo     the service info
     * @param decoderPool     the decoder pool
     * @return The streamInfo stores the consumers information about the stream.
     * @throws FrameworkException
     */
    public @NotNull ReliableConsumerStreamInfo openPublicStream(String userName, int messageDomain,
                                                                ReliableServiceInfo serviceInfo,
                                                                FrameworkMessageDecoderPool decoderPool)
            throws FrameworkException
    {
        // The caller's pool is used directly; null means the default decoder.
        return createPublicStream(userName, messageDomain, serviceInfo, decoderPool, -1, false);
    }

    // do all the work to create a public stream
    private synchronized ReliableConsumerStreamInfo createPublicStream(String userName, int messageDomain,
                                                                       ReliableServiceInfo serviceInfo,
                                                                       FrameworkMessageDecoderPool optDecoderPool,
                                                                       int identifier, boolean snapshot)
            throws FrameworkException
    {
        // Builds and sends a request for a public item stream. The cached service entry gives the
        // up/down state and the service id; the caller's object gives the channel and source name.
        ReliableServiceInfo cachedServiceInfo;
        // A service that no directory event has registered is rejected with INVALID_ARGUMENT
        // before any id is taken.
        cachedServiceInfo = serviceInfoWatchList.getWatchlistEntry(serviceInfo)
                                             .orElseThrow(() -> new FrameworkException("Unknown reliable service: " + serviceInfo.getSourceName(), FrameworkException.INVALID_ARGUMENT));

        // check if service is up or down
        if (cachedServiceInfo.getState() == FrameworkServiceInfo.FrameworkServiceState.DOWN) {
            throw new FrameworkException("Service " + serviceInfo.getSourceName() + " is down.",
                                         FrameworkException.SERVICE_UNAVAILABLE);
        }

        // The id is taken only after both service checks pass.
        int stream = getNextStreamId();
        // Asks the dispatcher for an encoder with a 256-sized buffer on the service's channel; an
        // empty Optional becomes a FrameworkMemoryException.
        EncodeIterator encodeIterator = dispatcher.getEncodeIterator(serviceInfo.getChannelInfo(), 256)
                                                  .orElseThrow(FrameworkMemoryException::new);

        // save off requested item
        ReliableConsumerStreamInfo streamInfo =
                consumerWatchList.addPublicStream(stream, userName, messageDomain, serviceInfo, StreamInfo.StreamState.CLOSED_RECOVERING);

        final int ret;
        // Each call creates a new message, so no request state is shared between calls.
        final RequestMsg requestMsg = (RequestMsg) CodecFactory.createMsg();

        requestMsg.clear();
        requestMsg.msgClass(MsgClasses.REQUEST);
        requestMsg.streamId(stream);
        requestMsg.domainType(messageDomain);
        requestMsg.containerType(DataTypes.NO_DATA);
        // Without the streaming flag the request is a snapshot.
        if (!snapshot) {
            requestMsg.applyStreaming();
        }
        // The key carries the cached service id, the RIC name type and the user name as the item
        // name.
        requestMsg.msgKey().applyHasServiceId();
        requestMsg.msgKey().serviceId(cachedServiceInfo.getServiceId());
        requestMsg.msgKey().applyHasNameType();
        requestMsg.msgKey().nameType(InstrumentNameTypes.RIC);
        requestMsg.msgKey().applyHasName();
        requestMsg.msgKey().name().data(userName);
        // The overloads pass -1 for no identifier, so only positive values are encoded.
        // applyMsgKeyInUpdates asks for the key, with its identifier, to be repeated in updates.
        if (identifier > 0) {
            requestMsg.msgKey().applyHasIdentifier();
            requestMsg.msgKey().identifier(identifier);
            requestMsg.applyMsgKeyInUpdates();
        }

        // Only an exact SUCCESS code passes; any other code, including positive ones, aborts with
        // ENCODE_FAILED.
        ret = requestMsg.encode(encodeIterator);
        if (ret != CodecReturnCodes.SUCCESS) {
            logger.error("Encoding of login request failed: <{}>", CodecReturnCodes.toString(ret));
            throw new FrameworkException("Failed sending open request for public stream", FrameworkException.ENCODE_FAILED);
        }
        try {
            logger.trace("Opening public stream {} with {} on {}", stream, userName, serviceInfo.getSourceName());

            dispatcher.submitMessage(encodeIterator);

            // create the specialized decoder if supplied
            if (optDecoderPool != null) {
                StreamDecoderAndDispatcher streamDecoderAndDispatcher;
                streamDecoderAndDispatcher = new StreamDecoderAndDispatcher(clientChannel, optDecoderPool);
                decoderAndDispatcherWatchList.addDecoder(stream, streamDecoderAndDispatcher);
            }
        } catch (FrameworkException fe) {
            // A submit failure is rethrown as SUBMIT_FAILED, with the original cause only logged.
            logger.error("Failed sending open request for public stream: {}", fe.getMessage());
            throw new FrameworkException("Failed sending open request for public stream", FrameworkException.SUBMIT_FAILED);
        }

        return streamInfo;
    }

    // do the work of creating a private stream
    private synchronized ReliableConsumerStreamInfo createPrivateStream(String userName, ReliableServiceInfo serviceInfo,
                                                                        int domainType, FrameworkMessageDecoderPool optDecoderPool)
            throws FrameworkException
    {
        // Unknown or DOWN services are rejected before an id is drawn.
        checkReliableServiceState(serviceInfo);

        // The id is drawn before the duplicate check, so a rejected duplicate still uses up one
        // id.
        int stream = getNextStreamId();

        // check duplicates
        Optional<ReliableConsumerStreamInfo> optConsumerStreamInfo = consumerWatchList.getStream(userName, serviceInfo);
        if (optConsumerStreamInfo.isPresent()) {
            if (optConsumerStreamInfo.get().getState() != StreamInfo.StreamState.CLOSED_RECOVERING) {
                logger.warn("Trying to open duplicate PrivateStream for user {}, source {}", userName,
                            serviceInfo.getSourceName());

                throw new FrameworkException("Duplicated stream. Will not open.",
                                             FrameworkException.DUPLICATE_STREAM);
            } else {
                consumerWatchList.removeStream(optConsumerStreamInfo.get().getStreamId());
            }
        }

        // Recorded as PENDING until a refresh or status message sets its state.
        ReliableConsumerStreamInfo consumerStreamInfo =
                consumerWatchList.addStream(stream, userName,
                                            domainType, serviceInfo, StreamInfo.StreamState.PENDING);

        StreamDecoderAndDispatcher streamDecoderAndDispatcher = null;

        // this is a user requested stream
        if (optDecoderPool != null) {
            streamDecoderAndDispatcher = new StreamDecoderAndDispatcher(clientChannel, optDecoderPool);
        }

        // On send failure the entry is removed, so a retry does not trip the duplicate check.
        try {
            sendStreamRequest(serviceInfo, consumerStreamInfo, streamDecoderAndDispatcher,
                              domainType, InstrumentNameTypes.RIC);
        } catch (FrameworkException fe) {
            consumerWatchList.removeStream(stream);
            throw fe;
        }
        return consumerStreamInfo;
    }

    /**
     * Delegates to the messaging handler; throws when no EMS URL was configured or the handler
     * failed to start.
     */
    public @NotNull QueueMessagingStreamInfo openMessagingStream(String name)
            throws FrameworkException
    {
        if (EMSMessagingHandler != null) {
            return EMSMessagingHandler.openMessagingStream(name);
        } else {
            throw new FrameworkException("JMS not active. Cannot open stream.");
        }
    }

    public @NotNull QueueMessagingStreamInfo openMessagingStream(String name,
                                                                 FrameworkMessageDecoderMap frameworkMessageDecoderMap)
            throws FrameworkException
    {
        if (EMSMessagingHandler != null) {
            return EMSMessagingHandler.openMessagingStream(name, frameworkMessageDecoderMap);
        } else {
            throw new FrameworkException("Cannot open messaging stream. JMS not active.");
        }
    }

    // check for bad service state
    void checkReliableServiceState(ReliableServiceInfo serviceInfo) throws FrameworkException
    {
        // The state comes from the cached directory entry, not from the caller's object, which may
        // be out of date.
        ReliableServiceInfo cachedServiceInfo =
                serviceInfoWatchList.getWatchlistEntry(serviceInfo)
                                    .orElseThrow(() -> new FrameworkException("Unknown reliable service: " + serviceInfo.getSourceName(), FrameworkException.INVALID_ARGUMENT));

        // check if service is up or down
        if (cachedServiceInfo.getState() == FrameworkServiceInfo.FrameworkServiceState.DOWN) {
            throw new FrameworkException("Service " + serviceInfo.getSourceName() + " is down.",
                                         FrameworkException.SERVICE_UNAVAILABLE);
        }
    }

    // used specifically in recovering streams
    private synchronized void sendStreamRequest(ReliableServiceInfo serviceInfo,
                                                ReliableConsumerStreamInfo consumerStreamInfo,
                                                StreamDecoderAndDispatcher streamDecoderAndDispatcher)
            throws FrameworkException {
        // Recovery reuses the domain stored on the stream info and always asks with the RIC name
        // type.
        sendStreamRequest(serviceInfo, consumerStreamInfo, streamDecoderAndDispatcher,
                          consumerStreamInfo.getMessageDomain(),
                          InstrumentNameTypes.RIC);
    }

    // do the work of constructing and sending a request for a private stream
    private synchronized void sendStreamRequest(ReliableServiceInfo serviceInfo,
                                                ReliableConsumerStreamInfo consumerStreamInfo,
                                                StreamDecoderAndDispatcher streamDecoderAndDispatcher,
                                                int domainType, int instrumentNameType)
            throws FrameworkException
    {

        // Same request layout as public streams, plus the private-stream flag; the request is
        // always streaming. The stream id and item name come from the stream info, so a recovered
        // stream is sent under its new id.
        EncodeIterator encodeIterator = dispatcher.getEncodeIterator(serviceInfo.getChannelInfo(), 256)
                                                  .orElseThrow(FrameworkMemoryException::new);

        RequestMsg requestMsg = (RequestMsg) CodecFactory.createMsg();

        requestMsg.clear();
        requestMsg.msgClass(MsgClasses.REQUEST);
        requestMsg.streamId(consumerStreamInfo.getStreamId());
        requestMsg.domainType(domainType);
        requestMsg.containerType(DataTypes.NO_DATA);
        requestMsg.applyStreaming();
        requestMsg.applyPrivateStream();
        requestMsg.msgKey().applyHasServiceId();
        requestMsg.msgKey().serviceId(serviceInfo.getServiceId());
        requestMsg.msgKey().applyHasNameType();
        requestMsg.msgKey().nameType(instrumentNameType);  // this limits the interaction to the producers that can deliver
        requestMsg.msgKey().applyHasName();
        requestMsg.msgKey().name().data(consumerStreamInfo.getUserName());

        int ret = requestMsg.encode(encodeIterator);
        // Only negative codes count as failure here, so positive informational codes from encode
        // still send the request.
        if (ret < CodecReturnCodes.SUCCESS) {
            logger.error("Encode failed!");
            throw new FrameworkException("Failed sending open request for private stream", FrameworkException.ENCODE_FAILED);
        }

        try {
            logger.trace("Opening private stream {} with {} on {}",
                         consumerStreamInfo.getStreamId(), consumerStreamInfo.getUserName(),
                         serviceInfo.getSourceName());

            dispatcher.submitMessage(encodeIterator);

            // A non-null decoder is registered under the stream's current id; recovery uses this
            // to move a custom decoder to the new id.
            if (streamDecoderAndDispatcher != null) {
                decoderAndDispatcherWatchList.addDecoder(consumerStreamInfo.getStreamId(), streamDecoderAndDispatcher);
            }

        } catch (FrameworkException fe) {
            logger.error("Failed sending open request for private stream: {}", fe.getMessage());
            throw new FrameworkException("Failed sending open request for private stream", FrameworkException.SUBMIT_FAILED);
        }

    }

    /**
     * Closes a stream that is open. This expects a private or public stream.
     *
     * @param streamInfo
     */
    public void closePrivateStream(ReliableConsumerStreamInfo streamInfo)
    {
        // Same as closeStream(ReliableConsumerStreamInfo); public streams are closed the same way.
        closeStream(streamInfo);
    }

    /**
     * Closes a stream that is open. This expects a private or public stream.
     *
     * @param streamInfo The stream closing
     */
    public synchronized void closeStream(ReliableConsumerStreamInfo streamInfo)
    {
        // The close is encoded first. If encoding fails, the method returns and the stream stays
        // registered. Otherwise the watch entry and decoder are removed before the submit, so a
        // submit failure is only logged and leaves no local entry.
        try {
            EncodeIterator encodeIterator =
                    dispatcher.getEncodeIterator(streamInfo.getService().getChannelInfo(),
                                                 256)
                              .orElseThrow(FrameworkMemoryException::new);

            int ret;
            final CloseMsg closeMsg = (CloseMsg) CodecFactory.createMsg();

            closeMsg.clear();
            closeMsg.msgClass(MsgClasses.CLOSE);
            closeMsg.streamId(streamInfo.getStreamId());
            closeMsg.domainType(streamInfo.getMessageDomain());

            ret = closeMsg.encode(encodeIterator);

            if (ret != CodecReturnCodes.SUCCESS) {
                logger.error("Encoding of close request failed: <{}>", CodecReturnCodes.toString(ret));
                return;
            }

            // Removing the entry first means any later message on this id is treated as unknown; a
            // refresh on it triggers a close for an unknown stream.
            consumerWatchList.removeStream(streamInfo.getStreamId());
            decoderAndDispatcherWatchList.removeDecoder(streamInfo.getStreamId());

            logger.trace("Submitting close message.");
            dispatcher.submitMessage(encodeIterator);

        } catch (FrameworkException fe) {
            logger.error("Failed sending close request: {}", fe.getMessage());
        }
    }

    /**
     * Closes a stream of the given streamInfo.
     *
     * @param streamInfo the stream info to close
     */
    public void closeStream(StreamInfo streamInfo)
    {
        // Checks the runtime type in this order and takes the first match; any other type is
        // ignored without logging.
        if (streamInfo instanceof TunnelStreamInfo) {
            closeStream((TunnelStreamInfo) streamInfo);
        } else if (streamInfo instanceof SubStreamInfo) {
            closeStream((SubStreamInfo) streamInfo);
        } else if (streamInfo instanceof ReliableConsumerStreamInfo) {
            closePrivateStream((ReliableConsumerStreamInfo) streamInfo);
        } else if (streamInfo instanceof QueueMessagingStreamInfo) {
            EMSMessagingHandler.closeMessagingStream((QueueMessagingStreamInfo) streamInfo);
        }
    }

    /**
     * Closes a tunnel stream that is open.
     *
     * @param streamInfo
     */
    public void closeStream(TunnelStreamInfo streamInfo)
    {
        // Tunnel stream state belongs to the tunnel handler; this class keeps no entry for it.
        consumerTunnelStreamHandler.closeTunnelStream(streamInfo);
    }

    /**
     * Closes a substream that is open.
     *
     * @param streamInfo
     */
    public void closeStream(SubStreamInfo streamInfo)
    {
        consumerTunnelStreamHandler.closeSubStream(streamInfo);
    }

    /**
     * Closes a messaging stream that is open.
     *
     * @param streamInfo
     */
    public void closeStream(QueueMessagingStreamInfo streamInfo)
    {
        EMSMessagingHandler.closeMessagingStream(streamInfo);
    }

    /**
     * Opens a private or public tunnel stream.
     *
     * @param userName    the user name
     * @param serviceInfo the service info
     * @return The TunnelStreamInfo gives the user the details of the stream.
     */
    public @NotNull ConsumerTunnelStreamInfo openTunnelStream(String userName, ReliableServiceInfo serviceInfo)
            throws FrameworkException
    {
        // Tunnel streams draw from the same counter as item streams, so their ids do not overlap.
        int streamId = getNextStreamId();
        return consumerTunnelStreamHandler.openTunnelStream(streamId, userName, serviceInfo, null);
    }

    /**
     * Opens a private or public tunnel stream with a framework decoder map.
     *
     * @param userName                   the user name
     * @param serviceInfo                the service info
     * @param frameworkMessageDecoderMap A frame work decoder used with this stream
     * @return The TunnelStreamInfo gives the user the details of the stream.
     */
    public @NotNull ConsumerTunnelStreamInfo openTunnelStream(String userName, ReliableServiceInfo serviceInfo,
                                                              FrameworkMessageDecoderMap frameworkMessageDecoderMap)
            throws FrameworkException
    {
        // The id is drawn before the pool is built, so a bad decoder map still uses up one id.
        int streamId = getNextStreamId();
        try {
            FrameworkMessageDecoderPool frameworkMessageDecoderPool =
                    new FrameworkMessageDecoderPool(dataDictionaryManager, frameworkMessageDecoderMap);
            return consumerTunnelStreamHandler.openTunnelStream(streamId, userName, serviceInfo,
                                                                frameworkMessageDecoderPool);
        } catch (FixDomainException fde) {
            // A decoder map that cannot build a pool is reported as INVALID_ARGUMENT.
            throw new FrameworkException("Error initializing decoder pool: " + fde.getMessage(), FrameworkException.INVALID_ARGUMENT);
        }
    }


    /**
     * Opens a substream on a tunnel stream.
     *
     * @param userName          the user name
     * @param tunnelStreamInfo  the tunnel stream info
     * @param isSnapStream      true if this substream is a snapshot
     * @return The SubStreamInfo gives the user the details of the stream.
     */
    public @NotNull SubStreamInfo openSubStream(String userName, TunnelStreamInfo tunnelStreamInfo,
                                                boolean isSnapStream)
            throws FrameworkException
    {
        int streamId = getNextStreamId();
        // -1 and null tell the tunnel handler that there is no encoded attribute.
        return consumerTunnelStreamHandler.openSubStream(streamId, userName, isSnapStream, tunnelStreamInfo, -1,
                                                         null);
    }

    /**
     * Opens a substream on a tunnel stream with an encoded attribute.
     *
     * @param userName          the user name
     * @param tunnelStreamInfo  the tunnel stream info
     * @param isSnapStream      true if this substream is a snapshot
     * @param containerType     the container type of the attribute
     * @param encodedAttrib     the encoded attribute
     * @return The SubStreamInfo gives the user the details of the stream.
     * @throws FrameworkException
     */
    public @NotNull SubStreamInfo openSubStream(String userName, TunnelStreamInfo tunnelStreamInfo,
                                                boolean isSnapStream, int containerType,
                                                Buffer encodedAttrib)
            throws FrameworkException
    {
        int streamId = getNextStreamId();
        // The attribute buffer and its container type are passed to the tunnel handler.
        return consumerTunnelStreamHandler.openSubStream(streamId, userName, isSnapStream, tunnelStreamInfo,
                                                         containerType, encodedAttrib);
    }

    /**
     * Opens a public sub-stream to a tunnel stream.
     *
     * @param userName
     * @param tunnelStreamInfo
     * @return The SubStreamInfo gives the user the details of the stream.
     */
    public @NotNull SubStreamInfo openSubStream(String userName, TunnelStreamInfo tunnelStreamInfo)
            throws FrameworkException
    {
        int streamId = getNextStreamId();
        // Always a streaming substream with no attribute.
        return consumerTunnelStreamHandler.openSubStream(streamId, userName, false, tunnelStreamInfo, -1, null);
    }

    /**
     * Sends a close for a stream that has no watchlist entry.
     *
     * @param streamId    the stream to close
     * @param domain      the message domain of the stream
     * @param channelInfo the channel the stream is on
     */
    public synchronized void closeStream(int streamId, int domain, ChannelInfo channelInfo)
    {
        // this is to respond to rogue streams, no stream state to cleanup

        Optional<EncodeIterator> encodeIterator;

        // Only the wire is touched, because a stream with no watch entry has no decoder or state
        // to remove. A missing encoder and an encode or submit failure are all just logged.
        encodeIterator = dispatcher.getEncodeIterator(channelInfo, 256);
        if (encodeIterator.isPresent()) {

            int ret;
            final CloseMsg closeMsg = (CloseMsg) CodecFactory.createMsg();

            closeMsg.clear();
            closeMsg.msgClass(MsgClasses.CLOSE);
            closeMsg.streamId(streamId);
            closeMsg.domainType(domain);

            ret = closeMsg.encode(encodeIterator.get());
            if (ret != CodecReturnCodes.SUCCESS) {
                logger.error("Encoding of close request failed: <{}>", CodecReturnCodes.toString(ret));
                return;
            }

            try {
                logger.trace("Submitting close message.");
                dispatcher.submitMessage(encodeIterator.get());
            } catch (FrameworkException fe) {
                logger.error("Failed sending close request: {}", fe.getMessage());
            }
        } else {
            // log error, no encoder
            logger.error("Unable to allocate encoder for rogue stream close.");
        }
    }

    /**
     * Processes messages from the server.
     *
     * @param channelInfo    reflects the state of the channel
     * @param msg            the received message
     * @param decodeIterator the decode iterator properly set to encoded data
     */
    @Override public void processMessage(ChannelInfo channelInfo, Msg msg, DecodeIterator decodeIterator)
            throws FrameworkException
    {
        // Routes by message class; refresh handling also needs the channel, so it can close
        // unknown streams. Other classes are logged and dropped. A RuntimeException from any
        // handler is logged and swallowed, so it never reaches the dispatcher.
        try {
            switch (msg.msgClass()) {
                case MsgClasses.REFRESH:
                    processRefresh(msg, channelInfo);
                    break;
                case MsgClasses.STATUS:
                    processStatusMessage(msg);
                    break;
                case MsgClasses.UPDATE:
                    processUpdate(msg);
                    break;
                case MsgClasses.ACK:
                    processAck(msg);
                    break;
                case MsgClasses.GENERIC:
                    processGenericMessage(msg, decodeIterator);
                    break;
                default:
                    logger.error("Received message with unexpected class {} {} {}",
                                 msg.msgClass(), msg.domainType(), msg.streamId());
                    break;
            }
        } catch (RuntimeException ex) {
            logger.warn("Runtime exception while processing message..", ex);
        }
    }

    private void processStatusMessage(Msg msg)
    {
        // A status message without a state is only logged; the stream keeps its current state.
        StatusMsg statusMsg = (StatusMsg) msg;
        if (statusMsg.checkHasState()) {
            processStatusMessage(statusMsg.streamId(), statusMsg.state().streamState());
        } else {
            logger.error("Received a status message with no state?");
        }
    }

    /**
     * Maps the wire stream state onto StreamInfo states. OPEN keeps the entry. CLOSED removes it.
     * CLOSED_RECOVER and any unknown state remove it and try recovery. Example: private stream 512
     * gets CLOSED_RECOVER while its service is UP, so it is re-added as PENDING under id 513 and
     * that is what gets posted.
     */
    private void processStatusMessage(int streamId, int state)
    {
        Optional<ReliableConsumerStreamInfo> info;
        info = consumerWatchList.getStream(streamId);
        if (info.isPresent()) {
            ReliableConsumerStreamInfo reliableConsumerStreamInfo = info.get();
            switch (state) {
                case StreamStates.OPEN: // the requested item is up
                    reliableConsumerStreamInfo.setState(StreamInfo.StreamState.OPEN);
                    break;
                case StreamStates.CLOSED_RECOVER: // the stream is recovering
                    // The state is set before removal and recovery so that recoverStream can
                    // replace it with PENDING or CLOSED.
                    reliableConsumerStreamInfo.setState(StreamInfo.StreamState.CLOSED_RECOVERING);
                    consumerWatchList.removeStream(reliableConsumerStreamInfo.getStreamId());
                    attemptStreamRecovery(reliableConsumerStreamInfo);
                    break;
                case StreamStates.CLOSED: // the item cannot be retrieved
                    reliableConsumerStreamInfo.setState(StreamInfo.StreamState.CLOSED);
                    consumerWatchList.removeStream(reliableConsumerStreamInfo.getStreamId());
                    break;
                default: // something unhandled
                    logger.error("Received unexpected state {} for stream {} {} {}. Trying to recover.",
                                 state, reliableConsumerStreamInfo.getStreamId(), reliableConsumerStreamInfo.getUserName(),
                                 reliableConsumerStreamInfo.getSourceName());
                    reliableConsumerStreamInfo.setState(StreamInfo.StreamState.CLOSED_RECOVERING);
                    consumerWatchList.removeStream(reliableConsumerStreamInfo.getStreamId());
                    attemptStreamRecovery(reliableConsumerStreamInfo);
                    break;
            }
            // Posts a new ReliableConsumerStreamInfo built from the entry, so it carries the state
            // and id after any recovery.
            clientChannel.post(new ReliableConsumerStreamInfo(reliableConsumerStreamInfo));
        } else {
            // The status is dropped without a close, unlike an unknown refresh.
            logger.error("Stream status event. No watchlist entry for suspect stream #{} state {} {}", streamId, state, StreamStates.toString(state));
        }
    }

    private void processAck(Msg msg)
    {
        // An ack on a known stream carries its stream info; otherwise only the stream id, ack id
        // and sequence number are posted.
        AckMsg ackMsg = (AckMsg) msg;
        final AckMessage ackMessage;

        Optional<ReliableConsumerStreamInfo> info = consumerWatchList.getStream(ackMsg.streamId());
        if (info.isPresent()) {
            ackMessage = new AckMessage(info.get(), ackMsg.ackId(), ackMsg.seqNum());
        } else {
            ackMessage = new AckMessage(ackMsg.streamId(), ackMsg.ackId(), ackMsg.seqNum());
        }
        clientChannel.post(ackMessage);
    }

    // Recover a bad stream.
    private void attemptStreamRecovery(ReliableConsumerStreamInfo reliableConsumerStreamInfo)
    {
        if (!reliableConsumerStreamInfo.isPublicStream()) {
            ReliableConsumerStreamInfo streamInfo = recoverStream(reliableConsumerStreamInfo);

            if (streamInfo.getState() == StreamInfo.StreamState.PENDING) {
                consumerWatchList.addStream(streamInfo);
            } else {
                if (automaticallyRecoverStreams) {
                    logger.warn("Unable to recover stream {} : {}", streamInfo.getUserName(),
                                streamInfo.getSourceName());
                }
            }
        }
    }

    /**
     * Attempts to recover this stream given the information in the stream info. If the service is up,
     * this will get a new, unique stream ID and will reissue the request for the stream.
     *
     * @param reliableConsumerStreamInfo the stream info
     * @return the same stream info, PENDING if a request was reissued, CLOSED otherwise
     */
    private ReliableConsumerStreamInfo recoverStream(ReliableConsumerStreamInfo reliableConsumerStreamInfo)
    {
        // With recovery disabled the stream is marked CLOSED and returned unchanged.
        if (!automaticallyRecoverStreams) {
            logger.warn("NOT RECOVERING STREAMS");
            reliableConsumerStreamInfo.setState(StreamInfo.StreamState.CLOSED);
            return reliableConsumerStreamInfo;
        }

        // see if we have the original service still, otherwise use submitted service
        FrameworkServiceInfo serviceInfo = serviceInfoWatchList.getWatchlistEntry((ReliableServiceInfo) reliableConsumerStreamInfo.getService())
                                                               .orElseGet(() -> (ReliableServiceInfo) reliableConsumerStreamInfo.getService());

        if (serviceInfo.getState() == FrameworkServiceInfo.FrameworkServiceState.UP) {

            // get the original decoder and dispatcher
            StreamDecoderAndDispatcher streamDecoderAndDispatcher =
                    decoderAndDispatcherWatchList.removeDecoder(reliableConsumerStreamInfo.getStreamId());

            // A new id means late messages on the old id no longer match the watch list.
            reliableConsumerStreamInfo.setStreamId(getNextStreamId());
            reliableConsumerStreamInfo.setService(serviceInfo);
            reliableConsumerStreamInfo.setState(StreamInfo.StreamState.PENDING);

            try {

                logger.trace("Sending stream request {}", reliableConsumerStreamInfo.getStreamId());
                logger.trace("Re-adding stream {} {} {}", reliableConsumerStreamInfo.getStreamId(),
                             reliableConsumerStreamInfo.getUserName(),
                             reliableConsumerStreamInfo.getSourceName());
                // The entry is added before the send, so a refresh that arrives quickly finds it.
                consumerWatchList.addStream(reliableConsumerStreamInfo);

                sendStreamRequest((ReliableServiceInfo) serviceInfo, reliableConsumerStreamInfo,
                                  streamDecoderAndDispatcher);
            } catch (FrameworkException fe) {
                logger.error("Error recovering stream {} {}", reliableConsumerStreamInfo.getUserName(),
                             reliableConsumerStreamInfo.getSourceName());
            }
        } else {
            // A service that is not UP leaves the stream CLOSED; recoverStreamsForService retries
            // only entries still in CLOSED_RECOVERING.
            reliableConsumerStreamInfo.setState(StreamInfo.StreamState.CLOSED);
        }
        return reliableConsumerStreamInfo;
    }

    /**
     * Updates on unknown streams are only logged and never closed. Updates without a payload
     * change nothing.
     */
    private void processUpdate(Msg msg)
    {

        UpdateMsg updateMsg = (UpdateMsg) msg;
        logger.trace("Received update on stream {} ", updateMsg.streamId());

        Optional<ReliableConsumerStreamInfo> info = consumerWatchList.getStream(msg.streamId());
        if (info.isPresent()) {

            ReliableConsumerStreamInfo reliableConsumerStreamInfo = info.get();

            // check that there is attached data
            if (updateMsg.containerType() != DataTypes.NO_DATA) {
                logger.trace("Update contains data.");
                decodeWithDecoder(updateMsg.encodedDataBody(), reliableConsumerStreamInfo, msg);
            } else {
                logger.trace("Update contains no data.");
            }
        } else {
            logger.error("Received unexpected update for stream {}", updateMsg.streamId());
        }
    }

    /**
     * Sets the stream's state from the refresh, posts it, then decodes any payload. Unlike a
     * status message, a closing refresh only changes the state; the entry stays in the watch list.
     * A refresh for an unknown stream id triggers a close on the wire.
     */
    private void processRefresh(Msg msg, ChannelInfo channelInfo)
    {

        RefreshMsg refreshMsg = (RefreshMsg) msg;
        // The item name from the key is logged; the other message classes here do not log one.
        logger.trace("Received refresh on stream {} named {} with state {}",
                     refreshMsg.streamId(), refreshMsg.msgKey().name().toString(), refreshMsg.state().dataState());

        Optional<ReliableConsumerStreamInfo> info = consumerWatchList.getStream(msg.streamId());
        if (info.isPresent()) {

            ReliableConsumerStreamInfo reliableConsumerStreamInfo = info.get();

            // set stream state
            switch (refreshMsg.state().streamState()) {
                // Snapshot (non-streaming) and redirected refreshes also count as OPEN.
                case StreamStates.OPEN: // stream is still open
                case StreamStates.NON_STREAMING:
                case StreamStates.REDIRECTED:
                    reliableConsumerStreamInfo.setState(StreamInfo.StreamState.OPEN);
                    break;
                case StreamStates.CLOSED_RECOVER: // Consumer should recover
                    reliableConsumerStreamInfo.setState(StreamInfo.StreamState.CLOSED_RECOVERING);
                    break;
                case StreamStates.CLOSED: // Consumer must stop interest in this stream
                    reliableConsumerStreamInfo.setState(StreamInfo.StreamState.CLOSED);
                    break;
                default:
                    logger.error("Received unexpected state {} for stream {}. Trying to recover.",
                                 refreshMsg.state().streamState(), reliableConsumerStreamInfo.getStreamId());
                    reliableConsumerStreamInfo.setState(StreamInfo.StreamState.CLOSED_RECOVERING);
                    break;
            }

            // post a copy of the stream info
            ReliableConsumerStreamInfo streamInfoCopy = new ReliableConsumerStreamInfo(reliableConsumerStreamInfo);

            // Refreshes on the state service go to the node status handler instead of subscribers;
            // their payload is still decoded below.
            if ((stateServiceName != null) && (stateServiceName.equals(streamInfoCopy.getSourceName()))) { // send to Node State side channel
                consumerNodeStatusHandler.processReliableConsumerStreamInfo(streamInfoCopy);
            } else {
                clientChannel.post(streamInfoCopy);
            }

            // check that there is attached data
            if (refreshMsg.containerType() != DataTypes.NO_DATA) {
                logger.trace("Refresh contains data.");
                decodeWithDecoder(refreshMsg.encodedDataBody(), reliableConsumerStreamInfo, msg);
            }

        } else {
            logger.error("Received unexpected refresh for stream {} {}",
                         refreshMsg.streamId(), refreshMsg.msgKey().name().toString());

            // Tells the provider to stop sending on an id this consumer does not track.
            closeStream(refreshMsg.streamId(), msg.domainType(), channelInfo);
        }
    }

    private void processGenericMessage(Msg msg, DecodeIterator decodeIterator)
    {
        // Generic messages decode with the dispatcher's iterator, which is already positioned on
        // the payload.
        Optional<ReliableConsumerStreamInfo> consumerStreamInfo = consumerWatchList.getStream(msg.streamId());
        StreamDecoderAndDispatcher streamDecoderAndDispatcher;

        if (consumerStreamInfo.isPresent()) {
            // we have the stream in the watchlist
            streamDecoderAndDispatcher = decoderAndDispatcherWatchList.getDecoder(consumerStreamInfo.get().getStreamId(), msg.containerType());

            // decode, dispatch content
            streamDecoderAndDispatcher.decodeAndDispatch(consumerStreamInfo.get(), msg, decodeIterator);
        } else {
            logger.error("Received generic message for unknown stream #{}", msg.streamId());
        }
    }

    /**
     * Builds a fresh decode iterator over the payload at the codec's own major and minor version.
     * The decoder is chosen by stream id and container type, as for generic messages.
     */
    private void decodeWithDecoder(Buffer buffer, ReliableConsumerStreamInfo reliableConsumerStreamInfo, Msg msg)
    {
        DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();
        decodeIterator.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());

        StreamDecoderAndDispatcher decoderAndDispatcher =
                decoderAndDispatcherWatchList.getDecoder(reliableConsumerStreamInfo.getStreamId(),
                                                         msg.containerType());

        decoderAndDispatcher.decodeAndDispatch(reliableConsumerStreamInfo, msg, decodeIterator);
    }

    /**
     * Is the queue up?
     *
     * @param queueName
     * @return true if the queue is available, false otherwise
     */
    public boolean isQueueUp(String queueName)
    {
        // False when no node status handler exists.
        return ((consumerNodeStatusHandler != null) && consumerNodeStatusHandler.isQueueUp(queueName));
    }

    /**
     * Substreams go to the tunnel handler and messaging streams to the messaging handler. Any
     * other stream is encoded into a buffer of message.getBufferSize() on its service's channel
     * and submitted. A FixDomainException from the encoder is wrapped in a FrameworkException.
     */
    public void submitMessage(StreamInfo streamInfo, FrameworkMessage message, FrameworkMessageEncoder encoder)
            throws FrameworkException
    {
        if (streamInfo instanceof SubStreamInfo) {
            SubStreamInfo subStreamInfo = (SubStreamInfo) streamInfo;
            consumerTunnelStreamHandler.submitMessage(subStreamInfo, message, encoder);
        } else if (streamInfo instanceof MessagingStreamInfo) {
            EMSMessagingHandler.submitMessage((MessagingStreamInfo) streamInfo, message, encoder);
        } else {
            EncodeIterator encodeIterator =
                    dispatcher.getEncodeIterator(streamInfo.getService().getChannelInfo(), message.getBufferSize())
                              .orElseThrow(FrameworkMemoryException::new);
            try {
                // Encoded to the standard destination under the message's own name.
                encoder.encode(streamInfo, message.getName(), message, FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION, encodeIterator);
            } catch (FixDomainException e) {
                throw new FrameworkException(e);
            }
            dispatcher.submitMessage(encodeIterator);
        }
    }

    public void submitMessage(StreamInfo streamInfo, FrameworkMessage message)
            throws FrameworkException
    {
        FrameworkMessageEncoder encoder;

        // Throws INVALID_ARGUMENT when the pool has no encoder for the message's container type.
        encoder = encoderPool.getEncoder(message.getContainerType()).orElseThrow(() -> new FrameworkException("No encoder associated with message!", FrameworkException.INVALID_ARGUMENT));
        try {
            submitMessage(streamInfo, message, encoder);
        } finally {
            encoderPool.returnEncoder(message.getContainerType(), encoder);
        }
    }

    /**
     * Handles three cases. The default name pair becomes the default dictionary, is attached to
     * matching services, which are reposted, reloads the FIX classes and releases start(). A
     * "NONE"/"NONE" pair only releases start(). Any other pair is attached to the service with the
     * event's service id.
     */
    @Subscribe public void processDictionaryReceived(FrameworkDictionaryInfo frameworkDictionaryInfo)
    {
        if (frameworkDictionaryInfo.getEnumsName().equals(enumsName) &&
            (frameworkDictionaryInfo.getFieldsName().equals(fieldsName))) {
            logger.trace("Received default dictionary ( {} {} ). Setting dictionary in services.", fieldsName, enumsName);
            dictionary = frameworkDictionaryInfo.getDictionary();
            // Services are matched by dictionary names, so every service using the default pair
            // receives it.
            serviceInfoWatchList.getReliableServices()
                                .stream()
                                .filter(serviceInfo -> serviceInfo.getFieldsName().equals(frameworkDictionaryInfo.getFieldsName()) &&
                                                       serviceInfo.getEnumsName().equals(frameworkDictionaryInfo.getEnumsName()))
                                .forEach(serviceInfo -> {
                                    serviceInfo.setDictionary(frameworkDictionaryInfo.getDictionary());
                                    clientChannel.post(serviceInfo);
                                });
            clientChannel.post(frameworkDictionaryInfo);
            // Registers the message classes again through dataDictionaryManager now that a default
            // dictionary exists.
            loadFixMessageClasses();
            // The flag is set and signalled under the lock, so a start() waiting in await() sees
            // it.
            lock.lock();
            try {
                channelReady = true;
                connectReady.signalAll();
            } finally {
                lock.unlock();
            }
        } else if (frameworkDictionaryInfo.getFieldsName().equals("NONE") &&
                   frameworkDictionaryInfo.getEnumsName().equals("NONE")) {
            // Only the first "NONE" event signals; later ones find the flag set.
            if (!channelReady) {
                lock.lock();
                try {
                    channelReady = true;
                    connectReady.signalAll();
                } finally {
                    lock.unlock();
                }
            }
        } else {
            logger.trace("Received a dictionary ( {} {} ). Setting dictionary in services.", frameworkDictionaryInfo.getFieldsName(), frameworkDictionaryInfo.getEnumsName());
            // Here services are matched by service id instead of by dictionary names.
            serviceInfoWatchList.getReliableServices()
                                .stream()
                                .filter(serviceInfo -> serviceInfo.getServiceId() == frameworkDictionaryInfo.getServiceId())
                                .forEach(serviceInfo -> {
                                    serviceInfo.setDictionary(frameworkDictionaryInfo.getDictionary());
                                    clientChannel.post(serviceInfo);
                                });
            // Post the dictionary information to the client.
            clientChannel.post(frameworkDictionaryInfo);
        }
    }

    /**
     * Processes an arriving <b>directory</b> refresh for an item domain.
     *
     * @param newServiceInfo the ServiceInfo that has been updated
     */
    @Subscribe public void processReliableServiceInfo(ReliableServiceInfo newServiceInfo)
    {
        // Works on a new ReliableServiceInfo built from the event. A repeat of the cached state is
        // dropped. A new service first gets its domain mapping. DOWN is posted. UP is posted, and
        // its streams recovered, when a dictionary is available or the notify flag is set;
        // otherwise the service stays hidden from subscribers.
        logger.info("Processing Reliable Directory Received Event -> {} <- {} {} {} {}", newServiceInfo.getSourceName(),
                    newServiceInfo.getServiceId(),
                    newServiceInfo.getState(),
                    newServiceInfo.getFieldsName(),
                    newServiceInfo.getEnumsName());

        final ReliableServiceInfo serviceInfo = new ReliableServiceInfo(newServiceInfo);
        final Optional<ReliableServiceInfo> optServiceInfo = serviceInfoWatchList.getWatchlistEntry(serviceInfo);
        ReliableServiceInfo cachedServiceInfo;

        if (optServiceInfo.isPresent()) {
            cachedServiceInfo = optServiceInfo.get();
            // Example: two UP entries in a row for a known service reach subscribers once; a DOWN
            // followed by UP reaches them twice.
            if (cachedServiceInfo.getState().equals(serviceInfo.getState())) {
                // same state, drop
                logger.trace("Same state, dropping.");
                return;
            } else {
                // new state
                serviceInfoWatchList.addServiceInfo(serviceInfo);
            }
        } else {
            // add service
            logger.trace("New service: {}", serviceInfo.getSourceName());
            // The domain mapping is fixed only when the service is first seen.
            setDomainForService(serviceInfo);
            serviceInfoWatchList.addServiceInfo(serviceInfo);
        }

        switch (serviceInfo.getState()) {
            case DOWN:
                clientChannel.post(serviceInfo);
                break;
            case UP:
                // findDictionaryForService also attaches the default dictionary to the service
                // when it returns true.
                if (serviceInfo.getDictionary().isPresent() || findDictionaryForService(serviceInfo)) {
                    logger.trace("Dictionary is present. Sending event.");
                    if (serviceInfo.getDictionary() != null) {
                        clientChannel.post(serviceInfo);
                    }
                    recoverStreamsForService(serviceInfo);
                } else {
                    // no dictionary
                    if (notifySubscribersOfServicesWithUnknownDictionaries) {
                        clientChannel.post(serviceInfo);
                        // With the flag set, a service without a dictionary is still posted and
                        // its streams reissued.
                        recoverStreamsForService(serviceInfo);
                    } else {
                        logger.trace("Dictionary is not present. Not sending event.");
                    }
                }

                // equals with a null stateServiceName is false, so nothing is forwarded when the
                // node status handler is absent.
                if (serviceInfo.getSourceName().equals(stateServiceName)) {
                    consumerNodeStatusHandler.processReliableServiceInfo(serviceInfo);
                }

                break;
            default:
                // ignore
        }
    }

    /**
     * Processes an arriving <b>directory</b> refresh for a messaging domain.
     *
     * @param newServiceInfo the ServiceInfo that has been updated
     */
    @Subscribe public void processMessagingServiceInfo(TopicMessagingServiceInfo newServiceInfo)
    {
        // The handler receives a new object built from the event, not the event object itself.
        final TopicMessagingServiceInfo serviceInfo = new TopicMessagingServiceInfo(newServiceInfo);
        handleMessagingServiceInfo(serviceInfo);
    }

    /**
     * Processes an arriving <b>directory</b> refresh for a messaging domain.
     *
     * @param newServiceInfo the ServiceInfo that has been updated
     */
    @Subscribe public void processMessagingServiceInfo(QueueMessagingServiceInfo newServiceInfo)
    {
        final QueueMessagingServiceInfo serviceInfo = new QueueMessagingServiceInfo(newServiceInfo);
        handleMessagingServiceInfo(serviceInfo);
    }

    /**
     * Queue-ready events from the dispatcher's bus are passed on unchanged to subscribers.
     */
    @Subscribe public void processReadyQueueStatus(QueueStatusReady queueStatusReady)
    {
        clientChannel.post(queueStatusReady);
    }

    /**
     * Messaging services keep their own watch list and drop repeated states. On UP they get the
     * default dictionary names and dictionary, and the messaging handler recovers their streams.
     * Every state change is posted.
     */
    private void handleMessagingServiceInfo(MessagingServiceInfo newServiceInfo)
    {
        logger.info("Processing Messaging Directory Received Event -> {} <- {} {} {} {}",
                    newServiceInfo.getSourceName(),
                    newServiceInfo.getServiceId(),
                    newServiceInfo.getState(),
                    newServiceInfo.getFieldsName(),
                    newServiceInfo.getEnumsName());

        final Optional<MessagingServiceInfo> optServiceInfo = messagingInfoWatchList.getWatchlistEntry(newServiceInfo);
        MessagingServiceInfo cachedServiceInfo;

        if (optServiceInfo.isPresent()) {
            cachedServiceInfo = optServiceInfo.get();
            // A repeat of the cached state returns here without being posted or recovered.
            if (cachedServiceInfo.getState().equals(newServiceInfo.getState())) {
                // same state, drop
                logger.trace("Same state, dropping.");
                return;
            } else {
                // new state
                messagingInfoWatchList.addMessagingInfo(newServiceInfo);
            }
        } else {
            // add service
            logger.trace("New service: {}", newServiceInfo.getSourceName());
            messagingInfoWatchList.addMessagingInfo(newServiceInfo);
        }

        if (newServiceInfo.getState() == FrameworkServiceInfo.FrameworkServiceState.UP) {
            // Runs before the post, so subscribers see the default dictionary names already set on
            // the service.
            setDictionaryForService(newServiceInfo);
            EMSMessagingHandler.recoverStreamsForService(newServiceInfo);
        }

        clientChannel.post(newServiceInfo);
    }

    // try to use default dictionary, if found return true
    private boolean findDictionaryForService(FrameworkServiceInfo serviceInfo)
    {
        // True only when the service reports the default name pair and a default dictionary is
        // loaded. Example: a service naming FIXFld and FIXEnum that arrives before any default
        // dictionary gets false.
        if (serviceInfo.getEnumsName().equals(enumsName) &&
            serviceInfo.getFieldsName().equals(fieldsName) && (dictionary != null)) {
            logger.trace("Service {} uses default dictionary {} and {}", serviceInfo.getSourceName(), fieldsName, enumsName);
            serviceInfo.setDictionary(dictionary);
            return true;
        } else {
            return false;
        }
    }

    // messaging services always use the default dictionary
    private void setDictionaryForService(MessagingServiceInfo serviceInfo)
    {
        // Overwrites whatever names the service reported; the dictionary set here is null if no
        // default has loaded yet.
        serviceInfo.setEnumsName(enumsName);
        serviceInfo.setFieldsName(fieldsName);
        serviceInfo.setDictionary(dictionary);
    }

    /**
     * Runs once per source name. The first query domain wins, then the second, else the first
     * listed domain, which also registers this consumer as its handler. If domain 17 is listed, it
     * then overrides the mapping, and every non-internal listed domain is registered. Example:
     * domains [d, 17] with d neither a query domain nor internal map to 17 and register d and 17.
     */
    private void setDomainForService(FrameworkServiceInfo serviceInfo)
    {
        if (domainsList.get(serviceInfo.getSourceName()) == null) {
            if (serviceInfo.getDomains().contains(FixDomainTypes.PIXL_QUERY_DOMAIN)) {
                domainsList.put(serviceInfo.getSourceName(), FixDomainTypes.PIXL_QUERY_DOMAIN);

            } else if (serviceInfo.getDomains().contains(FixDomainTypes.FIX_QUERY_DOMAIN)) {
                domainsList.put(serviceInfo.getSourceName(), FixDomainTypes.FIX_QUERY_DOMAIN);

            } else if ((serviceInfo.getDomains() != null) && (serviceInfo.getDomains().size() != 0)) {
                // at this point, the ordering of the domains does actually influence interactions
                domainsList.put(serviceInfo.getSourceName(), serviceInfo.getDomains().get(0));
                dispatcher.setMessageHandler(serviceInfo.getDomains().get(0), this);
            }

            // Overrides whichever domain the chain above chose.
            if (serviceInfo.getDomains().contains(17)) {
                domainsList.put(serviceInfo.getSourceName(), 17);
                // Internal domains are skipped, so this consumer is not registered as their
                // message handler.
                serviceInfo.getDomains().stream()
                           .filter(domain -> !isMessageDomainInternal(domain))
                           .forEach(domain -> dispatcher.setMessageHandler(domain, this));
            }
        }
    }

    private boolean isMessageDomainInternal(int domain)
    {
        // Domains excluded from handler registration: the dictionary domain and 10.
        return domain == DomainTypes.DICTIONARY || domain == 10;
    }

    // this code reissues stream requests for outstanding services
    private void recoverStreamsForService(ReliableServiceInfo serviceInfo)
    {
        ArrayList<Integer> removeStreams = new ArrayList<>();
        ArrayList<ReliableConsumerStreamInfo> newStreams = new ArrayList<>();

        if (!automaticallyRecoverStreams) {
            logger.warn("NOT RECOVERING STREAMS FOR SERVICE " + serviceInfo);
            return;
        }

        consumerWatchList.getStreams()
                         .stream()
                         .filter(streamInfo -> streamInfo.getService().equals(serviceInfo) &&
                                               streamInfo.getState() == StreamInfo.StreamState.CLOSED_RECOVERING)
                         .forEach(streamInfo -> {

                             if (!streamInfo.isPublicStream()) {
                                 logger.info("Attempting to reopen stream {} {}", streamInfo.getUserName(),
                                             serviceInfo.getSourceName());
                                 // The old id is queued for removal before recoverStream replaces
                                 // it on the same object.
                                 removeStreams.add(streamInfo.getStreamId());
                                 ReliableConsumerStreamInfo recoveredStreamInfo = recoverStream(streamInfo);

                                 // Only streams whose service came back UP are re-added; CLOSED
                                 // results are just dropped.
                                 if (recoveredStreamInfo.getState() == StreamInfo.StreamState.PENDING) {
                                     newStreams.add(recoveredStreamInfo);
                                 }
                             } else {
                                 // public streams are not recovered, take them off the list
                                 removeStreams.add(streamInfo.getStreamId());
                             }
                         });

        // Removal runs before addition, so a recovered stream is not taken out again by its old
        // id.
        removeStreams.forEach(consumerWatchList::removeStream);
        newStreams.forEach(consumerWatchList::addStream);
    }

    /**
     * Receives events on the dispatcher's bus that had no other subscriber, and logs them at debug
     * level.
     */
    @Subscribe private void processDeadEvent(DeadEvent deadEvent)
    {
        logger.debug("Dead event {} {}", deadEvent.getEvent(), deadEvent.getSource());
    }

    /**
     * Processes state changes of every channel.<br>
     *
     * @param channelInfo the structure detailing the state of the channel
     */
    @Subscribe public void processChannelInfo(ChannelInfo channelInfo)
    {
        // Guaranteed channels belong entirely to the tunnel handler and are not posted here.
        if (channelInfo.getChannelType() == IEventDispatcher.ChannelType.GUARANTEED) {
            consumerTunnelStreamHandler.processChannelState(channelInfo);
        } else {
            switch (channelInfo.getConnectionState()) {
                // The services are marked down and the private streams kept as CLOSED_RECOVERING,
                // so the next UP directory entry reissues them. The node status handler's queue
                // map is cleared.
                case DOWN_RECOVER:
                    postServiceStates();
                    postStreamRecoveredStates();
                    if (consumerNodeStatusHandler != null) {
                        consumerNodeStatusHandler.clearQueueMap();
                    }
                    clientChannel.post(channelInfo);
                    break;
                // Every stream ends CLOSED, so recoverStreamsForService, which only picks
                // CLOSED_RECOVERING, will not reissue any of them.
                case DOWN:  // cannot retry connection
                    logger.error("Channel is down and will not be recovered.");
                    postServiceStates();
                    postStreamClosedStates();
                    if (consumerNodeStatusHandler != null) {
                        consumerNodeStatusHandler.clearQueueMap();
                    }
                    clientChannel.post(channelInfo);
                    break;
                case UP: // channel is back up
                    logger.trace("Channel is up. Nothing to do yet.");
                    clientChannel.post(channelInfo);
                    break;
                case READY:
                    logger.trace("Channel is ready.");
                    // The flag is set without signalling the condition, so a start() already
                    // waiting is released only by a dictionary event.
                    channelReady = true;
                    clientChannel.post(channelInfo);
                    break;
                default:
                    //ignore
            }
        }
    }

    /**
     * Takes the reliable services from getAndRemoveReliableServices. Only those reporting "NONE"
     * for both dictionary names are set DOWN and posted.
     */
    private void postServiceStates()
    {
        serviceInfoWatchList.getAndRemoveReliableServices()
                            .stream()
                            .filter(serviceInfo -> serviceInfo.getFieldsName().equals("NONE") &&
                                                   serviceInfo.getEnumsName().equals("NONE"))
                            .forEach(serviceInfo -> {
                                serviceInfo.setState(FrameworkServiceInfo.FrameworkServiceState.DOWN);
                                logger.debug("Posting service {} down", serviceInfo.getSourceName());

                                clientChannel.post(serviceInfo);
                            });
    }

    // channel will be recovered, set private streams to recovering
    private void postStreamRecoveredStates()
    {
        ArrayList<ReliableConsumerStreamInfo> removeList = new ArrayList<>();
        ReliableConsumerStreamInfo reliableConsumerStreamInfo;

        for (ReliableConsumerStreamInfo streamInfo : consumerWatchList.getStreams()) {

            if (streamInfo.isPublicStream() || !automaticallyRecoverStreams) {
                streamInfo.setState(StreamInfo.StreamState.CLOSED);
                removeList.add(streamInfo);
            } else {
                streamInfo.setState(StreamInfo.StreamState.CLOSED_RECOVERING);
            }

            reliableConsumerStreamInfo = new ReliableConsumerStreamInfo(streamInfo);
            clientChannel.post(reliableConsumerStreamInfo);
        }

        for (ReliableConsumerStreamInfo streamInfo : removeList) {
            consumerWatchList.removeStream(streamInfo.getStreamId());
        }
    }

    /**
     * Every stream is set CLOSED and posted. Public streams, and all streams when recovery is
     * disabled, are removed after the loop. Private streams stay in the watch list as CLOSED.
     */
    private void postStreamClosedStates()
    {
        ArrayList<ReliableConsumerStreamInfo> removeList = new ArrayList<>();
        ReliableConsumerStreamInfo reliableConsumerStreamInfo;

        for (ReliableConsumerStreamInfo streamInfo : consumerWatchList.getStreams()) {

            if (streamInfo.isPublicStream() || !automaticallyRecoverStreams) {
                streamInfo.setState(StreamInfo.StreamState.CLOSED);
                removeList.add(streamInfo);
            } else {
                streamInfo.setState(StreamInfo.StreamState.CLOSED);
            }

            reliableConsumerStreamInfo = new ReliableConsumerStreamInfo(streamInfo);
            clientChannel.post(reliableConsumerStreamInfo);
        }

        for (ReliableConsumerStreamInfo streamInfo : removeList) {
            consumerWatchList.removeStream(streamInfo.getStreamId());
        }
    }

    /**
     * Registers FIX message classes for four message-type codes by looking up each code's enum
     * value in the MessageType field. A code whose value is -1 is skipped, and a registration
     * failure is logged per type, so the other types still register.
     */
    private void loadFixMessageClasses()
    {
        if (dataDictionaryManager != null) {
            // The two lists are parallel: index j pairs a message-type code with its class. The
            // first maps to QueryStatus and the other three to QueryMessage, so they must stay the
            // same length and order.
            List<String> defaultMessageTypes = Arrays.asList("UT",
                                                             "US",
                                                             "UP",
                                                             "UR");
            List<Class<? extends FixMessage>> defaultMessageClasses =
                    Arrays.asList(QueryStatus.class,
                                  QueryMessage.class,
                                  QueryMessage.class,
                                  QueryMessage.class);

            for (int j = 0; j < defaultMessageTypes.size(); j++) {

                // The value comes from whichever dictionary manager selectDictionaryMode chose, so
                // it can differ between the file and dispatcher dictionaries.
                int qtype = dataDictionaryManager.getEnumValue(FixFieldDictionary.MessageType, defaultMessageTypes.get(j));

                // add in the complex messages, if found
                if (qtype != -1) {
                    try {
                        FixMessageFactory.addMessageClass(qtype, defaultMessageClasses.get(j));
                    } catch (FixDomainException fde) {
                        logger.error("Error installing message type {} for class {} in fix message factory.",
                                     qtype, defaultMessageClasses.get(j));
                    }
                }
            }
        }
    }

}
