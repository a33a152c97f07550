/*
 * Connects to an EMS message server through JNDI and JMS, and moves encoded framework messages to
 * and from its queues on two worker threads. The writer thread owns the connection: when the
 * channel is down it connects, announces the configured queues and then sends messages that
 * callers have encoded and queued via submitMessage. The JMS provider calls onMessage, which
 * copies each bytes message into a read queue; the reader thread decodes it and passes it to the
 * decoder and dispatcher registered for the matching stream. The channelUp flag, lock and
 * condition make start() block until the writer has a live session, so openMessagingStream and
 * submitMessage need start() to have returned. Connection failures reported through onException
 * close everything, and the writer reconnects on its next loop pass.
 */
package com.dortevan.upa.framework.client;

import com.google.common.collect.Queues;
import com.google.common.eventbus.EventBus;
import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.fdm.config.IFixDomainConfiguration;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderMap;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderPool;
import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FrameworkMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.FrameworkMessage;
import com.dortevan.upa.fdm.utils.ThreadSafeObjectPool;
import com.dortevan.upa.fdm.utils.Tuple;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.MessagingLists;
import com.dortevan.upa.framework.events.MessagingServiceInfo;
import com.dortevan.upa.framework.events.MessagingStreamInfo;
import com.dortevan.upa.framework.events.QueueMessagingServiceInfo;
import com.dortevan.upa.framework.events.QueueMessagingStreamInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as both the message listener for every queue consumer it creates and the exception listener
 * for its connection, so both JMS callbacks run on provider threads.
 */
class EMSMessagingHandler implements MessageListener, ExceptionListener {

    /**
     * Default JNDI name of the queue connection factory, used when the configuration gives none.
     */
    private static final String DefaultFactoryProperty = "com.tfn.autex.TargetQueueConnectionFactory";
    private static final Logger logger = LoggerFactory.getLogger(EMSMessagingHandler.class);
    private static final String EMSUndeliverableFlag = "JMS_TIBCO_PRESERVE_UNDELIVERED";
    /* The JMS connection */
    private Connection jmsConnection;
    /**
     * Created with no destination in startJMSConnection; each send names the destination taken
     * from the message itself.
     */
    private MessageProducer messageProducer;
    private Context frameworkContext;
    private Session session;
    private EventBus clientEventbus;
    private EventBus dispatcherEventbus;
    private Consumer consumer;
    private IFixDomainConfiguration fixDomainConfiguration;

