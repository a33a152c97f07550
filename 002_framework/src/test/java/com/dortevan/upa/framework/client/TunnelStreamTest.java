package com.dortevan.upa.framework.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortevan.upa.codec.Buffer;
import com.dortevan.upa.codec.Codec;
import com.dortevan.upa.codec.CodecFactory;
import com.dortevan.upa.codec.DataTypes;
import com.dortevan.upa.codec.EncodeIterator;
import com.dortevan.upa.fdm.config.FixDomainJSONConfiguration;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;
import com.dortevan.upa.fdm.dictionary.InPlaceDataDictionaryManager;
import com.dortevan.upa.fdm.encoders.FixToFixMessage;
import com.dortevan.upa.fdm.encoders.FixToRWFEncoder;
import com.dortevan.upa.fdm.messages.FixMessage;
import com.dortevan.upa.framework.events.ConsumerTunnelStreamInfo;
import com.dortevan.upa.framework.events.ProducerTunnelStreamInfo;
import com.dortevan.upa.framework.events.ReliableServiceInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.framework.events.StreamInfo.StreamState;
import com.dortevan.upa.framework.events.SubStreamInfo;
import com.google.common.eventbus.Subscribe;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tunnel streams and sub-streams (J-X1, J-X2, J-C4, J-P2): a Producer that serves them as ReliableTunnelStreamProducer
 * does and a Consumer that opens them as TunnelConsumer does, in one JVM over 127.0.0.1.
 */
class TunnelStreamTest
{
    private static final String USER = "user1";
    private static final String SERVICE = "SVC";
    private static final char SOH = '\u0001';
    private static final String IMAGE = "35=6\u000123=IOI-0001\u000155=IBM\u000154=1\u000127=5000\u0001";
    private static final String ORDER = "35=D\u000111=CL-1\u000155=IBM\u000154=1\u000138=100\u000140=2\u0001";

    /** A stream event with the state the stream had when it was posted. */
    private record Seen<T extends StreamInfo>(T info, StreamState state)
    {
    }

    private final BlockingQueue<String> tunnelRequests = new LinkedBlockingQueue<>();
    private final BlockingQueue<SubStreamInfo> subStreamRequests = new LinkedBlockingQueue<>();
    private final BlockingQueue<FixMessage> received = new LinkedBlockingQueue<>();
    private final BlockingQueue<ReliableServiceInfo> services = new LinkedBlockingQueue<>();
    private final BlockingQueue<Seen<ConsumerTunnelStreamInfo>> tunnels = new LinkedBlockingQueue<>();
    private final BlockingQueue<Seen<SubStreamInfo>> subStreams = new LinkedBlockingQueue<>();
    private final BlockingQueue<FixMessage> messages = new LinkedBlockingQueue<>();
    private int port;
    private Producer producer;
    private FixToRWFEncoder imageEncoder;
    private Consumer consumer;
    private ReliableServiceInfo service;
    private FixToFixMessage fixToFixMessage;

    @Test
    void opensATunnelAndASubStreamThatCarriesTheImageAndTheEcho() throws Exception
    {
        connect(null);
        Seen<ConsumerTunnelStreamInfo> tunnel = openTunnel(USER);
        assertEquals(StreamState.OPEN, tunnel.state());
        Seen<SubStreamInfo> subStream = openSubStream(tunnel.info());
        assertEquals(StreamState.OPEN, subStream.state());
        assertEquals("Bleah.", next(subStreamRequests, "no sub-stream request").getEncodedAttrib().toString());
        FixMessage image = next(messages, "no image");
        assertEquals("6", image.getMessageType());
        assertEquals("IOI-0001", image.tagAsString(23));

        consumer.submitMessage(subStream.info(), fixToFixMessage.encode(ORDER, SOH));
        assertEquals("CL-1", next(received, "the order did not reach the producer").tagAsString(11));
        FixMessage echo = next(messages, "no echo");
        assertEquals("D", echo.getMessageType());
        assertEquals("CL-1", echo.tagAsString(11));
    }

