/*
 * Bridges a reactor to a selector loop. Depending on the constructor's type string and the
 * configuration, it acts as a consumer that connects out, as a provider that accepts connections,
 * or, when no consumer addresses are configured, only holds the consumer role without connecting.
 * Incoming messages arrive through defaultMsgCallback and go to the first handler registered (via
 * setMessageHandler) for their domain type. Channel events keep a bimap between ChannelInfo and
 * ReactorChannel and are queued to a thread that posts them on an EventBus; service states use a
 * second queue and thread. Sending takes a buffer-backed iterator from getEncodeIterator, then
 * submitMessage or releaseIterator; the usual order is constructor, start(), then shutdown().
 */
package com.dortevan.upa.framework.dispatcher;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.eventbus.EventBus;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.config.IFixDomainConfiguration;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.FileBasedDataDictionaryManager;
import com.dortevan.upa.fdm.dictionary.RWFBasedDataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.framework.client.ProducerTunnelStreamEventReceiver;
import com.dortevan.upa.framework.client.ProducerTunnelStreamHandler;
import com.dortevan.upa.framework.client.TransportBufferPair;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.ProducerTunnelStreamInfo;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.handlers.IEventHandler;
import com.dortevan.upa.rdm.DomainTypes;
import com.dortevan.upa.transport.BindOptions;
import com.dortevan.upa.transport.ConnectionTypes;
import com.dortevan.upa.transport.Error;
import com.dortevan.upa.transport.Server;
import com.dortevan.upa.transport.Transport;
import com.dortevan.upa.transport.TransportBuffer;
import com.dortevan.upa.transport.TransportFactory;
import com.dortevan.upa.transport.TransportReturnCodes;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginRequest;
import com.dortevan.upa.valueadd.reactor.ConsumerRole;
import com.dortevan.upa.valueadd.reactor.DefaultMsgCallback;
import com.dortevan.upa.valueadd.reactor.ProviderRole;
import com.dortevan.upa.valueadd.reactor.Reactor;
import com.dortevan.upa.valueadd.reactor.ReactorAcceptOptions;
import com.dortevan.upa.valueadd.reactor.ReactorCallbackReturnCodes;
import com.dortevan.upa.valueadd.reactor.ReactorChannel;
import com.dortevan.upa.valueadd.reactor.ReactorChannelEvent;
import com.dortevan.upa.valueadd.reactor.ReactorChannelEventCallback;
import com.dortevan.upa.valueadd.reactor.ReactorChannelEventTypes;
import com.dortevan.upa.valueadd.reactor.ReactorChannelInfo;
import com.dortevan.upa.valueadd.reactor.ReactorConnectInfo;
import com.dortevan.upa.valueadd.reactor.ReactorConnectOptions;
import com.dortevan.upa.valueadd.reactor.ReactorDispatchOptions;
import com.dortevan.upa.valueadd.reactor.ReactorErrorInfo;
import com.dortevan.upa.valueadd.reactor.ReactorEvent;
import com.dortevan.upa.valueadd.reactor.ReactorFactory;
import com.dortevan.upa.valueadd.reactor.ReactorMsgEvent;
import com.dortevan.upa.valueadd.reactor.ReactorOptions;
import com.dortevan.upa.valueadd.reactor.ReactorReturnCodes;
import com.dortevan.upa.valueadd.reactor.ReactorSubmitOptions;
import com.dortevan.upa.valueadd.reactor.TunnelStream;
import com.dortevan.upa.valueadd.reactor.TunnelStreamOpenOptions;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Dispatches events from a reactor to the registered handlers. Incoming messages are routed to the handler
 * registered for their domain type.
 */
public class Dispatcher implements IEventDispatcher, ReactorChannelEventCallback, DefaultMsgCallback, Runnable
{
    /**
     * Type string the constructor matches to set up the consumer role and, when addresses are
     * configured, an outgoing connection.
     */
    public static final String SubscriberChannelString = "subscriber";
    /**
     * Type string the constructor matches to set up the provider role and a bound server socket;
     * it requires a non-null producer.
     */
    public static final String ProviderChannelString = "provider";

    /**
     * One error holder reused by the dispatch loop, submit, buffer allocation, buffer release,
     * channel close and tunnel open. Most of these call clear() first, so after a call it holds
     * only the outcome of the most recent operation.
     */
    private final ReactorErrorInfo errorInfo = ReactorFactory.createReactorErrorInfo();
    /**
     * Passed to every dispatch call in run(); nothing in this class changes it from its factory
     * defaults.
     */
    private final ReactorDispatchOptions dispatchOptions = ReactorFactory.createReactorDispatchOptions();

    /**
     * Only one of the two roles is configured per instance. This one is set up for subscriber
     * dispatchers, including those that never connect.
     */
    private final ConsumerRole consumerRole = ReactorFactory.createConsumerRole();
    /**
     * Configured only for provider dispatchers and passed to reactor.accept for every incoming
     * connection.
     */
    private final ProviderRole providerRole = ReactorFactory.createProviderRole();
    /**
     * Collects the primary and backup connect infos in setupConsumerChannel; start() hands it to
     * reactor.connect in client mode.
     */
    private final ReactorConnectOptions consumerConnectOptions = ReactorFactory.createReactorConnectOptions();
    /**
     * Cleared before each submit, so no option from one send carries over into the next.
     */
    private final ReactorSubmitOptions submitOptions = ReactorFactory.createReactorSubmitOptions();
    /**
     * Filled in setupProviderChannel just before Transport.bind and not used afterwards.
     */
    private final BindOptions bindOptions = TransportFactory.createBindOptions();
    /**
     * Reused for every accept; run() clears it and sets the channel tag each time.
     */
    private final ReactorAcceptOptions reactorAcceptOptions = ReactorFactory.createReactorAcceptOptions();

    /**
     * Tracks each buffer handed out through an encode iterator. getEncodeIterator adds an entry,
     * and submitMessage or releaseIterator removes it, so each iterator can be used for exactly
     * one of the two.
     */
    private final ConcurrentHashMap<EncodeIterator,
            TransportBufferPair<ReactorChannel>> transportBufferHashMap = new ConcurrentHashMap<>();

    /**
     * Counts retries per buffer on the retryable-submit path of submitBuffer; an entry exists only
     * while that buffer is being resubmitted.
     */
    private final ConcurrentHashMap<TransportBuffer, Integer> retryCounters = new ConcurrentHashMap<>();
    /**
     * Receives messages whose domain type has no entry in handlers. init() initializes it last,
     * after the roles and channels are set up.
     */
    private final UnSupportedHandler unSupportedHandler = new UnSupportedHandler();
    /**
     * Domain-to-handler pairs, searched front to back, so the first pair registered for a domain
     * wins. Duplicates are kept. The 256 is only the initial capacity.
     */
    private final ArrayList<IntPair<IEventHandler>> handlers = new ArrayList<>(256);

    private final Logger logger = LoggerFactory.getLogger(Dispatcher.class);
    /**
     * The two queue threads post ChannelInfo objects and service states here. Subscribers receive
     * them on the posting queue thread, not on the dispatch thread.
     */
    private final EventBus eventBus = new EventBus();

    /**
     * Shared by every incoming message on the dispatch thread. It is rebound only when a message
     * carries body data.
     */
    private final DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();

    /**
     * Synchronized two-way map. The forward direction turns a caller's ChannelInfo into the
     * channel to send on; the inverse direction finds the ChannelInfo for a channel that raised an
     * event. Because values must be unique, each channel has at most one ChannelInfo.
     */
    private final BiMap<ChannelInfo, ReactorChannel> channelInfoReactorChannelBiMap = Maps.synchronizedBiMap(HashBiMap.create());

    /**
     * Starts as messaging mode; init() switches to client or provider mode only after that side's
     * setup succeeds.
     */
    private DispatcherMode currentMode = DispatcherMode.MESSAGINGMODE;

    private Reactor reactor;
    /**
     * Watches the reactor's own channel, every connected channel (OP_READ) and, in provider mode,
     * the server socket (OP_ACCEPT).
     */
    private Selector selector;
    /**
     * Set by whichever role setup runs: RWF-based for consumers, file-based for providers. Every
     * path through init() that does not throw sets it.
     */
    private DataDictionaryManager dictionaryManager;
    /**
     * Read by the dispatch loop and both queue threads; shutdown() sets it to false to end all
     * three loops.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);
    /**
     * Non-null only in provider mode, which is why addAllowableUserName checks for null.
     */
    private ProviderRDMLoginHandler providerRDMLoginHandler;