    /* Queue destinations, message consumers and encoder information */
    private final Map<String, Queue> queueMessageDestinations = new HashMap<>();
    /**
     * Receivers keyed by queue name, filled by openMessagingStream and closed in shutdownJMS and
     * closeMessagingStream.
     */
    private final Map<String, MessageConsumer> queueMessageConsumers = new HashMap<>();
    /**
     * One reusable encoder buffer and iterator per destination, filled when a queue is first
     * looked up, so getBytesMessage finds tools for every destination that
     * prepareQueueMessageDestination has returned.
     */
    private final Map<Destination, EncodeTools> messageEncodeTools = new HashMap<>();
    /**
     * Streams keyed by queue name; ReadDispatcher finds the target stream here from the QueueName
     * property of each incoming message.
     */
    private final MessagingStreamWatchList messagingStreamWatchList = new MessagingStreamWatchList();
    /**
     * Maps stream ids to the decoder and dispatcher used for them, starting from the one given to
     * the constructor.
     */
    private final DecoderAndDispatcherWatchList decoderAndDispatcherWatchList;
    private DataDictionaryManager dataDictionaryManager;
    /* Flags, buffers and threading info */
    private final AtomicBoolean channelUp = new AtomicBoolean(false);
    /**
     * Cleared by shutdown() so the writer loop ends; set true again when WriteDispatcher starts.
     */
    private final AtomicBoolean writerRunning = new AtomicBoolean(false);
    /**
     * Cleared by shutdown() so the reader loop ends; set true again when ReadDispatcher starts.
     */
    private final AtomicBoolean readerRunning = new AtomicBoolean(false);
    /**
     * Guards connectReady; startJMSConnection signals under this lock and start() waits under it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled once a session and producer exist and the connection has started, waking start().
     */
    private final Condition connectReady = lock.newCondition();
    /* JMS Configuration information */
    private static final String emsProviderContextFactory = "com.tibco.tibjms.naming.TibjmsInitialContextFactory";
    /**
     * Defaults for the JMS and JNDI credentials, replaced in the constructor when the
     * configuration has values.
     */
    private String userName = "txuser";
    private String password = "CHANGE_ME";
    private String factoryProperty = DefaultFactoryProperty;
    /* Destination properties */
    private static final String QueueNameProperty = "QueueName";
    private static final String SenderNameProperty = "SenderName";
    /* Reconnect Information */
    private Integer maxRetries = 25;
    /**
     * Milliseconds slept between reconnect waits; together with maxRetries this sets the pause
     * after each failed connection attempt.
     */
    private Integer retryTimer = 500;
    /* EMS Buffer Configuration */
    private Integer sendBufferSize;
    /**
     * Pre-filled pool of fixed-size send buffers, one per configured input buffer; messages too
     * big for these get their own buffer instead.
     */
    private final ThreadSafeObjectPool<ByteBuffer> sendBufferPool;
    /**
     * Pre-filled pool of decode iterators, messages and buffers, taken by ReadDispatcher for each
     * incoming message.
     */
    private final ThreadSafeObjectPool<DecodeTools> decodeToolsPool;
    /* Queues to process incoming and outgoing messages */
    private final BlockingQueue<Tuple<BytesMessage, ByteBuffer>> writeMessageQueue = Queues.newLinkedBlockingQueue();
    /**
     * Holds copied incoming messages from onMessage until ReadDispatcher decodes them, so JMS
     * callback threads never decode.
     */
    private final BlockingQueue<MessageData> readMessageQueue = Queues.newLinkedBlockingQueue();
    /**
     * Reads the connection, retry and buffer settings, then fills both pools before building the
     * JNDI context. With the defaults of 8192 buffers of 6144 bytes the send pool alone holds 8192
     * × 6144 = 50,331,648 bytes up front. A NamingException from the context is logged and
     * rethrown as a FrameworkException, so no handler is built without a context.
     */
    EMSMessagingHandler(final IFixDomainConfiguration fixDomainConfiguration,
                        final Consumer consumer, final EventBus clientEventbus,
                        final EventBus dispatcherEventbus, final DataDictionaryManager dataDictionaryManager,
                        final StreamDecoderAndDispatcher decoderAndDispatcher)
            throws FrameworkException {
        try {
            this.clientEventbus = clientEventbus;
            this.dispatcherEventbus = dispatcherEventbus;
            this.consumer = consumer;
            this.decoderAndDispatcherWatchList = new DecoderAndDispatcherWatchList(decoderAndDispatcher);
            this.fixDomainConfiguration = fixDomainConfiguration;
            this.dataDictionaryManager = dataDictionaryManager;
            /* Configuration parameters */
            factoryProperty = fixDomainConfiguration.getConfigurationString("UPAFramework.Application.Consumer.EMS.ConnectionFactory", DefaultFactoryProperty);
            userName = fixDomainConfiguration.getConfigurationString("UPAFramework.Application.Consumer.EMS.Username", userName);
            password = fixDomainConfiguration.getConfigurationString("UPAFramework.Application.Consumer.EMS.Password", password);
            maxRetries = fixDomainConfiguration.getConfigurationInteger("UPAFramework.Application.Consumer.EMS.MaxRetries", maxRetries);
            retryTimer = fixDomainConfiguration.getConfigurationInteger("UPAFramework.Application.Consumer.EMS.RetryTimer", retryTimer);
            sendBufferSize = fixDomainConfiguration.getConfigurationInteger("UPAFramework.ConsumerChannel.SysSendBufferSize", 6144);
            Integer numInputBuffers = fixDomainConfiguration.getConfigurationInteger("UPAFramework.ConsumerChannel.NumInputBuffers", 8192);
            sendBufferPool = new ThreadSafeObjectPool<>(numInputBuffers);
            for (int j = 0; j < numInputBuffers; j++) {
                sendBufferPool.returnObject(ByteBuffer.allocate(sendBufferSize));
            }
            /* Prepare the decoding tools cache */
            decodeToolsPool = new ThreadSafeObjectPool<>(numInputBuffers);
            for (int j = 0; j < numInputBuffers; j++) {
                decodeToolsPool.returnObject(new DecodeTools());
            }
            /* Prepare the initial JNDI context */
            getInitialContext(fixDomainConfiguration);
        } catch (NamingException ne) {
            logger.error("Exception while resolving JMS bindings: {}", ne);
            throw new FrameworkException(ne);
        }
    }

