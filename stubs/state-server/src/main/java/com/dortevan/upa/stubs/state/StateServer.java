/* Stand-in for the node-status state server AUTEX_STATE_SERVER (not the real service): a framework Producer that
 * keeps each node's state from the node status messages and requests it receives and answers with node status
 * messages, as the framework's ConsumerNodeStatusHandler expects. */
package com.dortevan.upa.stubs.state;

import com.google.common.eventbus.Subscribe;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderMap;
import com.dortevan.upa.fdm.decoders.NodeStatusMessageDecoder;
import com.dortevan.upa.fdm.encoders.NodeStatusMessageEncoder;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.NodeStatusMessage;
import com.dortevan.upa.fdm.messages.NodeStatusMessage.NodeState;
import com.dortevan.upa.fdm.messages.NodeStatusRequestMessage;
import com.dortevan.upa.framework.client.Producer;
import com.dortevan.upa.framework.events.ReliableProducerStreamInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.examples.CommandLineProcessor;
import com.dortevan.upa.framework.exception.FrameworkException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves AUTEX_STATE_SERVER on a port. Each node opens a private stream named after itself, heartbeats its state
 * (answered with its state: the ack) and asks for the nodes it is interested in (answered with their states); it
 * then gets every change of those nodes. A node goes Down when its heartbeats stop or its stream or channel closes.
 */
public class StateServer
{
    /** The service name ConsumerNodeStatusHandler looks for. */
    public static final String SERVICE_NAME = "AUTEX_STATE_SERVER";
    private static final Logger logger = LoggerFactory.getLogger(StateServer.class);

    private final Producer producer;
    private final long timeoutMillis;
    private final NodeStatusMessageEncoder encoder = new NodeStatusMessageEncoder();
    private final Map<String, ReliableProducerStreamInfo> streams = new HashMap<>();
    private final Map<String, NodeState> states = new HashMap<>();
    private final Map<String, Long> heartbeats = new HashMap<>();
    private final Map<String, Set<String>> watchers = new HashMap<>();

    /**
     * Builds the producer with the configuration of the example producers.
     *
     * @param port the port to listen on
     * @param user the login name to accept
     * @param timeoutSeconds a node without a heartbeat for this long goes Down
     */
    public StateServer(String port, String user, int timeoutSeconds) throws FrameworkException, FixDomainException
    {
        CommandLineProcessor config = new CommandLineProcessor(CommandLineProcessor.CommandlineMode.PROVIDERMODE,
                new String[] {"-p", port, "-s", SERVICE_NAME, "-i", "7", "-u", user});
        FrameworkMessageDecoderMap decoders = new FrameworkMessageDecoderMap();
        decoders.addDecoder(133, NodeStatusMessageDecoder.class, 3);
        producer = new Producer(config.getFixDomainConfig(), decoders, null);
        producer.addSubscriber(this);
        timeoutMillis = timeoutSeconds * 1000L;
    }

    /**
     * Starts serving and the heartbeat watch.
     *
     * @return the dispatcher thread
     */
    public Thread start()
    {
        Thread dispatcher = producer.start();
        producer.ready();
        Thread watch = new Thread(this::watchHeartbeats, "state heartbeat watch");
        watch.setDaemon(true);
        watch.start();
        return dispatcher;
    }

    /**
     * Runs the stand-in: {@code StateServer -p PORT -u USER [-t TIMEOUT_SECONDS]} (timeout default 45).
     */
    public static void main(String[] args) throws Exception
    {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            options.put(args[i], args[i + 1]);
        }
        if (!options.containsKey("-p") || !options.containsKey("-u"))
        {
            System.err.println("Usage: StateServer -p PORT -u USER [-t TIMEOUT_SECONDS]");
            System.exit(1);
        }
        StateServer server = new StateServer(options.get("-p"), options.get("-u"),
                Integer.parseInt(options.getOrDefault("-t", "45")));
        server.start().join();
    }

    /**
     * Accepts every node stream; a closed stream takes its node Down.
     */
    @Subscribe
    public synchronized void processStreamInfo(ReliableProducerStreamInfo streamInfo)
    {
        String node = streamInfo.getUserName();
        switch (streamInfo.getState())
        {
            case PENDING:
                logger.info("Stream {} opened by node {}", streamInfo.getStreamId(), node);
                streams.put(node, streamInfo);
                streamInfo.setState(StreamInfo.StreamState.OPEN);
                producer.processStream(streamInfo);
                break;
            case CLOSED:
                if (streams.get(node) == streamInfo)
                {
                    logger.info("Stream of node {} closed", node);
                    streams.remove(node);
                    heartbeats.remove(node);
                    watchers.values().forEach(nodes -> nodes.remove(node));
                    setState(node, NodeState.Down);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A heartbeat sets the node's state and is acked with it; a request registers the requester's interests and is
     * answered with the current state of each node asked about.
     */
    @Subscribe
    public synchronized void processNodeStatus(NodeStatusMessage message)
    {
        String node = message.getName();
        if (message instanceof NodeStatusRequestMessage)
        {
            for (String interest : (NodeStatusRequestMessage) message)
            {
                logger.info("Node {} asks about {}", node, interest);
                watchers.computeIfAbsent(interest, k -> new HashSet<>()).add(node);
                send(node, interest, states.getOrDefault(interest, NodeState.Down));
            }
            return;
        }
        heartbeats.put(node, System.currentTimeMillis());
        setState(node, message.getState());
        send(node, node, states.get(node));
    }

    private void setState(String node, NodeState state)
    {
        if (states.put(node, state) != state)
        {
            logger.info("Node {} is {}", node, state);
            watchers.getOrDefault(node, Set.of()).forEach(watcher -> send(watcher, node, state));
        }
    }

    private void send(String to, String node, NodeState state)
    {
        ReliableProducerStreamInfo stream = streams.get(to);
        if (stream == null)
        {
            logger.warn("No stream for node {}", to);
            return;
        }
        try
        {
            producer.submitMessage(stream, new NodeStatusMessage(node, state), encoder);
        }
        catch (FrameworkException fe)
        {
            logger.error("Unable to send the state of {} to {}: {}", node, to, fe.getMessage());
        }
    }

    private void watchHeartbeats()
    {
        while (true)
        {
            synchronized (this)
            {
                long now = System.currentTimeMillis();
                heartbeats.forEach((node, last) ->
                {
                    if (now - last > timeoutMillis)
                    {
                        setState(node, NodeState.Down);
                    }
                });
            }
            try
            {
                Thread.sleep(500);
            }
            catch (InterruptedException ie)
            {
                return;
            }
        }
    }
}
