/* Test of the MessagingConsumer job (framework Consumers, ActiveMQ, the state server stand-in); it lives here because
 * this module sees both the framework and the stand-in. */
package com.dortevan.upa.framework.client;

import static com.dortevan.upa.framework.events.FrameworkServiceInfo.FrameworkServiceState.DOWN;
import static com.dortevan.upa.framework.events.FrameworkServiceInfo.FrameworkServiceState.UP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dortevan.upa.fdm.encoders.FixMessageToFieldListEncoder;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.FixTag;
import com.dortevan.upa.framework.events.FrameworkServiceInfo.FrameworkServiceState;
import com.dortevan.upa.framework.events.QueueMessagingServiceInfo;
import com.dortevan.upa.framework.events.QueueMessagingStreamInfo;
import com.dortevan.upa.framework.examples.CommandLineProcessor;
import com.dortevan.upa.stubs.state.StateServer;
import com.google.common.eventbus.Subscribe;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.naming.Context;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.activemq.jndi.ActiveMQInitialContextFactory;
import org.junit.jupiter.api.Test;

/**
 * MessagingConsumer's job (J-X5, J-E1, J-N1): two Consumers configured by the guaranteed-mode command line with crossed
 * queues, an embedded ActiveMQ broker found through ActiveMQ's JNDI context (etc/jndi/jndi.properties) and the state
 * server stand-in: each sees the other's queue UP, a FIX message crosses, and a node that stops heartbeating goes DOWN.
 */
class QueueMessagingTest
{
    @Test
    void crossedQueuesComeUpCarryFixAndGoDown() throws Exception
    {
        BrokerService broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector("tcp://127.0.0.1:0");
        broker.start();
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, ActiveMQInitialContextFactory.class.getName());
        String url = broker.getTransportConnectors().get(0).getPublishableConnectString();
        String port;
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = String.valueOf(socket.getLocalPort());
        }
        new StateServer(port, "alice", 2).start();
        Events atA = new Events();
        Events atB = new Events();
        Consumer a = consumer(url, port, "QA", "QB", atA);
        Consumer b = consumer(url, port, "QB", "QA", atB);
        try
        {
            QueueMessagingStreamInfo streamA = a.openMessagingStream("QA");
            b.openMessagingStream("QB");
            a.setNodeStateUp();
            b.setNodeStateUp();
            atA.take(queue("QB", UP));
            atB.take(queue("QA", UP));
            assertTrue(a.isQueueUp("QB") && b.isQueueUp("QA"));

            FixMessage order = new FixToFixMessage(a.getLocalDictionary())
                    .encode("35=D\u000111=CL-1\u000155=IBM\u000154=1\u000138=100\u0001", '\u0001');
            order.setDestinationName("QB");
            a.submitMessage(streamA, order, new FixMessageToFieldListEncoder(a.getLocalDictionary()));
            FixMessage received = (FixMessage) atB.take(e -> e instanceof FixMessage);
            assertEquals("QA", received.getSourceName());
            assertEquals("QB", received.getDestinationName());
            assertEquals("IBM", received.getTag(55).map(FixTag::getTagValue).orElse(null));
            // on the wire the message is as long as its encoding, not the whole send buffer
            Connection connection = new ActiveMQConnectionFactory(url).createConnection();
            connection.start();
            MessageConsumer wire = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(new ActiveMQQueue("QC"));
            order.setDestinationName("dynamicQueues/QC");
            a.submitMessage(streamA, order, new FixMessageToFieldListEncoder(a.getLocalDictionary()));
            long length = ((BytesMessage) wire.receive(10_000)).getBodyLength();
            connection.close();
            assertTrue(length > 0 && length < 1000, length + " bytes");

            a.setNodeStateDown();
            atB.take(queue("QA", DOWN));
            assertFalse(b.isQueueUp("QA"));
        }
        finally
        {
            a.shutdown();
            b.shutdown();
            broker.stop();
        }
    }

    private static Consumer consumer(String url, String port, String read, String write, Events events) throws Exception
    {
        CommandLineProcessor line = new CommandLineProcessor(CommandLineProcessor.CommandlineMode.GUARANTEEDMODE,
                new String[] {"-e", url, "-r", read, "-w", write, "-u", "alice", "-q", "secret",
                        "-h", "127.0.0.1", "-p", port, "-i", "1"});
        Consumer consumer = new Consumer(line.getFixDomainConfig());
        consumer.addSubscriber(events);
        consumer.start();
        return consumer;
    }

    private static Predicate<Object> queue(String name, FrameworkServiceState state)
    {
        return e -> e instanceof QueueMessagingServiceInfo && ((QueueMessagingServiceInfo) e).getState() == state
                && ((QueueMessagingServiceInfo) e).getSourceName().equals(name);
    }

    /** Collects a consumer's events. */
    static class Events
    {
        private final List<Object> events = new ArrayList<>();

        @Subscribe
        public synchronized void on(Object event)
        {
            events.add(event);
            notifyAll();
        }

        /** Takes the first event that matches, waiting up to 10 s for it. */
        synchronized Object take(Predicate<Object> match) throws InterruptedException
        {
            long end = System.currentTimeMillis() + 10_000;
            for (long left = 10_000; left > 0; left = end - System.currentTimeMillis())
            {
                for (Object event : events)
                {
                    if (match.test(event))
                    {
                        events.remove(event);
                        return event;
                    }
                }
                wait(left);
            }
            return fail("the event did not come");
        }
    }
}