    /**
     * Private method to create the JNDI initial context used to look up EMS objects.
     *
     * @param fixDomainConfiguration Contains all parameters needed to connect to the EMS server
     */
    private void getInitialContext(IFixDomainConfiguration fixDomainConfiguration)
            throws NamingException {
        // A factory named in the JVM system property takes precedence over the EMS default; the
        // provider URL is set only if configured, otherwise the factory's own default applies.
        Hashtable env = new Hashtable();
        String factoryProperty = System.getProperty(Context.INITIAL_CONTEXT_FACTORY);
        if (factoryProperty == null) {
            env.put(Context.INITIAL_CONTEXT_FACTORY, emsProviderContextFactory);
        } else {
            env.put(Context.INITIAL_CONTEXT_FACTORY, factoryProperty);
        }
        fixDomainConfiguration.getConfigurationString("UPAFramework.Application.Consumer.EMS.URL")
                .ifPresent(url -> env.put(Context.PROVIDER_URL, url));
        env.put(Context.SECURITY_PRINCIPAL, userName);
        env.put(Context.SECURITY_CREDENTIALS, password);
        logger.debug("Getting initial context");
        frameworkContext = new InitialContext(env);
        logger.debug("Got initial context");
    }

    /**
     * Starts the writer and reader threads and waits until the JMS channel is up.
     *
     * @return the writer thread
     */
    public Thread start() {
        /* The ems writer thread. */
        Thread writeThread = new Thread(new WriteDispatcher(),
                consumer.getNodeName() + " ems writer");
        // The writer thread starts first because it makes the connection that the wait below
        // depends on.
        writeThread.start();
        /* The ems reader thread. */
        Thread readThread = new Thread(new ReadDispatcher(),
                consumer.getNodeName() + " ems reader");
        // The reader can start before the connection exists; it just blocks on the empty read
        // queue.
        readThread.start();
        /* wait for jms connection to be established */
        lock.lock();
        try {
            // Loops rather than waiting once so a spurious wakeup cannot end the wait before
            // channelUp is true.
            while (!channelUp.get()) {
                connectReady.await();
            }
        } catch (InterruptedException ie) {
            logger.error("Consumer start() interrupted.");
        } finally {
            lock.unlock();
        }
        // Reached also after an interruption, in which case the channel may still be down when
        // start() returns.
        logger.debug("Consumer is ready. Returning Thread from start()");
        return writeThread;
    }

    /**
     * Create the connection, session and producer for the EMS server and signal
     * any threads waiting for the channel to come up.
     */
    void startJMSConnection() {
        // Runs on the writer thread; on a missing factory or any JNDI or JMS error it logs and
        // returns with channelUp still false, so WriteDispatcher tries again on its next pass.
        try {
            logger.debug("Looking up ConnectionFactory");
            QueueConnectionFactory queueConnectionFactory =
                    (QueueConnectionFactory) frameworkContext.lookup(factoryProperty);
            if (queueConnectionFactory == null) {
                logger.error("No Connection Factory in Namespace. JMS is inactive.");
                return;
            }
            logger.debug("Calling connect()");
            connect(queueConnectionFactory);
            logger.debug("Returning from connect.");
            // Absent configuration means a non-transacted session; acknowledgement is automatic
            // either way.
            Boolean transacted = fixDomainConfiguration.getConfigurationBoolean("UPAFramework.Application.Consumer.EMS.TransactedSession")
                    .orElse(false);
            logger.info("JMS Session transacted: {}. Creating session.", transacted);
            session = jmsConnection.createSession(transacted,
                    Session.AUTO_ACKNOWLEDGE);
            // Create a no-destination producer.  The destination is given on
            // each send instead.
            messageProducer = session.createProducer(null);
            logger.info("Starting JMS channel");
            jmsConnection.start();
            logger.debug("Started");
            // The flag is set before signalling, so a waiter woken by signalAll sees it true and
            // leaves its loop.
            channelUp.set(true);
            lock.lock();
            try {
                logger.debug("Signalling wait-ers");
                connectReady.signalAll();
            } finally {
                lock.unlock();
            }
        } catch (NamingException ne) {
            logger.error("Exception while resolving topics and queues {}", ne);
        } catch (JMSException jmse) {
            logger.error("Exception while starting JMS {}", jmse);
        }
    }

    /**
     * Private method to create the connection. This method should not be called if a connection is already active.
     *
     * @param queueConnectionFactory The connection factory to use as a base for the connection.
     */
    private void connect(QueueConnectionFactory queueConnectionFactory) {
        // Keeps trying until createConnection succeeds; there is no give-up path, so this call can
        // block the writer thread indefinitely.
        AtomicBoolean isConnected = new AtomicBoolean(false);
        while (!isConnected.get()) {
            try {
                logger.debug("Creating connection with {}", userName);
                jmsConnection = queueConnectionFactory.createConnection(userName, password);
                jmsConnection.setExceptionListener(this);
                isConnected.set(true);
            } catch (JMSException jmse) {
                // After each failed attempt it sleeps maxRetries times for retryTimer ms before
                // the next try; with the defaults that is 25 × 500 = 12,500 ms. Interrupts only
                // shorten a single sleep.
                int retries = 0;
                while (retries < maxRetries) {
                    logger.error("Error connecting: \n{}\n", jmse);
                    try {
                        Thread.sleep(retryTimer);
                    } catch (InterruptedException ie) {
                        logger.trace("Interrupted during reconnect attempt.");
                    } finally {
                        retries++;
                    }
                }
            }
        }
    }

