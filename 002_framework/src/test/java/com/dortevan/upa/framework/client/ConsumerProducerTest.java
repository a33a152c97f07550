package com.dortevan.upa.framework.client;

import static com.dortevan.upa.framework.examples.CommandLineProcessor.CommandlineMode.CLIENTMODE;
import static com.dortevan.upa.framework.examples.CommandLineProcessor.CommandlineMode.PROVIDERMODE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DecodeIterator;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.codec.Msg;
import com.dortevan.upa.codec.StatusMsg;
import com.dortevan.upa.fdm.config.FixDomainJSONConfiguration;
import com.dortevan.upa.fdm.decoders.FieldListFixMessageDecoder;
import com.dortevan.upa.fdm.decoders.FrameworkMessageDecoderMap;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.encoders.PostMessageEncoder;
import com.dortevan.upa.fdm.messages.AckMessage;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.fdm.messages.GenericJsonMessage;
import com.dortevan.upa.fdm.messages.PostMessage;
import com.dortevan.upa.framework.dispatcher.ConsumerRDMLoginHandler;
import com.dortevan.upa.framework.dispatcher.Dispatcher.ConnectionState;
import com.dortevan.upa.framework.events.ChannelInfo;
import com.dortevan.upa.framework.events.ConsumerTunnelStreamInfo;
import com.dortevan.upa.framework.events.FrameworkDictionaryInfo;
import com.dortevan.upa.framework.events.FrameworkServiceInfo.FrameworkServiceState;
import com.dortevan.upa.framework.events.PostInfo;
import com.dortevan.upa.framework.events.ReliableConsumerStreamInfo;
import com.dortevan.upa.framework.events.ReliableProducerStreamInfo;
import com.dortevan.upa.framework.events.ReliableServiceInfo;
import com.dortevan.upa.framework.events.StreamInfo.StreamState;
import com.dortevan.upa.framework.examples.CommandLineProcessor;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.framework.messages.FrameworkStatusMsg;
import com.dortevan.upa.valueadd.domainrep.rdm.login.LoginRequest;
import com.dortevan.upa.valueadd.reactor.ReactorFactory;
import com.google.common.eventbus.Subscribe;

import java.io.File;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The framework's Producer and Consumer over 127.0.0.1, configured as the example command lines configure them:
 * streams opened, accepted, refused and closed from both sides, FIX, JSON and an acknowledged post, service state,
 * logins, message rules, and a consumer that outlives its producer (J-C1..J-C3, J-C6, J-C7, J-P1..J-P5).
 */
class ConsumerProducerTest
{
    /** Received by the producer: a 35=D gets 115=BRKR, any other message is dropped. */
    private static final String DECODER_RULES = "{\"messageRules\":[{\"conditionList\":{\"conditions\":[{\"type\":"
            + "\"EQUALS\",\"tag\":35,\"value\":\"D\"}]},\"matchActions\":{\"actions\":[{\"actionType\":\"SET\","
            + "\"destTag\":115,\"tagValue\":\"BRKR\"}]},\"notMatchActions\":{\"actions\":[{\"actionType\":\"REJECT\"}]}}]}";
    /** Sent by the consumer: a message with a 35 gets 116=DESK1. */
    private static final String ENCODER_RULES = "{\"messageRules\":[{\"conditionList\":{\"conditions\":[{\"type\":"
            + "\"PRESENT\",\"tag\":35}]},\"matchActions\":{\"actions\":[{\"actionType\":\"ADD\",\"destTag\":116,"
            + "\"tagValue\":\"DESK1\"}]},\"notMatchActions\":{\"actions\":[]}}]}";