    /**
     * Unbounded queue fed by processServiceState and drained by FrameworkServiceStateDispatcher.
     * SERVICE_SHUTDOWN_MARKER is put here to wake a blocked take().
     */
    private final BlockingQueue<FrameworkServiceInfo.FrameworkServiceState> serviceStates =
            Queues.newLinkedBlockingQueue();

    /**
     * Unbounded queue fed by queueChannelInfo from channel events and drained by
     * ChannelEventDispatcher.
     */
    private final BlockingQueue<ChannelInfo> channelStates = Queues.newLinkedBlockingQueue();

    /**
     * Set only by setupProviderRole. The tunnel methods at the end of the class dereference it, so
     * they need a provider-mode dispatcher.
     */
    private ProducerTunnelStreamHandler producerTunnelStreamHandler;
    /**
     * Read by createThread for all three threads that start() creates.
     */
    private boolean useDaemonThreads;

    /**
     * CLIENTMODE is chosen when consumer addresses are configured, PROVIDERMODE when a producer is
     * given, and MESSAGINGMODE otherwise; start() creates no threads in MESSAGINGMODE.
     */
    public enum DispatcherMode
    {
        CLIENTMODE, PROVIDERMODE, MESSAGINGMODE
    }

    ;

    /**
     * Stored in each queued ChannelInfo. UP comes from CHANNEL_UP, READY from CHANNEL_READY, DOWN
     * from CHANNEL_DOWN and DOWN_RECOVER from CHANNEL_DOWN_RECONNECTING.
     */
    public enum ConnectionState
    {
        READY, UP, DOWN, DOWN_RECOVER
    }

    ;

    /**
     * Reusable holder filled only by logChannelInfo, which is synchronized around it. Local
     * variables named channelInfo in other methods are unrelated ChannelInfo objects.
     */
    private final ReactorChannelInfo channelInfo = ReactorFactory.createReactorChannelInfo();

    /**
     * Prefix for the names of the threads created in start(); the consumer or provider setup
     * replaces it from configuration.
     */
    private String nodeName = "DefaultNodeName";

    /**
     * Without a producer, only the subscriber type can succeed; the provider type throws
     * INVALID_ARGUMENT.
     */
    public Dispatcher(String dispatcherType, IFixDomainConfiguration configuration)
            throws FrameworkException, FixDomainException
    {
        init(dispatcherType, configuration, null);
    }

    public Dispatcher(String dispatcherType, IFixDomainConfiguration configuration,
            ProducerTunnelStreamEventReceiver producer)
            throws FrameworkException, FixDomainException
    {
        init(dispatcherType, configuration, producer);
    }

    /**
     * The reactor and selector are created first because channel setup registers channels on the
     * selector. Each branch sets up the role, then the channel, then the mode, so the mode changes
     * only after setup succeeds. An unknown type throws before unSupportedHandler is initialized.
     */
    private void init(String dispatcherType, IFixDomainConfiguration configuration,
            ProducerTunnelStreamEventReceiver producer)
            throws FrameworkException, FixDomainException
    {
        // Tracing is off unless the key is present and true.
        boolean xmlTrace = configuration.getConfigurationBoolean(
                "UPAFramework.Application.XMLTrace").orElse(false);

        // First, create reactor and selector.
        createAndRegisterReactor(xmlTrace);

        useDaemonThreads = configuration.getConfigurationBoolean(
                "UPAFramework.Application.UseDaemonThreads").orElse(false);

        // This is a Java switch on a String, so a null dispatcherType throws NullPointerException
        // here rather than reaching the default branch.
        switch (dispatcherType)
        {
            case SubscriberChannelString:
                Optional<List<String>> optHostList = configuration.getConfigurationStringArray(
                        "UPAFramework.ConsumerChannel.Addresses");
                // Only presence is checked here; setupConsumerChannel reads element 0, so the list
                // must also contain at least one host.
                if (optHostList.isPresent())
                {
                    setupConsumerRole(configuration);
                    setupConsumerChannel(configuration);
                    currentMode = DispatcherMode.CLIENTMODE;
                }
                else
                {
                    // The consumer role is still configured, so its handlers and dictionary
                    // manager exist, but no connect options are built and start() later returns
                    // null.
                    setupConsumerRole(configuration);
                    logger.info("No ADS connection.");
                    currentMode = DispatcherMode.MESSAGINGMODE;
                }
                break;
            case ProviderChannelString:
                // Provider mode needs the producer because setupProviderRole links it to the
                // tunnel stream handler in both directions.
                if (producer != null)
                {
                    setupProviderRole(configuration, producer);
                    setupProviderChannel(configuration);
                    currentMode = DispatcherMode.PROVIDERMODE;
                }
                else
                {
                    throw new FrameworkException("Cannot set up Producer mode with no Producer!",
                            FrameworkException.INVALID_ARGUMENT);
                }
                break;
            default:
                logger.error("Unknown dispatcher type: {}", dispatcherType);
                throw new FrameworkException("Unknown dispatcher type: " + dispatcherType,
                        FrameworkException.INVALID_ARGUMENT);
        }
        // Runs only after a successful branch, since the default branch and the provider branch
        // without a producer throw first.
        unSupportedHandler.initialize(this);
    }

    /**
     * Opens the selector and creates the reactor. It then registers the reactor's own channel for
     * reads, with that channel as the attachment, so run() dispatches the reactor through the same
     * cast as any connected channel.
     */
    private void createAndRegisterReactor(boolean xmlTrace) throws FrameworkException
    {
        ReactorOptions reactorOptions = ReactorFactory.createReactorOptions();
        try
        {
            selector = Selector.open();
        }
        catch (Exception e)
        {
            logger.error("Selector.open() failed: {} ", e.getLocalizedMessage());
            throw new FrameworkException("Error opening selector", FrameworkException.RUNTIME_ERROR);
        }

        if (xmlTrace)
        {
            logger.trace("Enabling XML trace in reactor");
            // Enables the reactor's own XML tracing of messages; that output does not go through
            // this class's logger.
            reactorOptions.enableXmlTracing();
        }

        reactor = ReactorFactory.createReactor(reactorOptions, errorInfo);
        // Failure is detected from the error holder's code, not from a null reactor.
        if (errorInfo.code() != TransportReturnCodes.SUCCESS)
        {
            logger.error("createReactor() failed: {} ", errorInfo.toString());
            throw new FrameworkException("Error creating reactor", FrameworkException.RUNTIME_ERROR);
        }

        try
        {
            reactor.reactorChannel().selectableChannel()
                    .register(selector, SelectionKey.OP_READ, reactor.reactorChannel());
        }
        catch (ClosedChannelException e)
        {
            logger.error("selector register failed: {}", e.getLocalizedMessage());
            throw new FrameworkException("Error registering selector", FrameworkException.RUNTIME_ERROR);
        }
    }

    /**
     * Makes this object the catch-all message callback and the channel-event callback, then
     * attaches login, directory and dictionary handlers. The login request from configuration is
     * used when one exists; otherwise the role's default request is used. It also sets the RWF
     * dictionary manager and reads the node name.
     */
    private void setupConsumerRole(IFixDomainConfiguration configuration)
    {
        consumerRole.defaultMsgCallback(this);
        consumerRole.channelEventCallback(this);

        ConsumerRDMLoginHandler consumerRDMLoginHandler = new ConsumerRDMLoginHandler(this, configuration);
        consumerRole.loginMsgCallback(consumerRDMLoginHandler);

        LoginRequest loginRequest = consumerRDMLoginHandler.getLoginRequest();
        // A null request from the login handler falls back to the role's default login request.
        if (null != loginRequest)
        {
            consumerRole.rdmLoginRequest(loginRequest);
        }
        else
        {
            consumerRole.initDefaultRDMLoginRequest();
        }

        // With no upstream service names configured, the directory handler gets an empty list.
        List<String> upstreamServiceName = configuration.getConfigurationStringArray(
                "UPAFramework.Application.Consumer.UpstreamServiceName").orElse(new ArrayList<>());

        ConsumerRDMDirectoryHandler consumerDirectoryHandler =
                new ConsumerRDMDirectoryHandler(this, upstreamServiceName);
        consumerRole.directoryMsgCallback(consumerDirectoryHandler);
        consumerRole.initDefaultRDMDirectoryRequest();

        // The same manager instance is kept in dictionaryManager and passed to the dictionary
        // handler, so downloaded dictionaries and later resets apply to the same object.
        RWFBasedDataDictionaryManager rwfDictionaryManager = new RWFBasedDataDictionaryManager();
        dictionaryManager = rwfDictionaryManager;

        boolean requestAllDictionaries = configuration
                .getConfigurationBoolean("UPAFramework.DataDictionary.RequestAllServiceDictionaries").orElse(false);

        boolean useRWF = configuration
                .getConfigurationBoolean("UPAFramework.Application.Consumer.DataDictionary.UseRWFDictionary")
                .orElse(false);

        ConsumerRDMDictionaryHandler consumerReactorDictionaryHandler =
                new ConsumerRDMDictionaryHandler(this, rwfDictionaryManager, requestAllDictionaries,
                        useRWF);
        consumerRole.dictionaryMsgCallback(consumerReactorDictionaryHandler);
        consumerRole.dictionaryDownloadMode(0);

        // Used as the thread-name prefix when start() runs in client mode.
        nodeName = configuration.getConfigurationString("UPAFramework.Application.Consumer.StateNodeName",
                "DefaultNodeName");
    }