    /**
     * Private method to mark the streams as recovering and close the producer,
     * consumers, session and connection.
     */
    private void shutdownJMS() {
        // Listeners learn the service is down and every tracked stream becomes CLOSED_RECOVERING
        // before any JMS object is closed.
        publishQueues(FrameworkServiceInfo.FrameworkServiceState.DOWN);
        for (MessagingStreamInfo streamInfo : messagingStreamWatchList.getStreams()) {
            streamInfo.setState(StreamInfo.StreamState.CLOSED_RECOVERING);
            clientEventbus.post(streamInfo);
        }
        // Each close has its own handlers so a failure in one still lets the consumers, session
        // and connection be closed.
        try {
            messageProducer.close();
        } catch (JMSException jmse) {
            logger.error("Error closing producer : \n{}\n", jmse);
        } catch (RuntimeException re) {
            logger.error("EMS threw a non-JMS exception! {}", re);
        }
        // Consumers stay in the map after closing; openMessagingStream replaces an entry when the
        // same queue is opened again.
        for (MessageConsumer messageConsumer : queueMessageConsumers.values()) {
            try {
                logger.info("Shutting down message consumer: \n{}\n", messageConsumer.toString());
                messageConsumer.close();
            } catch (JMSException jmse) {
                logger.error("Error closing consumer : \n{}\n", jmse);
            } catch (RuntimeException re) {
                logger.error("EMS threw a non-JMS exception! {}", re);
            }
        }
        try {
            logger.info("Closing JMS session");
            session.close();
        } catch (JMSException jmse) {
            logger.error("Error closing session : \n{}\n", jmse);
        } catch (RuntimeException re) {
            logger.error("EMS threw a non-JMS exception! {}", re);
        }
        try {
            logger.info("Closing JMS connection.");
            jmsConnection.close();
        } catch (JMSException jmse) {
            logger.error("Error closing connection : \n{}\n", jmse);
        } catch (RuntimeException re) {
            logger.error("EMS threw a non-JMS exception! {}", re);
        } finally {
            // Set in finally so the writer always treats the channel as down afterwards and
            // reconnects if it is still running.
            channelUp.set(false);
        }
    }

    /**
     * Stops both dispatchers by clearing their run flags and queuing one end marker each, because
     * a thread blocked in take() would not otherwise see the flag change. The writer calls
     * shutdownJMS on its way out.
     */
    void shutdown() {
        writerRunning.set(false);
        readerRunning.set(false);
        // Add null markers so the blocked dispatchers wake up and exit
        writeMessageQueue.add(new Tuple<>(null, null));
        readMessageQueue.add(new MessageData("", "", null));
    }

    /**
     * Looks up and caches every configured destination queue, creating its encode tools, then
     * posts the full name list with the given state on the dispatcher bus. With no configured
     * names nothing is posted and only an error is logged.
     */
    void publishQueues(FrameworkServiceInfo.FrameworkServiceState state) {
        Optional<List<String>> queueNames =
                fixDomainConfiguration.getConfigurationStringArray("UPAFramework.Application.Consumer.EMS.DestinationQueueNames");
        if (queueNames.isPresent()) {
            queueNames.get().forEach(this::prepareQueueMessageDestination);
            dispatcherEventbus.post(new MessagingLists(null, queueNames.get(), state));
        } else {
            logger.error("No queues!");
        }
    }

    /**
     * Private method to look up the queue through JNDI if it is not yet known. If it is known then just return it. If it cannot be found return an
     * empty Optional.
     *
     * @param queueName The queue to be prepared.
     * @return An Optional containing the Queue; empty if the queue could not be prepared.
     */
    private Optional<Queue> prepareQueueMessageDestination(String queueName) {
        // Successful lookups are cached, so JNDI is asked only once per queue name; a failed
        // lookup is not cached and is retried on the next call.
        Queue queue = queueMessageDestinations.get(queueName);
        if (queue == null) {
            try {
                queue = (Queue) frameworkContext.lookup(queueName);
                prepareEncodeTools(queue);
                queueMessageDestinations.put(queueName, queue);
                return Optional.of(queue);
            } catch (NamingException ne) {
                logger.error("Unable to find configured destination: {}", queueName);
                return Optional.empty();
            }
        } else {
            return Optional.of(queue);
        }
    }

