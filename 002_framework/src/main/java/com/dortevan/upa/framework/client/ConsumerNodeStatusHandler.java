/*
 * Keeps this consumer's node registered with a state server and tracks which topics and queues are
 * up. Once a reliable service reports UP, a private stream is opened under the configured node
 * name. After setStateUp, a background thread sends an Up node-status heartbeat on that stream
 * every interval while the stream exists. MessagingLists events create or update topic and queue
 * entries, and queue entries trigger node-status requests; incoming NodeStatusMessage replies flip
 * queue states, and each change is reposted on the back channel. When every queue named in the
 * batched request has replied, a QueueStatusReady event is posted.
 */
package com.dortevan.upa.framework.client;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.fdm.config.IFixDomainConfiguration;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderMap;
import com.dortevan.upa.fdm.decoders.NodeStatusMessageDecoder;
import com.dortevan.upa.fdm.encoders.NodeStatusMessageEncoder;
import com.dortevan.upa.fdm.encoders.NodeStatusRequestMessageEncoder;
import com.dortevan.upa.fdm.messages.NodeStatusMessage;
import com.dortevan.upa.fdm.messages.NodeStatusRequestMessage;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.MessagingLists;
import com.dortevan.upa.framework.events.QueueMessagingServiceInfo;
import com.dortevan.upa.framework.events.QueueStatusReady;
import com.dortevan.upa.framework.events.ReliableConsumerStreamInfo;
import com.dortevan.upa.framework.events.ReliableServiceInfo;
import com.dortevan.upa.framework.events.TopicMessagingServiceInfo;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerNodeStatusHandler implements Runnable
{
    private final Logger                         logger                      = LoggerFactory.getLogger(ConsumerNodeStatusHandler.class);
    private final Consumer                       consumer;
    private final EventBus                       backChannel;
    /**
     * Name used for the private stream and as the sender name in heartbeats and status requests;
     * replies carrying it are treated as answers about this node.
     */
    private final String                         stateNodeName;
    /**
     * Heartbeat period in seconds; the default of 5 gives a sleep of 4500 ms per loop.
     */
    private final Integer                        heartbeatInterval;
    /**
     * Starts true, but the loop only runs on a thread started by setStateUp, which sets it true
     * again; stop, setStateDown or a failed send set it false.
     */
    private final AtomicBoolean                  running                     = new AtomicBoolean(true);
    /**
     * Built once and resent unchanged as every heartbeat.
     */
    private final NodeStatusMessage              heartbeatMessage;
    /**
     * Null until openStream succeeds; volatile because the heartbeat thread reads it while event
     * handlers write it.
     */
    private volatile ReliableConsumerStreamInfo        streamInfo                       = null;
    private ReliableServiceInfo                  serviceInfo;
    /**
     * Queue names awaiting a reply to the batched status request; filled in
     * processReliableConsumerStreamInfo and drained in processNodeStatusMessage.
     */
    private ArrayList<String>                    counterParties              = new ArrayList<>();
    /**
     * Keyed by topic name; an entry is created the first time a name appears in
     * processTopicsAndQueues.
     */
    private final ConcurrentHashMap<String, TopicMessagingServiceInfo> topicServices               = new ConcurrentHashMap<>();
    /**
     * Keyed by queue name; entries are created in processTopicsAndQueues, updated by node-status
     * replies and dropped only by clearQueueMap.
     */
    private final ConcurrentHashMap<String, QueueMessagingServiceInfo> queueServices               = new ConcurrentHashMap<>();
    private final NodeStatusRequestMessageEncoder nodeStatusRequestMessageEncoder = new NodeStatusRequestMessageEncoder();
    private final NodeStatusMessageEncoder       nodeStatusMessageEncoder    = new NodeStatusMessageEncoder();

    /**
     * Throws FrameworkException when the node name key is missing; the interval key falls back to
     * 5.
     */
    ConsumerNodeStatusHandler(IFixDomainConfiguration config, Consumer consumer, EventBus backChannel) throws FrameworkException {
        this.stateNodeName = config.getConfigurationString("UPAFramework.Application.Consumer.StateNodeName")
                .orElseThrow(() -> new FrameworkException("No node name specified!"));
        this.heartbeatInterval = config.getConfigurationInteger("UPAFramework.Application.Consumer.StateHeartbeatInterval", 5);
        this.consumer = consumer;
        this.backChannel = backChannel;
        // Registering on the Guava EventBus lets the @Subscribe methods below receive
        // MessagingLists and NodeStatusMessage events posted to the back channel.
        backChannel.register(this);
        this.heartbeatMessage = new NodeStatusMessage(this.stateNodeName, NodeStatusMessage.NodeState.Up);

        consumer.addSubscriber(this);
    }

    @Override
    public void run()
    {
        // The flag is checked only between sleeps, so stop or setStateDown takes effect after at
        // most one interval.
        while (running.get())
        {
            try
            {
                // Before the stream is open the loop still sleeps and rechecks, so heartbeats
                // begin on the first pass after openStream succeeds.
                if (streamInfo != null)
                {
                    logger.trace("Sending a heartbeat.");
                    consumer.submitMessage(streamInfo, heartbeatMessage, nodeStatusMessageEncoder);
                }
                // Wake half a second before the interval ends so the next heartbeat is not late
                Thread.sleep((heartbeatInterval * 1000) - 500);
            }
            catch (InterruptedException ie)
            {
                // An interrupt only cuts the current sleep short; the loop carries on while
                // running is true.
                logger.trace("Interrupted during heartbeat sleep.");
            }
            catch (FrameworkException fe)
            {
                logger.error("Error sending heartbeat message. ", fe);
                // A failed send ends the heartbeat thread; setStateUp must be called again to
                // restart it.
                running.set(false);
            }
        }
    }

    void stop()
    {
        running.set(false);
    }

    boolean isQueueUp(String queueName)
    {
        // An unknown queue counts as not up, as does any state other than UP.
        return queueServices.get(queueName)!=null && queueServices.get(queueName).getState() == FrameworkServiceInfo.FrameworkServiceState.UP;
    }

    void clearQueueMap() {
        queueServices.clear();
    }

    protected void setStateUp()
    {
        running.set(true);
        logger.info("Marking {} as up", this.stateNodeName);
        // Each call starts a new thread running this handler's loop.
        Thread heartbeatThread = new Thread(this);
        heartbeatThread.setName("stateHeartbeat");
        heartbeatThread.start();
        logger.trace("Starting heartbeats.");
    }

    protected void setStateDown()
    {
        running.set(false);
    }

    private void openStream()
    {
        // Without service info from processReliableServiceInfo there is nothing to open the stream
        // on, so the call does nothing.
        if (serviceInfo == null)
            return;

        logger.trace("Opening muninn stream for {}", stateNodeName);
        FrameworkMessageDecoderMap frameworkMessageDecoderMap = new FrameworkMessageDecoderMap();
        // The private stream decodes element-list payloads with NodeStatusMessageDecoder, so
        // status replies on it arrive as NodeStatusMessage objects.
        frameworkMessageDecoderMap.addDecoder(DataTypes.ELEMENT_LIST, NodeStatusMessageDecoder.class, 3);

        try
        {
            // The stream is opened only once; later UP reports for the service reuse it.
            if (streamInfo == null)
            {
                streamInfo = (ReliableConsumerStreamInfo) consumer.openPrivateStream(stateNodeName,
                        serviceInfo, frameworkMessageDecoderMap);
            }
        }
        catch (FrameworkException fe)
        {
            // On failure streamInfo stays null, so no heartbeats are sent, and a later UP report
            // tries again.
            logger.error("Error opening stream for state server! {}", fe);
        }
    }

    protected void processReliableServiceInfo(ReliableServiceInfo reliableServiceInfo)
    {
        // Stored even when the service is not UP, so a later openStream call has it.
        this.serviceInfo = reliableServiceInfo;
        if (FrameworkServiceInfo.FrameworkServiceState.UP.equals(reliableServiceInfo.getState()))
        {
            logger.trace("Got up service. Opening stream.", stateNodeName);
            openStream();
        }
    }

    public void processReliableConsumerStreamInfo(ReliableConsumerStreamInfo reliableConsumerStreamInfo)
    {

        // Only stream info for this handler's own private stream is handled; other ids, or any
        // event before the stream exists, are logged as errors.
        if (streamInfo != null && reliableConsumerStreamInfo.getStreamId() == streamInfo.getStreamId())
        {
            // Queues seen before the stream opened got no request of their own, so they are all
            // requested here in one message, each name also added to counterParties.
            if (queueServices.size() > 0)
            {
                NodeStatusRequestMessage requestMessage = new NodeStatusRequestMessage();
                requestMessage.setName(stateNodeName);
                Enumeration<String> keys = queueServices.keys();
                while (keys.hasMoreElements())
                {
                    String name = keys.nextElement();
                    logger.trace("Adding {} to status request message.", name);
                    requestMessage.addInterest(name);
                    // A second call for the same stream appends the names again, so each duplicate
                    // needs its own reply before the list empties.
                    counterParties.add(name);
                }
                try
                {
                    logger.trace("Sending node status requests.");
                    consumer.submitMessage(streamInfo, requestMessage, nodeStatusRequestMessageEncoder);
                }
                catch (FrameworkException fe)
                {
                    // The names stay in counterParties even when the send fails.
                    logger.error("Unable to send status request subscription: ", fe);
                }
            }
        }
        else
        {
            logger.error("ERROR: {} {} {} ", streamInfo, reliableConsumerStreamInfo.getStreamId(),
                    streamInfo != null ? streamInfo.getStreamId() : null);
        }
    }

    @Subscribe
    public void processTopicsAndQueues(MessagingLists messagingLists)
    {
        // Either list may be null; a null list is skipped.
        if (messagingLists.getTopicNames() != null)
        {
            // Topics are only tracked and have their state reposted; no status request is sent for
            // them.
            for (String topicName : messagingLists.getTopicNames())
            {
                TopicMessagingServiceInfo serviceInfo = topicServices.get(topicName);
                if (serviceInfo == null)
                {
                    serviceInfo = new TopicMessagingServiceInfo(topicName);
                    topicServices.put(topicName, serviceInfo);
                }
                processServiceState(serviceInfo, messagingLists.getState());
            }
        }

        if (messagingLists.getQueueNames() != null)
        {
            for (String queueName : messagingLists.getQueueNames())
            {

                QueueMessagingServiceInfo serviceInfo = queueServices.get(queueName);

                if (serviceInfo == null)
                {
                    serviceInfo = new QueueMessagingServiceInfo(queueName);
                    queueServices.put(queueName, serviceInfo);
                    // A queue first seen after the stream is open is requested on its own; without
                    // the stream, its request is left to processReliableConsumerStreamInfo.
                    if (streamInfo != null)
                    {
                         NodeStatusRequestMessage requestMessage = new
                         NodeStatusRequestMessage();
                         requestMessage.setName(stateNodeName);
                         requestMessage.addInterest(queueName);
                         try
                         {
                             consumer.submitMessage(streamInfo, requestMessage, nodeStatusRequestMessageEncoder);
                         }
                         catch (FrameworkException fe)
                         {
                             logger.error("Unable to send status request subscription for {} : ", queueName, fe);
                         }
                    }
                }
                // Runs for both new and known queues, so every MessagingLists event reposts each
                // named queue with the event's state.
                processServiceState(serviceInfo, messagingLists.getState());
            }
        }
    }

    private void processServiceState(FrameworkServiceInfo serviceInfo, FrameworkServiceInfo.FrameworkServiceState state)
    {
        // An initial connect is reported as down
        serviceInfo.setState(state == FrameworkServiceInfo.FrameworkServiceState.INITIAL_CONNECT
                ? FrameworkServiceInfo.FrameworkServiceState.DOWN : state);

         // Posts the same mutable instance the maps hold, so subscribers see later state changes
         // made to it.
         backChannel.post(serviceInfo);
    }

    @Subscribe
    public void processNodeStatusMessage(NodeStatusMessage nodeStatusMessage)
    {
        logger.trace("Processing node status message: {} {}", nodeStatusMessage.getName(), nodeStatusMessage.getState());
        // Replies are matched to queues by node name first, so a queue named like stateNodeName is
        // handled as a queue, not as this node's own status.
        QueueMessagingServiceInfo queueMessagingServiceInfo = queueServices.get(nodeStatusMessage.getName());
        if (queueMessagingServiceInfo != null)
        {
            switch (nodeStatusMessage.getState())
            {
                case Up:
                    // Posting happens only on a real change; a repeated Up reply for a queue
                    // already UP posts nothing.
                    if (queueMessagingServiceInfo.getState() != FrameworkServiceInfo.FrameworkServiceState.UP)
                    {
                        queueMessagingServiceInfo.setState(FrameworkServiceInfo.FrameworkServiceState.UP);
                         backChannel.post(queueMessagingServiceInfo);
                    }
                    break;
                case Down:
                    if (queueMessagingServiceInfo.getState() != FrameworkServiceInfo.FrameworkServiceState.DOWN)
                    {
                        queueMessagingServiceInfo.setState(FrameworkServiceInfo.FrameworkServiceState.DOWN);
                         backChannel.post(queueMessagingServiceInfo);
                    }
                    break;
                default:
                    // Any other NodeState leaves the queue's state unchanged.
                    logger.error("Received unexpected state {} for node {}", nodeStatusMessage.getState(), nodeStatusMessage.getName());
            }
        }
        else if (stateNodeName.equals(nodeStatusMessage.getName()))
        {   // this is our own condition
            // A reply under this node's own name is only logged: Up as an acknowledgement,
            // anything else as a refusal.
            if (NodeStatusMessage.NodeState.Up.equals(nodeStatusMessage.getState())){
                logger.debug("Received ACK from State Server.");
            }
            else{
                logger.debug("Received NACK from State Server?!?!");
            }
        }
         else
        {
            logger.debug("Received state for unexpected node {}", nodeStatusMessage.getName());
        }

        // Every reply runs this, even one for an unknown node; a name absent from the list leaves
        // it unchanged.
        if (!counterParties.isEmpty())
        {
            counterParties.remove(nodeStatusMessage.getName());

            if (counterParties.isEmpty())
            {
                 // Fires only when a removal empties a list that was non-empty, e.g. a request for
                 // queues A and B posts it after the second of their two replies.
                 backChannel.post(new QueueStatusReady());
            }
        }
    }
}