    /**
     * Builds one connect info per host. Host i is paired with port i, and hosts beyond the last
     * port reuse it. For example, hosts [a, b, c] with ports [p1, p2] give a:p1, b:p2, c:p2.
     * Backups are added only when both lists have more than one entry, so hosts [a, b] with a
     * single port connect only to a:p1.
     */
    private void setupConsumerChannel(IFixDomainConfiguration configuration) throws FrameworkException
    {
        Optional<List<String>> optHostNames = configuration.getConfigurationStringArray(
                "UPAFramework.ConsumerChannel.Addresses");
        Optional<List<String>> optPortNames = configuration.getConfigurationStringArray(
                "UPAFramework.ConsumerChannel.Ports");

        ReactorConnectOptions connectOptions = consumerConnectOptions;
        List<String> hostNames;
        List<String> portNames;

        // Both the address and port keys must be present; presence alone does not ensure either
        // list is non-empty.
        if (!optHostNames.isPresent() || !optPortNames.isPresent())
        {
            throw new FrameworkException("No channel information found in config!", FrameworkException.MISSING_REQUIRED_CONFIG);
        }
        else
        {
            hostNames = optHostNames.get();
            portNames = optPortNames.get();
        }

        // Entry 0 of each list is the primary connection and is added to the connection list
        // first.
        logger.debug("Setting up primary consumer connection: {} {}", hostNames.get(0), portNames.get(0));
        // Defaults: -1 for the reconnect attempt limit, 1,000 for the minimum delay and 60,000 for
        // the maximum delay; the values are passed to the connect options unchanged.
        Integer reconnectAttempts = configuration.getConfigurationInteger(
                "UPAFramework.ConsumerChannel.ReconnectAttemptLimit", -1);
        Integer minDelay = configuration.getConfigurationInteger(
                "UPAFramework.ConsumerChannel.ConnectMinDelay", 1_000);
        Integer maxDelay = configuration.getConfigurationInteger(
                "UPAFramework.ConsumerChannel.ConnectMaxDelay", 60_000);

        connectOptions.reconnectAttemptLimit(reconnectAttempts);
        connectOptions.reconnectMinDelay(minDelay);
        connectOptions.reconnectMaxDelay(maxDelay);

        // The same buffer sizes and input-buffer count are applied to every host, primary and
        // backups alike.
        Integer sendBufferSize = configuration.getConfigurationInteger(
                "UPAFramework.ConsumerChannel.SysSendBufferSize", 6_144);
        Integer recvBufferSize = configuration.getConfigurationInteger(
                "UPAFramework.ConsumerChannel.SysRecvBufferSize", 6_144);
        Integer numInputBuffers = configuration.getConfigurationInteger(
                "UPAFramework.ConsumerChannel.NumInputBuffers", 8_192);

        // Passed to each connect info as its init timeout; the default is 5.
        Integer initTimeout = configuration.getConfigurationInteger(
                "UPAFramework.ConsumerChannel.InitTimeout", 5);
        connectOptions.connectionList().add(
                setupReactorConnectInfo(hostNames.get(0), portNames.get(0), sendBufferSize, recvBufferSize,
                        numInputBuffers,configuration,
                        initTimeout));

        // Optionally set up backup consumer connections if configured.
        if ((hostNames.size() > 1) && (portNames.size() > 1))
        {
            // Starts at 1 because the primary was added above.
            for (int i = 1; i < hostNames.size(); i++)
            {
                logger.trace("Setting up backup consumer connection: {}", hostNames.get(i));

                // A matching port exists for this host.
                if (portNames.size() > i)
                {
                    logger.trace("Port: {}", portNames.get(i));
                    connectOptions.connectionList().add(setupReactorConnectInfo(hostNames.get(i), portNames.get(i),
                            sendBufferSize, recvBufferSize, numInputBuffers, configuration, initTimeout));
                }
                else
                {
                    // More hosts than ports: this host reuses the last configured port.
                    logger.trace("Port: {}", portNames.get(portNames.size() - 1));
                    connectOptions.connectionList().add(setupReactorConnectInfo(hostNames.get(i),
                            portNames.get(portNames.size() - 1), sendBufferSize, recvBufferSize, numInputBuffers,
                            configuration, initTimeout));
                }
            }
        }
    }

    /**
     * Builds the connect info for one host. The RELIABLE tag stored as the user object is what
     * reactorChannelEventCallback later casts from userSpecObj to decide the channel type. Tunnel
     * settings are applied before the buffer sizes, and that step also sets the connection type.
     */
    private ReactorConnectInfo setupReactorConnectInfo(String host, String port, int sendBufferSize,
            int recvBufferSize, int numInputBuffers, IFixDomainConfiguration configuration, int initTimeout)
    {
        ReactorConnectInfo connectInfo = ReactorFactory.createReactorConnectInfo();
        // The protocol version comes from the codec, so both ends of the connection are configured
        // with the same RWF version that the encode and decode iterators use.
        connectInfo.connectOptions().majorVersion(Codec.majorVersion());
        connectInfo.connectOptions().minorVersion(Codec.minorVersion());
        connectInfo.connectOptions().userSpecObject(ChannelType.RELIABLE);
        setupReactorConnectTunnelInfo(connectInfo, configuration);
        connectInfo.connectOptions().sysSendBufSize(sendBufferSize);
        connectInfo.connectOptions().sysRecvBufSize(recvBufferSize);
        connectInfo.connectOptions().numInputBuffers(numInputBuffers);
        connectInfo.initTimeout(initTimeout);

        logger.info("Connecting to host: {}", host);
        connectInfo.connectOptions().unifiedNetworkInfo().address(host);
        // The port string is used as the service name, so it may be a number or a named service.
        connectInfo.connectOptions().unifiedNetworkInfo().serviceName(port);
        return connectInfo;
    }

    /**
     * When a tunneling type is configured, "http" selects HTTP, while "https" and "encrypted" both
     * select ENCRYPTED with the "encrypted" tunneling type. Any other value sets neither field,
     * but the optional tunnel and proxy settings are still applied. Without the key, the
     * connection is a plain socket.
     */
    private void setupReactorConnectTunnelInfo(ReactorConnectInfo connectInfo,
            IFixDomainConfiguration configuration)
    {
        Optional<String> tunnellingType = configuration
                .getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.TunnelingType");

        if (tunnellingType.isPresent())
        {
            switch (tunnellingType.get())
            {
                case "http":
                    connectInfo.connectOptions().tunnelingInfo().tunnelingType("http");
                    connectInfo.connectOptions().connectionType(ConnectionTypes.HTTP);
                    break;
                case "https":
                case "encrypted":
                    connectInfo.connectOptions().tunnelingInfo().tunnelingType("encrypted");
                    connectInfo.connectOptions().connectionType(ConnectionTypes.ENCRYPTED);
                    break;
            }
            // Each optional tunnel setting is copied only when its key is present; absent keys
            // leave the connect options' existing value.
            configuration.getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.ObjectName")
                    .ifPresent(s -> connectInfo.connectOptions().tunnelingInfo().objectName(s));

            configuration.getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.Keystore.File")
                    .ifPresent(s -> connectInfo.connectOptions().tunnelingInfo().KeystoreFile(s));

            configuration.getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.Keystore.Password")
                    .ifPresent(s -> connectInfo.connectOptions().tunnelingInfo().KeystorePasswd(s));

            configuration.getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.SecurityProtocol")
                    .ifPresent(s -> connectInfo.connectOptions().tunnelingInfo().SecurityProtocol(s));

            // Proxy settings are considered only when a tunneling type is configured.
            setupReactorConnectTunnelProxyInfo(connectInfo, configuration);
        }
        else
        {
            connectInfo.connectOptions().connectionType(ConnectionTypes.SOCKET);
        }
    }