    /**
     * A new encode iterator and buffer for this destination, replacing any earlier pair stored for
     * it.
     */
    private void prepareEncodeTools(Destination destination) {
        EncodeIterator encodeIterator = CodecFactory.createEncodeIterator();
        Buffer buffer = CodecFactory.createBuffer();
        messageEncodeTools.put(destination, new EncodeTools(buffer, encodeIterator));
    }

    /**
     * Opens a stream with no decoder of its own, so incoming messages use whatever the decoder
     * watch list gives for the stream id.
     */
    QueueMessagingStreamInfo openMessagingStream(String queueName)
            throws FrameworkException {
        return openMessagingStream(queueName, null);
    }

    /**
     * Needs the session from startJMSConnection. Creates a receiver that delivers to onMessage,
     * takes a fresh stream id, optionally registers a dedicated decoder under that id, records the
     * stream under the queue name and posts its info on the client bus. Lookup, JMS and decoder
     * setup errors come back as FrameworkException.
     */
    QueueMessagingStreamInfo openMessagingStream(String queueName,
                                                 FrameworkMessageDecoderMap frameworkMessageDecoderMap)
            throws FrameworkException {
        try {
            // Find the queue referenced by this stream
            logger.debug("Open queue {}", queueName);
            // Looked up directly, not through the destination cache, so opening a stream does not
            // create encode tools.
            Queue queue = (Queue) frameworkContext.lookup(queueName);
            if (queue == null) {
                throw new FrameworkException("Unable to locate queue " + queueName + " cannot open.");
            }
            // Create a receiver for this consumer on the queue
            MessageConsumer receiver = session.createConsumer(queue);
            // Replaces any receiver already stored for this queue name.
            queueMessageConsumers.put(queueName, receiver);
            receiver.setMessageListener(this);
            // Each open, including a reopen during recovery, gets a new id, which is why recovery
            // has to move the decoder to it.
            int streamId = consumer.getNextStreamId();
            // The pool is built from the shared dictionary manager and the given decoder map and
            // used only for this stream id.
            if (frameworkMessageDecoderMap != null) {
                FrameworkMessageDecoderPool frameworkMessageDecoderPool = new FrameworkMessageDecoderPool(dataDictionaryManager,
                        frameworkMessageDecoderMap);
                StreamDecoderAndDispatcher streamDecoderAndDispatcher =
                        new StreamDecoderAndDispatcher(clientEventbus, frameworkMessageDecoderPool);
                decoderAndDispatcherWatchList.addDecoder(streamId, streamDecoderAndDispatcher);
            }
            // Stored under the queue name so ReadDispatcher can match incoming messages by their
            // QueueName property.
            QueueMessagingStreamInfo streamInfo = messagingStreamWatchList.addStream(streamId, queueName);
            clientEventbus.post(streamInfo);
            logger.debug("READY TO RECEIVE ON {}", queueName);
            return streamInfo;
        } catch (FixDomainException | NamingException | JMSException e) {
            logger.error("Error connecting to topic {} {}", queueName, e);
            throw new FrameworkException(e);
        }
    }

    /**
     * Validates the destination, encodes the message on the caller's thread and queues it for
     * WriteDispatcher, so a normal return means the message is queued, not that it has been sent.
     */
    public void submitMessage(final MessagingStreamInfo streamInfo, final FrameworkMessage message,
                              final FrameworkMessageEncoder encoder) throws FrameworkException {
        String destinationName = message.getDestinationName();
        // A null or empty destination is rejected before any lookup or buffer use.
        if (destinationName == null || destinationName.isEmpty()) {
            throw new FrameworkException("No destination name for message!");
        }
        logger.debug("Sending message to {}", message.getDestinationName());
        // Looks up and caches the queue on first use, so messages can go to queues that were never
        // configured or opened.
        Optional<Queue> queueOptional = prepareQueueMessageDestination(destinationName);
        if (queueOptional.isPresent()) {
            Queue queue = queueOptional.get();
            try {
                Tuple<BytesMessage, ByteBuffer> bytesTuple = getBytesMessage(queue, streamInfo, message, encoder);
                // The queue is unbounded, so put() does not wait for space.
                writeMessageQueue.put(bytesTuple);
            } catch (JMSException jmse) {
                logger.error("Error sending message : {}", jmse);
                throw new FrameworkException(jmse);
            } catch (FixDomainException fde) {
                logger.error("Error encoding message : {}", fde);
                throw new FrameworkException(fde);
            } catch (InterruptedException ie) {
                // An interrupted put is only logged; the caller gets no exception and the message
                // is not queued.
                logger.error("Error enqueuing message");
            }
        } else {
            throw new FrameworkException("Invalid destination name");
        }
    }