    @Test
    void streamsMessagesPostsServiceStateLoginsAndRules() throws Exception
    {
        String port = freePort();
        Producer producer = new Producer(providerConfig(port, DECODER_RULES), null, null);
        Events atProducer = new Events();
        producer.addSubscriber(atProducer);
        producer.addAllowableLogin("user2");
        producer.start();
        producer.ready();
        List<Consumer> consumers = new ArrayList<>();
        try
        {
            Events events = new Events();
            Consumer consumer = consumer(port, "user1", ENCODER_RULES, events, consumers);
            ReliableServiceInfo service = events.take(ReliableServiceInfo.class, s -> s.getState() == FrameworkServiceState.UP);
            assertTrue(service.getDictionary().get().numberOfEntries() > 0, "the service came without the producer's dictionary");
            FixToFixMessage fix = new FixToFixMessage(consumer.getLocalDictionary());

            // public stream, accepted
            ReliableConsumerStreamInfo stream = consumer.openPublicStream("user1", service.getPreferredDomain(), service);
            ReliableProducerStreamInfo request = atProducer.take(ReliableProducerStreamInfo.class, r -> r.getState() == StreamState.PENDING);
            request.setState(StreamState.OPEN);
            producer.processStream(request);
            events.take(ReliableConsumerStreamInfo.class, s -> s.getStreamId() == stream.getStreamId() && s.getState() == StreamState.OPEN);

            // FIX both ways; the producer's rules drop the 35=8 and stamp the 35=D, the consumer's add 116
            consumer.submitMessage(stream, fix.encode(text("35=8|37=ORD-1|55=IBM"), '\u0001'));
            consumer.submitMessage(stream, fix.encode(text("RIC=IBM.N|35=D|11=CL-1|55=IBM|54=1|38=100"), '\u0001'));
            FixMessage received = atProducer.take(FixMessage.class, m -> true);
            assertEquals("D", received.getMessageType());
            assertEquals("BRKR", received.tagAsString(115));
            assertEquals("DESK1", received.tagAsString(116));
            producer.submitMessage(request, received);
            assertEquals("CL-1", events.take(FixMessage.class, m -> true).tagAsString(11));

            // JSON, and a post the producer acknowledges
            consumer.submitMessage(stream, new GenericJsonMessage("foobar", "{\"key\":\"value\"}"));
            assertEquals("{\"key\":\"value\"}", atProducer.take(GenericJsonMessage.class, m -> true).getJSONString());
            PostMessage post = fix.encodeToPostMessage(text("RIC=IBM.N|35=6|23=IOI-0002|55=IBM"), '\u0001');
            post.setPostId(7);
            post.setWantsAck(true);
            consumer.submitMessage(stream, post, new PostMessageEncoder(consumer.getLocalDictionary(), 60));
            assertEquals("IOI-0002", atProducer.take(PostInfo.class, p -> true).getPostMessage().tagAsString(23));
            events.take(AckMessage.class, a -> a.getPostId() == 7 && a.getStreamId() == stream.getStreamId());

            // the producer closes the public stream; a private stream of another user is refused
            producer.closeStream(request);
            events.take(ReliableConsumerStreamInfo.class, s -> s.getStreamId() == stream.getStreamId() && s.getState() == StreamState.CLOSED_RECOVERING);
            ReliableConsumerStreamInfo refused = (ReliableConsumerStreamInfo) consumer.openPrivateStream("nobody", service);
            request = atProducer.take(ReliableProducerStreamInfo.class, r -> r.getState() == StreamState.PENDING);
            assertEquals("nobody", request.getUserName());
            request.setState(StreamState.CLOSED);
            producer.processStream(request);
            events.take(ReliableConsumerStreamInfo.class, s -> s.getStreamId() == refused.getStreamId() && s.getState() == StreamState.CLOSED);
            // a private stream whose request does not fit its buffer fails again when tried again, not as a duplicate
            for (int i = 0; i < 2; i++)
            {
                assertEquals(FrameworkException.ENCODE_FAILED, assertThrows(FrameworkException.class,
                        () -> consumer.openPrivateStream("u".repeat(600), service)).getErrorCode());
            }
            // a private stream the producer closes is asked for again as it was first asked for
            consumer.openPrivateStream("user1", service);
            request = atProducer.take(ReliableProducerStreamInfo.class, r -> r.getState() == StreamState.PENDING);
            producer.closeStream(request);
            ReliableProducerStreamInfo again = atProducer.take(ReliableProducerStreamInfo.class, r -> r.getState() == StreamState.PENDING);
            assertEquals(request.getNameType() + " " + request.getMessageDomain(), again.getNameType() + " " + again.getMessageDomain());

            // a snapshot, accepted, then closed by the consumer
            FrameworkMessageDecoderMap decoders = new FrameworkMessageDecoderMap();
            decoders.addDecoder(132, FieldListFixMessageDecoder.class, 1);
            ReliableConsumerStreamInfo snapshot = consumer.snapshotPublicStream("user1", service.getPreferredDomain(), 1, service, decoders);
            request = atProducer.take(ReliableProducerStreamInfo.class, r -> r.getState() == StreamState.PENDING);
            request.setState(StreamState.OPEN);
            producer.processStream(request);
            events.take(ReliableConsumerStreamInfo.class, s -> s.getStreamId() == snapshot.getStreamId() && s.getState() == StreamState.OPEN);
            consumer.closeStream(snapshot);
            atProducer.take(ReliableProducerStreamInfo.class, r -> r.getStreamId() == snapshot.getStreamId() && r.getState() == StreamState.CLOSED);
            // a post on the closed stream is off-stream for the producer, and acknowledged too
            post.setPostId(8);
            consumer.submitMessage(snapshot, post, new PostMessageEncoder(consumer.getLocalDictionary(), 60));
            assertEquals(PostInfo.PostType.OFF_STREAM_POST, atProducer.take(PostInfo.class, p -> true).getPostType());
            events.take(AckMessage.class, a -> a.getPostId() == 8);

            // service DOWN, then UP
            producer.notReady();
            events.take(ReliableServiceInfo.class, s -> s.getState() == FrameworkServiceState.DOWN);
            producer.ready();
            events.take(ReliableServiceInfo.class, s -> s.getState() == FrameworkServiceState.UP);

            // a user that is not allowed gets no further than the channel; the added one logs in
            Events refusedLogin = new Events();
            consumer(port, "user3", null, refusedLogin, consumers);
            refusedLogin.take(ChannelInfo.class, c -> c.getConnectionState() == ConnectionState.UP);
            Events allowedLogin = new Events();
            consumer(port, "user2", null, allowedLogin, consumers);
            allowedLogin.take(ReliableServiceInfo.class, s -> s.getState() == FrameworkServiceState.UP);
            assertFalse(refusedLogin.has(ChannelInfo.class, c -> c.getConnectionState() == ConnectionState.READY), "user3 logged in");

            // a consumer with no node name, so no node-status handler, whose state service name is SVC still sees its stream open
            JSONObject json = new JSONObject(new CommandLineProcessor(CLIENTMODE, new String[] {"-h", "127.0.0.1", "-p", port, "-s", "SVC", "-u", "user2"})
                    .getFixDomainConfig().toString());
            json.getJSONObject("UPAFramework").getJSONObject("Application").getJSONObject("Consumer").put("StateServiceName", "SVC").remove("StateNodeName");
            Consumer noNode = new Consumer(new FixDomainJSONConfiguration(json));
            Events noNodeEvents = new Events();
            noNode.addSubscriber(noNodeEvents);
            consumers.add(noNode);
            noNode.start();
            ReliableServiceInfo svc = noNodeEvents.take(ReliableServiceInfo.class, s -> s.getState() == FrameworkServiceState.UP);
            noNode.openPublicStream("user2", svc.getPreferredDomain(), svc);
            request = atProducer.take(ReliableProducerStreamInfo.class, r -> r.getState() == StreamState.PENDING && r.getUserName().equals("user2"));
            request.setState(StreamState.OPEN);
            producer.processStream(request);
            noNodeEvents.take(ReliableConsumerStreamInfo.class, s -> s.getState() == StreamState.OPEN);
        }
        finally
        {
            consumers.forEach(Consumer::shutdown);
        }
    }