    /**
     * Proxy mode is turned on only when a proxy address is configured; the port and each
     * credential field are then copied only if present.
     */
    private void setupReactorConnectTunnelProxyInfo(ReactorConnectInfo connectInfo,
            IFixDomainConfiguration configuration)
    {
        Optional<String> proxyHost = configuration
                .getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.Proxy.Address");

        if (proxyHost.isPresent())
        {
            connectInfo.connectOptions().tunnelingInfo().HTTPproxy(true);
            connectInfo.connectOptions().tunnelingInfo().HTTPproxyHostName(proxyHost.get());

            configuration.getConfigurationInteger("UPAFramework.ConsumerChannel.TunnelInfo.Proxy.Port")
                    .ifPresent(integer -> connectInfo.connectOptions().tunnelingInfo().HTTPproxyPort(integer));

            configuration.getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.Proxy.Username")
                    .ifPresent((s) -> connectInfo.connectOptions().credentialsInfo().HTTPproxyUsername(s));

            configuration.getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.Proxy.Password")
                    .ifPresent((s) -> connectInfo.connectOptions().credentialsInfo().HTTPproxyPasswd(s));

            configuration.getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.Proxy.Domain")
                    .ifPresent((s) -> connectInfo.connectOptions().credentialsInfo().HTTPproxyDomain(s));

            configuration.getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.Proxy.LocalHostname")
                    .ifPresent((s) -> connectInfo.connectOptions().credentialsInfo().HTTPproxyLocalHostname(s));

            configuration.getConfigurationString("UPAFramework.ConsumerChannel.TunnelInfo.Proxy.KRB5FileLocation")
                    .ifPresent((s) -> connectInfo.connectOptions().credentialsInfo().HTTPproxyKRB5configFile(s));
        }
    }

    /**
     * Wires this object and the login, directory and dictionary handlers into the provider role.
     * It requires a non-zero service id and a service name, otherwise it throws
     * MISSING_REQUIRED_CONFIG. The directory and dictionary handlers share one file-based
     * dictionary manager, and the tunnel stream handler is shared between the role and the
     * producer.
     */
    private void setupProviderRole(IFixDomainConfiguration configuration,
            ProducerTunnelStreamEventReceiver producer)
            throws FrameworkException, FixDomainException
    {
        providerRole.defaultMsgCallback(this);
        providerRole.channelEventCallback(this);

        providerRDMLoginHandler = new ProviderRDMLoginHandler(this, configuration);
        providerRole.loginMsgCallback(providerRDMLoginHandler);

        // A default of 0 is treated as not configured, so 0 cannot be used as a real service id.
        int serviceId = configuration.getConfigurationInteger("UPAFramework.Application.Provider.ServiceId", 0);
        if (serviceId == 0)
        {
            throw new FrameworkException("Service Id not configured!", FrameworkException.MISSING_REQUIRED_CONFIG);
        }

        String serviceName = configuration.getConfigurationString("UPAFramework.Application.Provider.Name")
                .orElseThrow(() -> new FrameworkException("Service name not configured!",
                        FrameworkException.MISSING_REQUIRED_CONFIG));

        // Defaults: 6,144 for the maximum tunnel message size and -1 for the number of guaranteed
        // buffers; both go to the tunnel stream handler unchanged.
        int maxTunnelMessageSize = configuration.getConfigurationInteger(
                "UPAFramework.Application.Provider.MaxTunnelStreamMessageSize", 6_144);

        int tunnelGuaranteedBuffers = configuration.getConfigurationInteger(
                "UPAFramework.Application.Provider.NumberTunnelStreamGuaranteedBuffers",
                -1);

        // The field and enum dictionary paths default to relative paths, which are resolved
        // against the process working directory.
        String fields = configuration.getConfigurationString(
                "UPAFramework.Application.Provider.DataDictionary.File").orElse("etc/FDMFixFieldDictionary");
        String enums = configuration.getConfigurationString(
                "UPAFramework.Application.Provider.DataDictionary.Enums").orElse("etc/FDMenumtypes.def");

        FileBasedDataDictionaryManager fileBasedDictionaryManager = new FileBasedDataDictionaryManager(fields, enums);

        ProviderRDMDirectoryHandler providerDirectoryHandler = new ProviderRDMDirectoryHandler(this,
                serviceId, serviceName, fileBasedDictionaryManager);
        providerRole.directoryMsgCallback(providerDirectoryHandler);

        // The file-based manager becomes dictionaryManager, so the final cleanup in run() resets
        // the same dictionaries that the provider handlers serve.
        dictionaryManager = fileBasedDictionaryManager;
        ProviderRDMDictionaryHandler providerDictionaryHandler =
                new ProviderRDMDictionaryHandler(this, fileBasedDictionaryManager);
        providerRole.dictionaryMsgCallback(providerDictionaryHandler);

        // Set up tunnel stream handler.
        producerTunnelStreamHandler =
                new ProducerTunnelStreamHandler(producer, maxTunnelMessageSize,
                        tunnelGuaranteedBuffers);

        // Assign handler to provider.
        providerRole.tunnelStreamListenerCallback(producerTunnelStreamHandler);

        // Assign handler to producer.
        producer.setTunnelStreamHandler(producerTunnelStreamHandler);

        // Used as the thread-name prefix when start() runs in provider mode.
        nodeName = configuration.getConfigurationString("UPAFramework.Application.Provider.Name",
                "DefaultSourceName");
    }

    /**
     * Binds the server socket and registers it for OP_ACCEPT with the Server as the attachment,
     * which run() casts back on acceptable keys. The reactor channel was already registered in
     * createAndRegisterReactor; registering the same channel with the same selector again updates
     * that key's interest set and attachment instead of adding a second key.
     */
    private void setupProviderChannel(IFixDomainConfiguration configuration) throws FrameworkException
    {
        // The bind interface is optional, but the port is required.
        configuration.getConfigurationString("UPAFramework.ProviderChannel.Address")
                .ifPresent(bindOptions::interfaceName);

        String portName = configuration.getConfigurationString("UPAFramework.ProviderChannel.Port")
                .orElseThrow(() -> new FrameworkException("Missing network configuration info!",
                        FrameworkException.MISSING_REQUIRED_CONFIG));

        // Default of 500 guaranteed output buffers; the maximum fragment size is changed only when
        // configured.
        Integer numOutputBuffers = configuration.getConfigurationInteger(
                "UPAFramework.ProviderChannel.GuaranteedOutputBuffers", 500);
        bindOptions.guaranteedOutputBuffers(numOutputBuffers);

        configuration.getConfigurationInteger("UPAFramework.ProviderChannel.MaxFragmentSize")
                .ifPresent(bindOptions::maxFragmentSize);

        bindOptions.majorVersion(Codec.majorVersion());
        bindOptions.minorVersion(Codec.minorVersion());

        bindOptions.protocolType(Codec.protocolType());
        bindOptions.serviceName(portName);

        Error error = TransportFactory.createError();
        // Transport.bind signals failure by returning null, with the reason in error.
        Server server = Transport.bind(bindOptions, error);
        if (server == null)
        {
            logger.error("Error initializing server: {}", error.text());
            throw new FrameworkException("Unable to initialize server socket.", FrameworkException.RUNTIME_ERROR);
        }
        else
        {
            logger.info("Server socket bound on port {}", server.portNumber());
        }

        try
        {
            server.selectableChannel().register(selector, SelectionKey.OP_ACCEPT, server);
        }
        catch (ClosedChannelException e)
        {
            logger.error("selector register failed: {}", e.getLocalizedMessage());
            throw new FrameworkException("Unable to register server selector.", FrameworkException.RUNTIME_ERROR);
        }

        try
        {
            reactor.reactorChannel().selectableChannel()
                    .register(selector, SelectionKey.OP_READ, reactor.reactorChannel());
        }
        catch (ClosedChannelException e)
        {
            logger.error("read selector register failed: {}", e.getLocalizedMessage());
            throw new FrameworkException("Failed to register read selector.", FrameworkException.RUNTIME_ERROR);
        }
    }