    /**
     * Encodes the message into a byte buffer and copies it into a new bytes message for the
     * destination. The buffer travels with the message so the writer can return it to the pool
     * after sending.
     */
    @NotNull
    private Tuple<BytesMessage, ByteBuffer> getBytesMessage(Destination destination,
                                                            MessagingStreamInfo streamInfo,
                                                            FrameworkMessage message,
                                                            FrameworkMessageEncoder encoder)
            throws JMSException, FixDomainException, FrameworkException {
        BytesMessage bytesMessage = session.createBytesMessage();
        ByteBuffer byteBuffer;
        // Leaves 64 bytes of headroom in pooled buffers. With the default 6144, a message whose
        // reported size is over 6080 gets its own buffer of size + 32, for example 7000 becomes
        // 7032; smaller ones use a pooled buffer, and an empty pool throws.
        if (message.getBufferSize() > (sendBufferSize - 64)) {
            byteBuffer = ByteBuffer.allocate(message.getBufferSize() + 32);
        } else {
            byteBuffer = sendBufferPool.getObject()
                    .orElseThrow(() -> new FrameworkException("Unable to allocate buffer for sending message"));
        }
        // The tools exist only for destinations that went through prepareQueueMessageDestination;
        // both are cleared and pointed at this message's buffer before encoding.
        EncodeTools encodeTools = messageEncodeTools.get(destination);
        encodeTools.buffer.clear();
        encodeTools.encodeIterator.clear();
        encodeTools.buffer.data(byteBuffer);
        encodeTools.encodeIterator.setBufferAndRWFVersion(encodeTools.buffer, Codec.majorVersion(),
                Codec.minorVersion());
        encoder.encode(streamInfo, message.getName(), message,
                FrameworkMessageEncoder.DestinationType.STANDARD_DESTINATION, encodeTools.encodeIterator);
        // The encoded length is the buffer's position after encoding, so only bytes from 0 to that
        // point go into the message.
        bytesMessage.writeBytes(byteBuffer.array(), 0, byteBuffer.position());
        // The queue name and sender travel as properties, and onMessage reads them back to route
        // the message on arrival.
        bytesMessage.setStringProperty(QueueNameProperty, message.getDestinationName());
        bytesMessage.setStringProperty(SenderNameProperty, streamInfo.getUserName());
        bytesMessage.setJMSDestination(destination);
        return new Tuple<>(bytesMessage, byteBuffer);
    }

    /**
     * Removes the stream from the watch list and closes its queue receiver if one is known; a
     * close error is logged, not thrown.
     */
    void closeMessagingStream(QueueMessagingStreamInfo messagingInfo) {
        messagingStreamWatchList.removeStream(messagingInfo.getUserName(), messagingInfo.getService());
        // The receiver is found by source name; with no match nothing is closed.
        Optional.ofNullable(queueMessageConsumers.get(messagingInfo.getSourceName())).
                ifPresent(
                        queueMessageConsumer -> {
                            try {
                                queueMessageConsumer.close();
                            } catch (JMSException jmse) {
                                logger.error("Error closing topic consumer {} {}",
                                        messagingInfo.getSourceName(), jmse);
                            }
                        });
    }

    /**
     * Reopens every tracked stream that is not OPEN, using the stream's user name as the queue
     * name, and moves its decoder to the new stream id. A failed reopen is logged and the loop
     * goes on to the next stream.
     */
    void recoverStreamsForService(MessagingServiceInfo messagingInfo) {
        logger.error("Recovering messaging streams");
        // The cast means only queue service info is accepted; any other subtype throws
        // ClassCastException here.
        QueueMessagingServiceInfo queueMessagingServiceInfo = (QueueMessagingServiceInfo) messagingInfo;
        Collection<QueueMessagingStreamInfo> streams =
                messagingStreamWatchList.getStreams();
        logger.error("Processing {} streams", streams.size());
        for (MessagingStreamInfo streamInfo : streams) {
            // Streams already open are left alone, so calling this again does not duplicate them.
            if (!streamInfo.getState().equals(StreamInfo.StreamState.OPEN)) {
                try {
                    logger.error("Recovering {} on {}", streamInfo.getUserName(),
                            queueMessagingServiceInfo.getSourceName());
                    QueueMessagingStreamInfo reopenedStreamInfo = openMessagingStream(streamInfo.getUserName());
                    // The decoder registered under the old id is moved to the id the reopened
                    // stream was given.
                    decoderAndDispatcherWatchList.changeStreamId(streamInfo.getStreamId(), reopenedStreamInfo.getStreamId());
                    clientEventbus.post(reopenedStreamInfo);
                } catch (FrameworkException fe) {
                    logger.error("Error reopening stream {} {}", streamInfo.getSourceName(), fe);
                }
            }
        }
    }