    @Test
    void closesTheTunnelAndOpensItAgain() throws Exception
    {
        connect(null);
        ConsumerTunnelStreamInfo first = openTunnel(USER).info();
        openSubStream(first);
        consumer.closeStream(first);
        expect(tunnelRequests, "CLOSED " + USER);

        Seen<ConsumerTunnelStreamInfo> second = openTunnel(USER);
        assertEquals(StreamState.OPEN, second.state());
        assertEquals(StreamState.OPEN, openSubStream(second.info()).state());
    }

    @Test
    void refusesATunnelAndASubStreamOfAnotherUserAndTellsTheConsumer() throws Exception
    {
        connect(null);
        assertEquals(StreamState.CLOSED, openTunnel("other").state());

        ConsumerTunnelStreamInfo tunnel = openTunnel(USER).info();
        consumer.openSubStream("other", tunnel);
        assertEquals(StreamState.CLOSED, next(subStreams, "no answer to the sub-stream request").state());
    }

    @Test
    void refusesAClassOfServiceMismatchWithoutOfferingTheTunnelToTheProducer() throws Exception
    {
        connect(1000);
        assertEquals(StreamState.CLOSED, openTunnel(USER).state());
        assertNull(tunnelRequests.poll(1, TimeUnit.SECONDS), "a refused tunnel was offered to the producer");
    }

    @Test
    void reopensASubStreamTheProducerClosed() throws Exception
    {
        connect(null);
        Seen<SubStreamInfo> subStream = openSubStream(openTunnel(USER).info());
        producer.closeStream(next(subStreamRequests, "no sub-stream request"), "Stream closed");

        assertEquals(StreamState.CLOSED_RECOVERING, next(subStreams, "no close").state());
        Seen<SubStreamInfo> reopened = next(subStreams, "the sub-stream was not reopened");
        assertEquals(StreamState.OPEN, reopened.state());
        assertEquals(subStream.info().getStreamId(), reopened.info().getStreamId());
    }