    /**
     * Consumers get the RWF-based manager and providers the file-based one; any successfully
     * constructed dispatcher has one.
     */
    public DataDictionaryManager getDataDictionaryManager()
    {
        return dictionaryManager;
    }

    /**
     * Runs on the dispatch thread from inside ReactorChannel.dispatch for every message that no
     * role-specific callback consumed. It rebinds the shared decode iterator, picks the first
     * registered handler for the message's domain (or the unsupported handler), and always returns
     * SUCCESS, so handler failures do not reach the reactor as failures.
     */
    @Override
    public int defaultMsgCallback(ReactorMsgEvent event)
    {
        Msg msg = event.msg();
        // A missing message means the event carries an error; the channel is closed and removed
        // from the map, and SUCCESS is still returned.
        if (msg == null)
        {
            logger.error("Error getting message in defaultMsgCallback: {} {} ", event.errorInfo().error().text(),
                    event.errorInfo().location());

            closeChannel(event);
            return ReactorReturnCodes.SUCCESS;
        }

        // The iterator is reset and bound to the body only when there is body data to decode;
        // otherwise the handler gets the iterator as it is.
        if (msg.encodedDataBody() != null && msg.encodedDataBody().data() != null)
        {
            decodeIterator.clear();
            decodeIterator.setBufferAndRWFVersion(msg.encodedDataBody(), Codec.majorVersion(),
                    Codec.minorVersion());
        }

        IEventHandler service = null;

        // Linear search; the first pair whose domain equals the message's domain type wins.
        for (IntPair<IEventHandler> ip : handlers)
        {
            if (ip.first == msg.domainType())
            {
                service = ip.second;
                break;
            }
        }

        // Look up the channel info for the reactor channel.
        ChannelInfo channelInfo = channelInfoReactorChannelBiMap.inverse().get(event.reactorChannel());

        try
        {
            if (service != null)
            {
                logger.trace("Passing message to service {} Stream {} domain {} class {}",
                        service.toString(), msg.streamId(), msg.domainType(), msg.msgClass());
                service.processMessage(channelInfo, msg, decodeIterator);
            }
            else
            {
                unSupportedHandler.processMessage(channelInfo, msg, decodeIterator);
            }
        }
        catch (FrameworkException fe)
        {
            // Only FrameworkException is caught and logged here.
            logger.error("Caught exception processing message: {}", fe.getMessage());

        }
        return ReactorReturnCodes.SUCCESS;
    }

    @Override
    public EventBus getEventBus()
    {
        return eventBus;
    }

    /**
     * In client and provider modes, it first starts the service-state and channel-event threads so
     * queued events have consumers, then returns the running dispatch thread. Client mode also
     * calls reactor.connect and throws if the result is below SUCCESS; the queue threads already
     * started keep waiting until shutdown() posts their markers. Messaging mode starts nothing and
     * returns null.
     */
    @Override
    public Thread start() throws FrameworkException
    {
        String threadname = "";
        if (currentMode != DispatcherMode.MESSAGINGMODE)
        {
            // The thread names are built from nodeName, for example "DefaultNodeName services"
            // when no name is configured.
            Thread serviceStateThread = createThread(new FrameworkServiceStateDispatcher(),
                    nodeName + " services");
            serviceStateThread.start();

            Thread channelInfoStateThread =
                    createThread(new ChannelEventDispatcher(), nodeName + " channel");
            channelInfoStateThread.start();
        }

        switch (currentMode)
        {
            case CLIENTMODE:
                int ret;
                // Connection attempts are made by the reactor asynchronously; a non-negative
                // return only means the request was accepted, and channel state arrives later
                // through reactorChannelEventCallback.
                if ((ret = reactor.connect(consumerConnectOptions, consumerRole, errorInfo))
                        < TransportReturnCodes.SUCCESS)
                {
                    logger.error("Reactor.connect failed with return code: {}  error = {}", ret,
                            errorInfo.error().text());
                    throw new FrameworkException("Connection failure", FrameworkException.RUNTIME_ERROR);
                }
                threadname = nodeName + " Client Dispatcher";
                logger.info("Started client dispatcher");
                break;
            // The server is already bound and registered, so provider mode only needs the dispatch
            // thread to accept connections.
            case PROVIDERMODE:
                threadname = nodeName + " Provider Dispatcher";
                logger.info("Started provider dispatcher.");
                break;
            // Returning here skips the dispatch thread, so run() never executes in this mode.
            case MESSAGINGMODE:
                logger.info("Not starting dispatcher thread. No ETA mode.");
                return null;
        }

        Thread returnThread = createThread(this, threadname);
        returnThread.start();
        logger.debug("Start is completed.");
        return returnThread;
    }

    /**
     * All three threads are made daemon threads only when configured, so by default they keep the
     * JVM alive until shutdown() stops their loops.
     */
    private Thread createThread(Runnable runnable, String name)
    {
        Thread t = new Thread(runnable, name);
        if (useDaemonThreads)
        {
            t.setDaemon(true);
        }
        return t;
    }