    /**
     * Called by JMS for each incoming message.  Bytes messages are copied and
     * queued for the {@link ReadDispatcher}; other message types are logged and dropped.
     *
     * @param theJMSMessage the message to attempt to read.
     */
    public void onMessage(Message theJMSMessage) {
        try {
            logger.debug("Received {} message on {} ", theJMSMessage.getClass().getTypeName(), theJMSMessage.getJMSDestination().toString());
            if (theJMSMessage instanceof BytesMessage) {
                BytesMessage bytesMessage = (BytesMessage) theJMSMessage;
                // getBodyLength returns a long, so bodies over Integer.MAX_VALUE bytes are skipped
                // here, without a log line.
                if (bytesMessage.getBodyLength() <= Integer.MAX_VALUE) {
                    // Properties set by getBytesMessage on the sending side; either one is null if
                    // the sender did not set it.
                    String destinationName = bytesMessage.getStringProperty(QueueNameProperty);
                    String senderName = bytesMessage.getStringProperty(SenderNameProperty);
                    // The body is copied into a new array so the JMS message is not needed once
                    // this callback returns.
                    byte[] messageData = new byte[(int) bytesMessage.getBodyLength()];
                    bytesMessage.readBytes(messageData);
                    /* Just queue it; leave it for ReadDispatcher to handle. */
                    readMessageQueue.add(new MessageData(destinationName, senderName, messageData));
                }
            } else {
                logger.error("received unexpected message type: {}", theJMSMessage);
            }
        } catch (JMSException jmse) {
            logger.error("Caught exception decoding message {}", jmse);
        } catch (ClassCastException cce) {
            logger.error("Unable to cast JMSMessage to BytesMessage. Dropping.");
        }
    }

    /**
     * Closes everything through shutdownJMS, which clears channelUp; the writer reconnects the
     * next time its loop checks the flag.
     */
    public void onException(JMSException exception) {
        /* Called by JMS when a connection failure is detected; shut the channel down. */
        logger.error("ExceptionHandler: Channel received JMS Exception: {}", exception);
        // Runs on the provider's thread, so closing here can overlap with sends on the writer
        // thread.
        shutdownJMS();
    }

    /**
     * One pair per destination, reused for every message sent to it and reset before each encode.
     */
    private class EncodeTools {
        final Buffer buffer;
        final EncodeIterator encodeIterator;

        EncodeTools(Buffer buffer, EncodeIterator encodeIterator) {
            this.buffer = buffer;
            this.encodeIterator = encodeIterator;
        }
    }

    /**
     * Copied body plus routing properties of an incoming message; a null body is the end marker
     * queued by shutdown().
     */
    private class MessageData {
        String destinationName;
        String senderName;
        byte[] messageData;

        MessageData(String destinationName, String senderName, byte[] messageData) {
            this.destinationName = destinationName;
            this.senderName = senderName;
            this.messageData = messageData;
        }
    }

    /**
     * Each instance is taken from decodeToolsPool by ReadDispatcher and returned after its message
     * is dispatched.
     */
    private class DecodeTools {

        DecodeIterator decodeIterator = CodecFactory.createDecodeIterator();
        Msg msg = CodecFactory.createMsg();
        Buffer buffer = CodecFactory.createBuffer();

        DecodeTools() {
        }
    }