    @BeforeEach
    void startProducer() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        producer = new Producer(providerConfig(), null, null);
        imageEncoder = new FixToRWFEncoder(producer.getDataDictionaryManager());
        producer.addSubscriber(this);
        producer.start();
        producer.ready();
    }

    @AfterEach
    void stopConsumer()
    {
        if (consumer != null)
        {
            consumer.shutdown();
        }
    }

    /** Producer side: accepts the tunnel of USER, as ReliableTunnelStreamProducer does. */
    @Subscribe
    public void tunnelRequest(ProducerTunnelStreamInfo info)
    {
        tunnelRequests.add(info.getState() + " " + info.getUserName());
        if (info.getState() == StreamState.PENDING)
        {
            info.setState(USER.equals(info.getUserName()) ? StreamState.OPEN : StreamState.CLOSED);
            producer.processStream(info);
        }
    }

    /** Producer side: accepts the sub-stream of USER with an image, refuses others. */
    @Subscribe
    public void subStreamRequest(SubStreamInfo info) throws Exception
    {
        if (info.getState() != StreamState.PENDING)
        {
            return;
        }
        subStreamRequests.add(info);
        if (!USER.equals(info.getUserName()))
        {
            info.setState(StreamState.CLOSED);
            producer.processStream(info);
            return;
        }
        Buffer image = CodecFactory.createBuffer();
        image.data(ByteBuffer.allocate(2048));
        EncodeIterator iterator = CodecFactory.createEncodeIterator();
        iterator.setBufferAndRWFVersion(image, Codec.majorVersion(), Codec.minorVersion());
        imageEncoder.startEncode(IMAGE, SOH, iterator, null);
        imageEncoder.finishEncode();
        info.setState(StreamState.OPEN);
        producer.processStream(info, DataTypes.FIELD_LIST, image);
    }

    /** Producer side: echoes every FIX message on its sub-stream. */
    @Subscribe
    public void echo(FixMessage message) throws Exception
    {
        received.add(message);
        producer.submitMessage((SubStreamInfo) message.getStreamProperties(), message);
    }

    /** Starts the consumer, with an optional MaxTunnelStreamMessageSize, and waits for the service with its dictionary. */
    private void connect(Integer maxTunnelMessageSize) throws Exception
    {
        JSONObject settings = new JSONObject().put("UpstreamServiceName", SERVICE).put("StateNodeName", USER)
                .put("DataDictionary", new JSONObject().put("UseRWFDictionary", "true"))
                .put("MaxTunnelStreamMessageSize", maxTunnelMessageSize);
        JSONObject channel = new JSONObject().put("Addresses", new JSONArray().put("127.0.0.1"))
                .put("Ports", new JSONArray().put(String.valueOf(port))).put("RetryTimer", "5");
        JSONObject login = new JSONObject().put("UserName", USER).put("ApplicationName", "queryclient").put("Type", "consumer");
        JSONObject framework = new JSONObject().put("ConsumerChannel", channel).put("ConsumerLogin", login)
                .put("Application", new JSONObject().put("XMLTrace", "false").put("Consumer", settings).put("UseDaemonThreads", "true"));
        consumer = new Consumer(new FixDomainJSONConfiguration(new JSONObject().put("UPAFramework", framework)));
        consumer.addSubscriber(new Object()
        {
            @Subscribe
            public void service(ReliableServiceInfo info)
            {
                services.add(info);
            }

            @Subscribe
            public void tunnel(ConsumerTunnelStreamInfo info)
            {
                tunnels.add(new Seen<>(info, info.getState()));
            }

            @Subscribe
            public void subStream(SubStreamInfo info)
            {
                subStreams.add(new Seen<>(info, info.getState()));
            }

            @Subscribe
            public void message(FixMessage message)
            {
                messages.add(message);
            }
        });
        consumer.start();
        do
        {
            service = next(services, "no service from the producer");
        }
        while (service.getDictionary().isEmpty());
        fixToFixMessage = new FixToFixMessage(new InPlaceDataDictionaryManager(service.getDictionary().get()));
    }

    private Seen<ConsumerTunnelStreamInfo> openTunnel(String name) throws Exception
    {
        consumer.openTunnelStream(name, service);
        return next(tunnels, "the consumer was not told of its tunnel stream " + name);
    }

    /** Opens a sub-stream with request attributes, as TunnelConsumer does, and returns the first answer. */
    private Seen<SubStreamInfo> openSubStream(ConsumerTunnelStreamInfo tunnel) throws Exception
    {
        Buffer attrib = CodecFactory.createBuffer();
        attrib.data("Bleah.");
        consumer.openSubStream(USER, tunnel, false, 142, attrib);
        return next(subStreams, "no answer to the sub-stream request");
    }

    private static <T> T next(BlockingQueue<T> queue, String what) throws InterruptedException
    {
        T item = queue.poll(20, TimeUnit.SECONDS);
        assertNotNull(item, what);
        return item;
    }

    private static void expect(BlockingQueue<String> queue, String event) throws InterruptedException
    {
        String seen;
        do
        {
            seen = queue.poll(20, TimeUnit.SECONDS);
        }
        while (seen != null && !seen.equals(event));
        assertEquals(event, seen);
    }

    /** The provider configuration of CommandLineProcessor.makeProviderConfig. */
    private FixDomainJSONConfiguration providerConfig() throws Exception
    {
        JSONObject dictionaries = new JSONObject().put("File", "etc/FDMFixFieldDictionary").put("Enums", "etc/FDMenumtypes.def");
        JSONObject provider = new JSONObject().put("ServiceId", "142").put("Domains", FixDomainTypes.PIXL_QUERY_DOMAIN)
                .put("Name", SERVICE).put("DataDictionary", dictionaries);
        JSONObject framework = new JSONObject().put("ProviderLogin", new JSONObject().put("UserName", new JSONArray().put(USER)))
                .put("ProviderChannel", new JSONObject().put("Port", String.valueOf(port)).put("RetryTimer", "5"))
                .put("Application", new JSONObject().put("Provider", provider).put("UseDaemonThreads", "true"));
        return new FixDomainJSONConfiguration(new JSONObject().put("UPAFramework", framework));
    }
}