    @Test
    void consumerStartedFirstConnectsAndGetsItsDictionaryBackAfterTheProducerReturns() throws Exception
    {
        String port = freePort();
        List<Consumer> consumers = new ArrayList<>();
        Process first = null;
        try
        {
            Events events = new Events();
            Consumer consumer = consumer(port, "user1", null, events, consumers);
            first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                    System.getProperty("java.class.path"), "com.dortevan.upa.framework.examples.ReliableProducer",
                    "-p", port, "-s", "SVC", "-i", "142", "-u", "user1", "-m")
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            events.take(FrameworkDictionaryInfo.class, d -> d.getDictionary().numberOfEntries() > 0);
            consumer.openPrivateStream("user1", events.take(ReliableServiceInfo.class, s -> s.getState() == FrameworkServiceState.UP));
            events.take(ReliableConsumerStreamInfo.class, s -> s.getState() == StreamState.OPEN);
            first.destroy();
            first.waitFor();
            events.take(ChannelInfo.class, c -> c.getConnectionState() == ConnectionState.DOWN_RECOVER);
            events.take(ReliableConsumerStreamInfo.class, s -> s.getState() == StreamState.CLOSED_RECOVERING);

            Producer producer = new Producer(providerConfig(port, ""), null, null);
            Events atProducer = new Events();
            producer.addSubscriber(atProducer);
            producer.start();
            producer.ready();
            events.take(FrameworkDictionaryInfo.class, d -> d.getDictionary().numberOfEntries() > 0);
            ReliableServiceInfo service = events.take(ReliableServiceInfo.class, s -> s.getState() == FrameworkServiceState.UP);
            ReliableProducerStreamInfo recovered = atProducer.take(ReliableProducerStreamInfo.class, r -> r.getState() == StreamState.PENDING);
            ReliableConsumerStreamInfo stream = consumer.openPublicStream("user1", service.getPreferredDomain(), service);
            ReliableProducerStreamInfo request = atProducer.take(ReliableProducerStreamInfo.class, r -> r.getState() == StreamState.PENDING);
            request.setState(StreamState.OPEN);
            producer.processStream(request);
            events.take(ReliableConsumerStreamInfo.class, s -> s.getState() == StreamState.OPEN);
            consumer.submitMessage(stream, new FixToFixMessage(consumer.getLocalDictionary()).encode(text("35=D|55=IBM|38=100"), '\u0001'));
            FixMessage received = atProducer.take(FixMessage.class, m -> true);
            assertEquals("D", received.getMessageType());
            assertEquals(100.0, received.tagAsDouble(38));

            // when the channel is lost again the recovered private stream is reported once, not also under its first id
            atProducer.take(ChannelInfo.class, c -> c.getConnectionState() == ConnectionState.READY).getChannel().close(ReactorFactory.createReactorErrorInfo());
            events.take(ChannelInfo.class, c -> c.getConnectionState() == ConnectionState.DOWN_RECOVER);
            events.take(ReliableConsumerStreamInfo.class, s -> s.getStreamId() == recovered.getStreamId());
            assertFalse(events.has(ReliableConsumerStreamInfo.class, s -> s.getStreamId() == recovered.getStreamId()), "reported twice");
        }
        finally
        {
            consumers.forEach(Consumer::shutdown);
            if (first != null)
            {
                first.destroyForcibly();
            }
        }
    }

    @Test
    void loginNameTypeClearedStatusAndInfosAsHashKeys() throws Exception
    {
        JSONObject login = new JSONObject().put("UserName", "user1").put("UserNameType", "email_address");
        LoginRequest request = new ConsumerRDMLoginHandler(null, new FixDomainJSONConfiguration(new JSONObject()
                .put("UPAFramework", new JSONObject().put("ConsumerLogin", login)))).getLoginRequest();
        assertEquals(2, wire(request::encode).msgKey().nameType());

        FrameworkStatusMsg status = new FrameworkStatusMsg();
        status.setPrivateStream();
        status.clear();
        assertFalse(((StatusMsg) wire(it -> { status.encode(it); return 0; })).checkPrivateStream(), "private after clear");

        // equal infos with other dictionary names, states or no service hash alike
        ReliableServiceInfo service = new ReliableServiceInfo((ChannelInfo) null);
        service.setSourceName("SVC");
        ReliableServiceInfo renamed = new ReliableServiceInfo(service);
        renamed.setFieldsName("FIXFld");
        assertEquals(service.hashCode(), renamed.hashCode());
        ConsumerTunnelStreamInfo pending = new ConsumerTunnelStreamInfo(5, "user1", 128, service, StreamState.PENDING);
        assertEquals(pending.hashCode(), new ConsumerTunnelStreamInfo(5, "user1", 128, service, StreamState.OPEN).hashCode());
        ReliableConsumerStreamInfo noService = new ReliableConsumerStreamInfo(3, "user1", 128, StreamState.OPEN);
        assertTrue(new HashSet<>(List.of(noService)).contains(new ReliableConsumerStreamInfo(noService)));
    }

    /** Encodes with the given call and decodes the message header again. */
    private static Msg wire(ToIntFunction<EncodeIterator> encode)
    {
        Buffer buffer = CodecFactory.createBuffer();
        buffer.data(ByteBuffer.allocate(1024));
        EncodeIterator it = CodecFactory.createEncodeIterator();
        it.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        encode.applyAsInt(it);
        DecodeIterator in = CodecFactory.createDecodeIterator();
        in.setBufferAndRWFVersion(buffer, Codec.majorVersion(), Codec.minorVersion());
        Msg msg = CodecFactory.createMsg();
        msg.decode(in);
        return msg;
    }

    private static String freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return String.valueOf(socket.getLocalPort());
        }
    }

    private static String text(String fix)
    {
        return fix.replace('|', '\u0001') + '\u0001';
    }

    /** The configuration of the ReliableProducer example, with the given decoder rules. */
    private static FixDomainJSONConfiguration providerConfig(String port, String decoderRules) throws Exception
    {
        return config(new CommandLineProcessor(PROVIDERMODE, new String[] {"-p", port, "-s", "SVC", "-i", "142", "-u", "user1", "-m"}),
                "ProviderChannel", "OMMDecoderRules", decoderRules);
    }

    /** A started consumer as the PublicStreamConsumer example configures it, with the given encoder rules. */
    private static Consumer consumer(String port, String user, String encoderRules, Events events, List<Consumer> consumers)
            throws Exception
    {
        FixDomainJSONConfiguration config = config(new CommandLineProcessor(CLIENTMODE,
                new String[] {"-h", "127.0.0.1", "-p", port, "-s", "SVC", "-u", user}), "ConsumerChannel", "OMMEncoderRules", encoderRules);
        Consumer consumer = new Consumer(config);
        consumer.addSubscriber(events);
        consumers.add(consumer);
        consumer.start();
        return consumer;
    }

    private static FixDomainJSONConfiguration config(CommandLineProcessor line, String channel, String rulesKey, String rules)
            throws Exception
    {
        JSONObject json = new JSONObject(line.getFixDomainConfig().toString());
        JSONObject framework = json.getJSONObject("UPAFramework");
        framework.getJSONObject(channel).put(rulesKey, rules).put("ConnectMinDelay", 100).put("ConnectMaxDelay", 200);
        framework.getJSONObject("Application").put("UseDaemonThreads", "true");
        return new FixDomainJSONConfiguration(json);
    }

    /** Every event a consumer or a producer posts, kept until a test takes it. */
    static class Events
    {
        private final List<Object> events = new ArrayList<>();

        @Subscribe
        public synchronized void on(Object event)
        {
            events.add(event);
            notifyAll();
        }

        /** Takes the first event of the type that matches, waiting up to 10 s for it. */
        synchronized <T> T take(Class<T> type, Predicate<T> match) throws InterruptedException
        {
            long end = System.currentTimeMillis() + 10_000;
            for (long left = 10_000; left > 0; left = end - System.currentTimeMillis())
            {
                for (Iterator<Object> it = events.iterator(); it.hasNext(); )
                {
                    Object event = it.next();
                    if (type.isInstance(event) && match.test(type.cast(event)))
                    {
                        it.remove();
                        return type.cast(event);
                    }
                }
                wait(left);
            }
            return fail("no " + type.getSimpleName() + " came");
        }

        synchronized <T> boolean has(Class<T> type, Predicate<T> match)
        {
            return events.stream().anyMatch(e -> type.isInstance(e) && match.test(type.cast(e)));
        }
    }
}