    /**
     * The selector loop. It dispatches readable reactor channels until they have nothing pending
     * and accepts connections on the server key. After the running flag clears or select fails, it
     * shuts down the handlers, then the reactor, then the remaining channels, and finally clears
     * the maps and dictionaries.
     */
    @Override
    public void run()
    {
        Set<SelectionKey> keySet;
        // A 100 ms select timeout lets the loop re-check the running flag roughly every 100 ms
        // even when no channel is active.
        int selectTime = 100;

        for (; running.get(); )
        {
            try
            {
                // Reset on each pass so keys from an earlier select are never processed again.
                keySet = null;

                try
                {
                    int selectRetVal = selector.select(selectTime);
                    // A return of 0 means the timeout passed with nothing ready, so the pass is
                    // skipped.
                    if (selectRetVal > 0)
                    {
                        keySet = selector.selectedKeys();
                    }
                }
                catch (IOException e)
                {
                    logger.error("select failed: {}", e.getLocalizedMessage());
                    // A select failure leaves the loop and goes straight to cleanup even though
                    // the running flag is still true.
                    break;
                }

                if (keySet != null)
                {
                    Iterator<SelectionKey> iter = keySet.iterator();
                    for (; iter.hasNext(); )
                    {
                        SelectionKey key = iter.next();
                        // NIO never removes keys from the selected set itself; without this
                        // removal the same key would come back on the next select.
                        iter.remove();

                        try
                        {
                            if (key.isReadable())
                            {
                                // Each read-registered key has a ReactorChannel attachment: the
                                // reactor's own channel or a connected channel registered in
                                // CHANNEL_UP or FD_CHANGE.
                                ReactorChannel reactorChnl = (ReactorChannel) key.attachment();
                                errorInfo.clear();
                                int ret;
                                // A positive return means more events are queued on this channel,
                                // so dispatch is repeated until it returns SUCCESS or an error;
                                // callbacks such as defaultMsgCallback run inside these calls.
                                while ((ret = reactorChnl.dispatch(dispatchOptions, errorInfo))
                                        > ReactorReturnCodes.SUCCESS)
                                {
                                }

                                if (ret == ReactorReturnCodes.FAILURE)
                                {
                                    // A failure on a channel that is closed or reconnecting is
                                    // expected after a down event and is not logged.
                                    if (reactorChnl.state() != ReactorChannel.State.CLOSED &&
                                            reactorChnl.state() != ReactorChannel.State.DOWN_RECONNECTING)
                                    {
                                        logger.error("ReactorChannel dispatch failed. Trying to continue.");
                                    }
                                }
                            }

                            // Dispatch may have cancelled this key through closeChannel or
                            // cleanupChannel, and isAcceptable on a cancelled key would throw, so
                            // validity is checked first. Only the server key is registered for
                            // OP_ACCEPT.
                            if (key.isValid() && key.isAcceptable())
                            {
                                Server server = (Server) key.attachment();
                                reactorAcceptOptions.clear();
                                // The RELIABLE tag set here is read back as the channel type in
                                // reactorChannelEventCallback.
                                reactorAcceptOptions.acceptOptions().userSpecObject(ChannelType.RELIABLE);
                                reactorAcceptOptions.acceptOptions().nakMount(false);
                                // An accept failure is logged and cleared, and the loop keeps
                                // running.
                                if (reactor.accept(server, reactorAcceptOptions, providerRole, errorInfo) == ReactorReturnCodes.FAILURE)
                                {
                                    logger.error("Reactor accept error, text: {}", errorInfo.error().text());
                                    errorInfo.clear();
                                }
                                else
                                {
                                    logger.info("Accepted client connection.");
                                }
                            }
                        }
                        catch (CancelledKeyException e)
                        {
                            logger.trace("Caught cancelled key exception.");
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // Catching Throwable keeps the selector loop alive after any unexpected error in
                // one pass.
                logger.error("Error in dispatcher execution {} {}", t.getMessage(), t);
            }
        }

        // Reached upon close.

        // First, shut down all handlers.
        logger.info("Shutting down dispatcher handlers.");
        // Handlers are shut down in registration order, once per entry, so a handler registered
        // for two domains is shut down twice; one failure does not stop the rest.
        for (IntPair<IEventHandler> handler : handlers)
        {
            try
            {
                handler.second.shutdown();
            }
            catch (Throwable t)
            {
                logger.error("Error shutting down handler {} {} {}", handler.second, t.getMessage(), t);
            }
        }
        logger.info("Finished shutting down handlers.");

        // After all handlers have been shut down, close the reactor.
        logger.info("Shutting down reactor.");
        int ret = 0;
        try
        {
            errorInfo.clear();
            // The reactor is shut down before the channels still in the map are closed below.
            ret = reactor.shutdown(errorInfo);
        }
        catch (Throwable t)
        {
            logger.error("Error shutting down reactor {} {}", t.getMessage(), t);
        }

        if (ret != TransportReturnCodes.SUCCESS)
        {
            logger.error("Error shutting down reactor {}", errorInfo.toString());
        }
        else
        {
            logger.error("Reactor successfuly shut down.");
        }

        // Close all remaining connections.
        logger.info("Closing all reactor channels.");

        // Closes the channels that never received a down event and so are still in the map.
        for (ReactorChannel channel : channelInfoReactorChannelBiMap.values())
        {
            try
            {
                errorInfo.clear();
                channel.close(errorInfo);
            }
            catch (Throwable t)
            {
                logger.error("Error closing channel {} {}", t.getMessage(), t);
            }
        }

        // Cleanup lookup maps.
        channelInfoReactorChannelBiMap.clear();
        // Dropping these entries does not release any buffers they still refer to.
        transportBufferHashMap.clear();
        // In provider mode this resets the file-based dictionaries; in consumer mode, the
        // downloaded RWF ones.
        dictionaryManager.resetDictionaries();

        logger.info("Finished shutting down reactor.");
    }

    /**
     * The marker is the SHUTDOWN constant itself, so a real SHUTDOWN state sent through
     * processServiceState also matches the identity check and is never posted to the event bus.
     */
    private final static FrameworkServiceInfo.FrameworkServiceState SERVICE_SHUTDOWN_MARKER =
            FrameworkServiceInfo.FrameworkServiceState.SHUTDOWN;

    /**
     * A unique instance compared by identity, so no ChannelInfo built by the callbacks can match
     * it.
     */
    private final static ChannelInfo CHANNEL_SHUTDOWN_MARKER = new ChannelInfo(null, null, null, null);

    /**
     * Clears the running flag, then puts a marker on each queue to wake any queue thread blocked
     * in take(). It does not wait for the threads; the dispatch thread notices the flag within one
     * select timeout and then runs its own cleanup.
     */
    @Override
    public void shutdown()
    {
        running.set(false);

        try
        {
            // Without the markers, a queue thread blocked in take() would never wake to re-check
            // the flag.
            channelStates.put(CHANNEL_SHUTDOWN_MARKER);
        }
        catch (Exception e)
        {
            logger.warn("Error posting channel shutdown marker object: " + e.getMessage(), e);
        }

        try
        {
            serviceStates.put(SERVICE_SHUTDOWN_MARKER);
        }
        catch (Exception e)
        {
            logger.warn("Error posting service shutdown marker object: " + e.getMessage(), e);
        }
    }

    /**
     * Removes the buffer entry before submitting, so each iterator from getEncodeIterator can be
     * submitted at most once; a second submit, or a submit after releaseIterator, throws
     * SUBMIT_FAILED.
     */
    @Override
    public void submitMessage(EncodeIterator encodeIterator) throws FrameworkException
    {
        TransportBufferPair<ReactorChannel> buffer = transportBufferHashMap.remove(encodeIterator);
        if (buffer == null)
        {
            logger.error("Error getting buffer for sending!");
            throw new FrameworkException("Send buffer not found!", FrameworkException.SUBMIT_FAILED);
        }
        submitBuffer(buffer.first, buffer.second);
    }

    /**
     * Submits on the channel that owns the buffer. A fatal failure releases the buffer and throws.
     * A -2 result resubmits recursively, with the retry count kept in retryCounters. Any other
     * return, including positive values, counts as sent.
     */
    private void submitBuffer(TransportBuffer buffer, ReactorChannel channel)
            throws FrameworkException
    {
        // The options are shared and reset on every call, including each recursive retry.
        submitOptions.clear();

        int ret = channel.submit(buffer, submitOptions, errorInfo);
        switch (ret)
        {
            case ReactorReturnCodes.FAILURE:
                logger.error("Fatal error sending message: {}", errorInfo.error().text());
                // The buffer is released before throwing, so the caller does not release it again.
                channel.releaseBuffer(buffer, errorInfo);
                throw new FrameworkException("Unable to send buffer " + errorInfo.error().text(),
                        FrameworkException.SUBMIT_FAILED);

            // Retryable submit failure: resubmit up to 10 times.
            case -2:
                // Trace: the first -2 stores 1 and resubmits; each further -2 increments the
                // count; when the count is already 10, the next -2 throws. That makes 11 submit
                // attempts before SUBMIT_FAILED.
                Integer counter = retryCounters.get(buffer);

                if (counter == null)
                {
                    retryCounters.put(buffer, 1);
                }
                else
                {
                    if (counter == 10)
                    {
                        throw new FrameworkException("Unable to send buffer", FrameworkException.SUBMIT_FAILED);
                    }
                    else
                    {
                        // The remove-then-put pair replaces the count for this buffer with one
                        // more than before.
                        retryCounters.remove(buffer);
                        retryCounters.put(buffer, counter + 1);
                    }
                }

                // Recursion depth grows by one per retry, at most 10 retries deep.
                submitBuffer(buffer, channel);

                // Reached once a nested attempt returns without throwing, so the count for this
                // buffer is dropped.
                retryCounters.remove(buffer);
                break;
            default:
                break;
        }
    }

    /**
     * The queue is unbounded, so put does not wait for space. If the thread is interrupted, the
     * state is dropped and only logged.
     */
    @Override
    public void processServiceState(FrameworkServiceInfo.FrameworkServiceState status)
    {
        try
        {
            serviceStates.put(status);
        }
        catch (InterruptedException ie)
        {
            logger.error("Error enqueueing service state.");
        }
    }

    /**
     * Finds the channel for the caller's ChannelInfo through the bimap and allocates a buffer of
     * the given size on it. An unknown ChannelInfo gives an empty result with no allocation.
     */
    @Override
    public Optional<EncodeIterator> getEncodeIterator(ChannelInfo channelInfo, int size)
    {
        ReactorChannel channel = channelInfoReactorChannelBiMap.get(channelInfo);

        if (channel != null)
        {
            return getEncodeIterator(channel, size);
        }

        logger.error("Passed invalid channel info for retrieving a buffer.");
        return Optional.empty();
    }

    /**
     * Creates a new iterator for each call, binds it to a newly allocated transport buffer with
     * the codec's RWF version, and records the buffer and channel under that iterator. The caller
     * must then pass the iterator to submitMessage or releaseIterator, or the buffer and its map
     * entry stay in place.
     */
    private Optional<EncodeIterator> getEncodeIterator(ReactorChannel channel, int size)
    {
        errorInfo.clear();
        EncodeIterator encodeIterator = CodecFactory.createEncodeIterator();
        encodeIterator.clear();

        // Requests a buffer that is not packed; a null result means allocation failed, with the
        // reason in errorInfo.
        TransportBuffer transportBuffer = channel.getBuffer(size, false, errorInfo);

        if (transportBuffer == null)
        {
            logger.error("Error allocating transport buffer: {}", errorInfo.error().text());
            return Optional.empty();
        }

        encodeIterator.clear();
        encodeIterator.setBufferAndRWFVersion(transportBuffer, Codec.majorVersion(),
                Codec.minorVersion());

        // Recorded only after the buffer is bound, so a failed allocation leaves no entry behind.
        transportBufferHashMap.put(encodeIterator, new TransportBufferPair<>(transportBuffer, channel));
        return Optional.of(encodeIterator);
    }

    /**
     * Precondition: the iterator must come from getEncodeIterator and must not have been submitted
     * or released already. Otherwise remove returns null and the next line throws
     * NullPointerException.
     */
    public void releaseIterator(EncodeIterator encodeIterator)
    {
        TransportBufferPair<ReactorChannel> pair = transportBufferHashMap.remove(encodeIterator);
        errorInfo.clear();
        // The buffer is released on the channel it was taken from, which the pair records.
        int ret = pair.second.releaseBuffer(pair.first, errorInfo);
        if (ret != TransportReturnCodes.SUCCESS)
        {
            logger.error("Error releasing buffer: {}", errorInfo.toString());
        }
    }

    /**
     * Returns the login, source directory and dictionary domains plus one entry per handler
     * registration. For example, two registrations give an array of length 5. Duplicates are not
     * removed, so a handler registered for the login domain makes it appear twice.
     */
    @Override
    public long[] getSupportedMessageDomains()
    {
        // Login, source directory and dictionary domains are always supported.
        long[] domains = new long[3 + handlers.size()];
        domains[0] = DomainTypes.LOGIN;
        domains[1] = DomainTypes.SOURCE;
        domains[2] = DomainTypes.DICTIONARY;

        int j = 3;
        for (IntPair ip : handlers)
        {
            domains[j] = ip.first;
            j++;
        }

        return domains;
    }

    /**
     * Handles channel lifecycle events on the dispatch thread. UP and READY register or refresh
     * the channel in the bimap and queue the new state. DOWN closes the channel and queues DOWN
     * only if the channel was mapped. DOWN_RECONNECTING drops the selector key, resets
     * dictionaries and queues DOWN_RECOVER. FD_CHANGE moves the selector key to the new socket.
     * Unknown types return FAILURE.
     */
    @Override
    public int reactorChannelEventCallback(ReactorChannelEvent reactorChannelEvent)
    {
        // Connect infos and accept options both set the RELIABLE tag as the user object, so this
        // cast matches every channel this class creates.
        ChannelType channelType =
                (ChannelType) reactorChannelEvent.reactorChannel().userSpecObj();

        logger.info("Dispatcher reactorChannelEventCallback {} reactorChannelEventCallback: {}", currentMode,
                ReactorChannelEventTypes.toString(reactorChannelEvent.eventType()));

        switch (reactorChannelEvent.eventType())
        {
            case ReactorChannelEventTypes.CHANNEL_UP:

                try
                {
                    // Registers the new channel for reads with the channel as the attachment, so
                    // run() dispatches it from now on.
                    reactorChannelEvent.reactorChannel().selectableChannel().register(
                            selector, SelectionKey.OP_READ,
                            reactorChannelEvent.reactorChannel());
                    ChannelInfo channelInfo = new ChannelInfo(currentMode, ConnectionState.UP,
                            reactorChannelEvent.reactorChannel(), channelType);

                    logger.debug("New channel. Hashcode: {}", reactorChannelEvent.reactorChannel().hashCode());
                    // With Guava's forcePut, any existing entry for the same channel is removed
                    // first, which keeps each channel mapped from exactly one ChannelInfo.
                    channelInfoReactorChannelBiMap.forcePut(channelInfo, reactorChannelEvent.reactorChannel());

                    // Logging runs before the event is queued.
                    logChannelInfo(reactorChannelEvent);
                    queueChannelInfo(channelInfo);
                }
                catch (ClosedChannelException e)
                {
                    logger.error("selector register failed: {}", e.getLocalizedMessage());
                    // If the channel is already closed, it is not added to the map and no UP event
                    // is queued.
                    return ReactorCallbackReturnCodes.FAILURE;
                }
                break;
            case ReactorChannelEventTypes.CHANNEL_DOWN:
                // The two modes differ only in log level; the handling below is the same.
                if (currentMode == DispatcherMode.PROVIDERMODE)
                {
                    logger.info("Provider channel down: {} : {} : {}",
                            reactorChannelEvent.eventType(),
                            reactorChannelEvent.errorInfo().error().text(),
                            reactorChannelEvent.errorInfo().code());
                }
                else
                {
                    logger.error("Consumer channel down: {} : {} : {}",
                            reactorChannelEvent.eventType(),
                            reactorChannelEvent.errorInfo().error().text(),
                            reactorChannelEvent.errorInfo().code());
                }

                // closeChannel reports whether the channel was still mapped, which prevents a
                // second DOWN for a channel that has already been removed.
                boolean existingChannel = closeChannel(reactorChannelEvent);
                // In provider mode the dictionaries come from files and are kept; consumer modes
                // reset them so they are downloaded again.
                if (existingChannel && currentMode != DispatcherMode.PROVIDERMODE)
                {
                    dictionaryManager.resetDictionaries();
                }

                ChannelInfo channelInfo = new ChannelInfo(currentMode, ConnectionState.DOWN,
                        reactorChannelEvent.reactorChannel(), channelType);

                // A channel that was never mapped, or was already removed, produces no queued
                // event.
                if (existingChannel)
                {
                    queueChannelInfo(channelInfo);
                }
                break;
            case ReactorChannelEventTypes.CHANNEL_READY:
            {
                channelInfo =
                        new ChannelInfo(currentMode, ConnectionState.READY,
                                reactorChannelEvent.reactorChannel(), channelType);
                // Replaces the UP entry for the same channel, so lookups by channel now return
                // this READY info.
                channelInfoReactorChannelBiMap.forcePut(channelInfo, reactorChannelEvent.reactorChannel());
                queueChannelInfo(channelInfo);
            }
            break;
            case ReactorChannelEventTypes.CHANNEL_DOWN_RECONNECTING:
                logger.error("{} {} channel down reconnecting", currentMode, channelType);
                // Only the selector key is cancelled; the channel is not closed because the
                // reactor is reconnecting it.
                cleanupChannel(reactorChannelEvent);
                // Reset in every mode, including provider mode, unlike the DOWN branch.
                dictionaryManager.resetDictionaries();

                channelInfo = new ChannelInfo(currentMode, ConnectionState.DOWN_RECOVER,
                        reactorChannelEvent.reactorChannel(), channelType);
                // Removal uses the freshly built DOWN_RECOVER object as the key.
                channelInfoReactorChannelBiMap.remove(channelInfo);
                queueChannelInfo(channelInfo);
                break;
            case ReactorChannelEventTypes.FD_CHANGE:
            {
                logger.error("FD Change for Channel {} Change - Old Channel: {} New Channel: {} ",
                        channelType,
                        reactorChannelEvent.reactorChannel().oldSelectableChannel(),
                        reactorChannelEvent.reactorChannel().selectableChannel());
                // The old and new steps are in separate try blocks, so a failure to cancel the old
                // key, including a null key when it was never registered here, still lets the new
                // channel be registered.
                try
                {
                    // Remove old fd from selector
                    SelectionKey key =
                            reactorChannelEvent.reactorChannel().oldSelectableChannel().keyFor(selector);
                    key.cancel();
                }
                catch (Exception e)
                {
                    logger.error("Error removing channel key from selector {}", e.getMessage());
                }
                // A failed registration of the new socket is reported to the reactor as FAILURE.
                try
                {
                    // Add new fd to selector
                    reactorChannelEvent.reactorChannel().selectableChannel().register(
                            selector, SelectionKey.OP_READ,
                            reactorChannelEvent.reactorChannel());
                }
                catch (Exception e)
                {
                    logger.error("selector register failed: {}", e.getLocalizedMessage());
                    return ReactorCallbackReturnCodes.FAILURE;
                }
            }
            break;
            // Event types not listed above are logged and rejected.
            default:
                logger.error("Unknown {} Channel event! {}", channelType,
                        reactorChannelEvent.eventType());
                return ReactorCallbackReturnCodes.FAILURE;
        }

        return ReactorCallbackReturnCodes.SUCCESS;
    }

    /**
     * Synchronized because it fills the shared channelInfo holder field; a failed info query skips
     * logging.
     */
    private synchronized void logChannelInfo(ReactorChannelEvent event)
    {
        channelInfo.clear();
        errorInfo.clear();

        if (event.reactorChannel().info(channelInfo, errorInfo) != TransportReturnCodes.SUCCESS)
        {
            logger.error("Unable to get channel info for logging.");
            return;
        }

        logger.info("New channel.\n"
                        + "Guaranteed output buffers: {}\n"
                        + "Max fragment size: {}\n"
                        + " Max output buffers: {}\n"
                        + "Num input buffers: {}\n"
                        + "Ping timeout: {}\n"
                        + "Sys recv buffer size: {}\n"
                        + "Sys send buffer size: {}\n\n",
                channelInfo.channelInfo().guaranteedOutputBuffers(),
                channelInfo.channelInfo().maxFragmentSize(),
                channelInfo.channelInfo().maxOutputBuffers(),
                channelInfo.channelInfo().numInputBuffers(),
                channelInfo.channelInfo().pingTimeout(),
                channelInfo.channelInfo().sysRecvBufSize(),
                channelInfo.channelInfo().sysSendBufSize());
    }

    /**
     * Opens a tunnel stream on the channel mapped to channelInfo. An unmapped channel is ignored,
     * and an open failure is only logged, so the caller gets no error either way.
     */
    public void openTunnelStream(ChannelInfo channelInfo, TunnelStreamOpenOptions tunnelStreamOptions)
    {
        ReactorChannel channel = channelInfoReactorChannelBiMap.get(channelInfo);
        if (channel == null)
        {
            logger.error("Attempt to reopen stream on missing channel.");
            return;
        }
        errorInfo.clear();
        int ret = channel.openTunnelStream(tunnelStreamOptions, errorInfo);

        if (ret != ReactorReturnCodes.SUCCESS)
        {
            logger.error("Error opening tunnel stream {} {}", ReactorReturnCodes.toString(ret), errorInfo.toString());
        }
    }

    /**
     * The queue is unbounded, so put does not wait. On interrupt the channel state is dropped and
     * only logged.
     */
    private void queueChannelInfo(ChannelInfo info)
    {
        try
        {
            channelStates.put(info);
        }
        catch (InterruptedException ie)
        {
            logger.error("Error enqueueing channel info.");
        }
    }

    /**
     * Appends a pair to the domain list. A null handler or a domain of -1 is ignored. Repeated
     * domains are kept, but dispatch uses only the first match.
     */
    @Override
    public void setMessageHandler(int aMessageDomain, IEventHandler aSubscriber)
    {
        if (aSubscriber == null)
        {
            return;
        }

        if (aMessageDomain != -1)
        {
            handlers.add(new IntPair(aMessageDomain, aSubscriber));
        }
    }

    /**
     * Removes the channel from the map, cancels its selector key and closes it. The return value
     * tells whether the channel was mapped before, which the CHANNEL_DOWN branch uses to decide
     * whether to queue an event and reset dictionaries.
     */
    private boolean closeChannel(ReactorEvent event)
    {
        // Removing through the inverse view finds the entry by channel, whatever its ChannelInfo
        // key is.
        boolean existingChannel = channelInfoReactorChannelBiMap.inverse().remove(event.reactorChannel()) != null;

        // Events built for closures have an error holder whose text may be null, so the text is
        // logged only when present.
        if (event.errorInfo() != null && event.errorInfo().error().text() != null)
        {
            logger.info("Error closing channel. Error text: {}", event.errorInfo().error().text());
        }
        logger.info("Closing Channel {}", event.reactorChannel().selectableChannel());

        cleanupChannel(event);

        // close channel
        errorInfo.clear();
        int ret;
        // The close result is only logged, so the caller still gets the map-membership result even
        // if the close fails.
        if ((ret = event.reactorChannel().close(errorInfo)) != ReactorReturnCodes.SUCCESS)
        {
            logger.error("Error closing channel: {} {}", ReactorReturnCodes.toString(ret), errorInfo.error().text());
        }
        return existingChannel;
    }

    /**
     * Cancels this channel's selector key so run() no longer dispatches it. Any exception,
     * including a null key for a channel never registered with this selector, is ignored.
     */
    private void cleanupChannel(ReactorEvent event)
    {
        try
        {
            // Remove fd from selector
            SelectionKey key = event.reactorChannel().selectableChannel().keyFor(selector);
            key.cancel();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Empty when the channel has no entry, for example after a DOWN or DOWN_RECONNECTING event.
     */
    @Override
    public Optional<ChannelInfo> getChannelInfo(ReactorChannel channel)
    {
        return Optional.ofNullable(channelInfoReactorChannelBiMap.inverse().get(channel));
    }

    /**
     * In consumer modes there is no provider login handler, so the name is ignored.
     */
    public void addAllowableUserName(String name)
    {
        if (providerRDMLoginHandler != null)
        {
            providerRDMLoginHandler.addAllowableUserName(name);
        }
    }

    /**
     * The four tunnel methods delegate to the tunnel stream handler, which exists only in provider
     * mode.
     */
    public void submitTunnelMessage(SubStreamInfo subStreamInfo, FrameworkMessage frameworkMessage,
            FrameworkMessageEncoder frameworkMessageEncoder) throws FrameworkException
    {
        producerTunnelStreamHandler.submitTunnelMessage(subStreamInfo, frameworkMessage, frameworkMessageEncoder);
    }

    public void submitTunnelMessage(TunnelStream tunnelStream, Msg msg)
            throws FrameworkException
    {
        producerTunnelStreamHandler.submitTunnelMessage(tunnelStream, msg);
    }

    public void acceptTunnelStream(ProducerTunnelStreamInfo producerTunnelStreamInfo)
    {
        producerTunnelStreamHandler.acceptTunnelStream(producerTunnelStreamInfo);
    }

    public void rejectTunnelStream(ProducerTunnelStreamInfo producerTunnelStreamInfo)
    {
        producerTunnelStreamHandler.rejectTunnelStream(producerTunnelStreamInfo);
    }

    /**
     * Runs on the "services" thread. It takes states from the queue, posts every state except the
     * marker to the event bus, and catches errors for each state so one bad subscriber does not
     * stop the loop.
     */
    private class FrameworkServiceStateDispatcher implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                // The flag is checked only after take() returns, so the marker posted by
                // shutdown() is what lets this loop end.
                for (; running.get(); )
                {
                    try
                    {
                        // Blocks until a state or the shutdown marker arrives.
                        FrameworkServiceInfo.FrameworkServiceState state = serviceStates.take();

                        if (SERVICE_SHUTDOWN_MARKER == state)
                        {
                            logger.info("Processing service shutdown marker {}", state);
                        }
                        else
                        {
                            logger.debug("Processing service state {}", state);
                            // Subscribers run on this thread as part of the post.
                            eventBus.post(state);
                        }
                    }
                    catch (Throwable t)
                    {
                        logger.error("Error processing service state execution {} {}", t.getMessage(), t);
                    }
                }
            }
            catch (Exception e)
            {
                logger.warn("Exception processing message from Q.", e);
            }
        }
    }

    /**
     * Runs on the "channel" thread. Each queued ChannelInfo is posted to the event bus, then
     * passed to the tunnel stream handler in provider mode, in the order the channel events were
     * queued.
     */
    private class ChannelEventDispatcher implements Runnable
    {
        @Override
        public void run()
        {
            try
            {
                for (; running.get(); )
                {
                    try
                    {
                        // Blocks until a channel state or the shutdown marker arrives.
                        ChannelInfo channelInfo = channelStates.take();
                        if (CHANNEL_SHUTDOWN_MARKER == channelInfo)
                        {
                            logger.info("Processing channel shutdown marker");
                        }
                        else
                        {
                            logger.debug("Processing channel info {}", channelInfo);
                            // Event-bus subscribers see the new state before the tunnel stream
                            // handler does.
                            eventBus.post(channelInfo);

                            // The handler exists only in provider mode; consumers skip this step.
                            if (null != producerTunnelStreamHandler)
                            {
                                producerTunnelStreamHandler.processChannelState(channelInfo);
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        logger.error("Error processing channel event execution {} {}", t.getMessage(), t);
                    }
                }
            }
            catch (Exception e)
            {
                logger.warn("Exception processing message from queue.", e);
            }
        }
    }
}