    /**
     * Keeps the JMS channel up and sends queued outgoing messages until a null marker is received.
     */
    private class WriteDispatcher implements Runnable {
        /**
         * Runs until shutdown() clears writerRunning or queues the end marker, connecting whenever
         * channelUp is false and otherwise sending one queued message per pass.
         */
        @Override
        public void run() {
            writerRunning.set(true);
            while (writerRunning.get()) {
                // After a failed connect this branch runs again straight away, and publishQueues
                // runs after every connect attempt whether or not it succeeded.
                if (!channelUp.get()) {
                    startJMSConnection();
                    // Publish the queue(s) we have to find and open any streams.
                    publishQueues(FrameworkServiceInfo.FrameworkServiceState.INITIAL_CONNECT);
                } else {
                    try {
                        // Blocks until a message or the end marker arrives, so a channel that
                        // drops while idle is only noticed once something is queued.
                        Tuple<BytesMessage, ByteBuffer> bytesTuple = writeMessageQueue.take();
                        if (bytesTuple == null) {
                            continue;
                        }
                        // An empty first element is the end marker from shutdown().
                        if (bytesTuple.first != null) {
                            BytesMessage bytesMessage = bytesTuple.first;
                            messageProducer.send(bytesMessage.getJMSDestination(), bytesMessage);
                            // The buffer goes back to the pool only after a successful send; when
                            // send throws, the catch below skips this step.
                            sendBufferPool.returnObject(bytesTuple.second);
                            logger.debug("Wrote message to {} from {}",
                                    bytesMessage.getJMSDestination().toString(), bytesMessage.getStringProperty(SenderNameProperty));
                        } else {
                            //This is the null marker. Exit the write dispatcher.
                            logger.info("Null marker. Exiting.");
                            break;
                        }
                    } catch (InterruptedException | JMSException e) {
                        logger.error("Error sending message : {}", e);
                    } catch (NullPointerException npe) {
                        logger.error("Caught NPE sending message? {}", npe);
                    }
                }
            }
            logger.info("JMS Thread exiting");
            // Runs once on exit so the producer, consumers, session and connection close after the
            // last send.
            shutdownJMS();
        }
    }

    /**
     * Decodes queued incoming messages and hands them to the stream's decoder and dispatcher.
     */
    private class ReadDispatcher implements Runnable {
        /**
         * Decodes each queued message with pooled tools and hands it to the decoder registered for
         * its stream id and container type, until the end marker arrives or readerRunning is
         * cleared.
         */
        @Override
        public void run() {
            readerRunning.set(true);
            while (readerRunning.get()) {
                try {
                    // Blocks until onMessage or shutdown() adds an entry.
                    MessageData messageData = readMessageQueue.take();
                    if (messageData == null) {
                        continue;
                    }
                    // With the pool empty, the message just taken is dropped and the loop waits
                    // for the next one.
                    Optional<DecodeTools> optDecodeTools = decodeToolsPool.getObject();
                    if (!optDecodeTools.isPresent()) {
                        continue;
                    }
                    Buffer buffer = optDecodeTools.get().buffer;
                    Msg msg = optDecodeTools.get().msg;
                    DecodeIterator decodeIterator = optDecodeTools.get().decodeIterator;
                    // Clears leftovers from the previous message before the tools are reused.
                    buffer.clear();
                    msg.clear();
                    decodeIterator.clear();
                    if (null != messageData.messageData) {
                        // Wraps the copied body without copying it again, then decodes the message
                        // header so its container type can select the decoder.
                        ByteBuffer byteBuffer = ByteBuffer.wrap(messageData.messageData);
                        buffer.data(byteBuffer);
                        decodeIterator.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
                        msg.decode(decodeIterator);
                        logger.trace("MsgKey has attrib: {}", msg.msgKey().checkHasAttrib());
                        logger.debug("Message on stream {}", messageData.destinationName);
                        /* We have the queue name; get the messagingStreamInfo for it. */
                        Optional<MessagingStreamInfo> optStreamInfo =
                                messagingStreamWatchList.getStream(messageData.destinationName);
                        // A message for a queue with no open stream is logged and dropped.
                        if (optStreamInfo.isPresent()) {
                            MessagingStreamInfo streamInfo = optStreamInfo.get();
                            /* Get the decoder and dispatcher appropriate to this container type. */
                            StreamDecoderAndDispatcher streamDecoderAndDispatcher =
                                    decoderAndDispatcherWatchList.getDecoder(streamInfo.getStreamId(),
                                            msg.containerType());
                            /* Hand off to that decoder and dispatcher to handle. */
                            streamDecoderAndDispatcher.decodeAndDispatch(streamInfo, msg,
                                    decodeIterator, messageData.senderName, messageData.destinationName);
                        } else {
                            /* No stream found. */
                            logger.error("Stream not found: {}", messageData.destinationName);
                        }
                        // Tools go back to the pool only after dispatch has returned, because the
                        // decode iterator is still in use until then.
                        decodeToolsPool.returnObject(optDecodeTools.get());
                    } else {
                        //This is the null marker. Exit the read dispatcher.
                        logger.info("Null message data received. Exiting.");
                        // The end marker's tools are not returned, since the thread ends here.
                        break;
                    }
                } catch (InterruptedException ie) {
                    logger.error("Error reading message: {}", ie);
                } catch (NullPointerException npe) {
                    logger.error("ERROR: null pointer processing EMS message {}", npe);
                }
            }
        }
    }
}
