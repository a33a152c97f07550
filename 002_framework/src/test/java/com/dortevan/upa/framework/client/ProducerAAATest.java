package com.dortevan.upa.framework.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortevan.upa.fdm.config.FixDomainJSONConfiguration;
import com.dortevan.upa.fdm.dictionary.FixDomainTypes;
import com.dortevan.upa.framework.aaa.AAAService;
import com.dortevan.upa.framework.events.FrameworkServiceInfo;
import com.dortevan.upa.framework.events.ReliableConsumerStreamInfo;
import com.dortevan.upa.framework.events.ReliableProducerStreamInfo;
import com.dortevan.upa.framework.events.StreamInfo;
import com.dortevan.upa.stubs.aaa.AAAServer;
import com.google.common.eventbus.Subscribe;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * A Producer with AAA enabled (J-P6) accepts a stream whose name is a valid AAA session id and refuses one that is
 * not; the framework's Consumer opens both streams.
 */
class ProducerAAATest
{
    /**
     * USER is the AAA login, the provider's allowed login and the consumer's login at once;
     * SERVICE must match both the provider Name and the consumer UpstreamServiceName.
     */
    private static final String USER = "alice";
    private static final String EPAID = "EPAID1";
    private static final String SERVICE = "FIXSVC";

    /**
     * Filled only by request() for PENDING streams, so an empty queue shows that no stream reached
     * the application.
     */
    private final BlockingQueue<ReliableProducerStreamInfo> requests = new LinkedBlockingQueue<>();
    private final BlockingQueue<ReliableConsumerStreamInfo> streams = new LinkedBlockingQueue<>();
    private final BlockingQueue<FrameworkServiceInfo> services = new LinkedBlockingQueue<>();
    /**
     * Kept in a field because request() must hand its decision back through processStream.
     */
    private Producer producer;

    @Test
    void acceptsAStreamNamedByAValidSessionAndRefusesAnOther() throws Exception
    {
        // Port 0 lets the stub choose a free port, read back through getPort() for the provider's
        // BaseURL.
        AAAServer aaa = new AAAServer(0, EPAID, Map.of(USER, "secret"));
        Consumer consumer = null;
        try
        {
            int port;
            // Binding port 0 and closing at once yields a free port number for the provider
            // channel and the consumer.
            try (ServerSocket socket = new ServerSocket(0))
            {
                port = socket.getLocalPort();
            }
            producer = new Producer(providerConfig(port, aaa.getPort()), null, null);
            // Subscribing before start() means the subscriber is registered before any stream
            // request can be posted.
            producer.addSubscriber(this);
            producer.start();
            producer.ready();

            consumer = new Consumer(consumerConfig(port));
            consumer.addSubscriber(new Object()
            {
                @Subscribe
                public void service(FrameworkServiceInfo info)
                {
                    services.add(info);
                }

                @Subscribe
                public void stream(ReliableConsumerStreamInfo info)
                {
                    streams.add(info);
                }
            });
            consumer.start();
            // poll returns null after 20 seconds, which assertNotNull turns into a failure with
            // this message.
            FrameworkServiceInfo service = services.poll(20, TimeUnit.SECONDS);
            assertNotNull(service, "no service from the producer");
            assertEquals(FrameworkServiceInfo.FrameworkServiceState.UP, service.getState());

            String sessionId = AAAService.login(USER, "secret", false).getSessionId();
            consumer.openPrivateStream(sessionId, service);
            ReliableConsumerStreamInfo accepted = streams.poll(20, TimeUnit.SECONDS);
            assertNotNull(accepted, "no answer to the stream named by a session id");
            assertEquals(StreamInfo.StreamState.OPEN, accepted.getState());
            // No timeout is needed: request() adds the info before calling processStream, so it is
            // queued before the OPEN answer can arrive.
            assertEquals(USER, requests.poll().getUserName());

            // A name that is not a session id should be closed without calling request(), which
            // the assertion below checks.
            consumer.openPrivateStream("nosuchsession", service);
            ReliableConsumerStreamInfo refused = streams.poll(20, TimeUnit.SECONDS);
            assertNotNull(refused, "no answer to the stream with an unknown session id");
            assertEquals(StreamInfo.StreamState.CLOSED, refused.getState());
            // The accepted stream's entry was already taken above, so any entry here could only
            // come from the refused stream.
            assertNull(requests.poll(), "a refused stream reached the producer's subscriber");
        }
        finally
        {
            // The consumer is still null if setup failed before it was built.
            if (consumer != null)
            {
                consumer.shutdown();
            }
            aaa.stop();
        }
    }

    /** Accepts the streams of the AAA user, as the ReliableProducer example does with its user. */
    @Subscribe
    public void request(ReliableProducerStreamInfo info)
    {
        // Events in any other state are ignored, so each stream is decided once while it waits.
        if (info.getState() == StreamInfo.StreamState.PENDING)
        {
            requests.add(info);
            // A stream whose session belongs to alice becomes OPEN; any other user name is CLOSED.
            info.setState(USER.equals(info.getUserName()) ? StreamInfo.StreamState.OPEN : StreamInfo.StreamState.CLOSED);
            producer.processStream(info);
        }
    }

    /** The provider configuration of CommandLineProcessor.makeProviderConfig, plus AAA. */
    private static FixDomainJSONConfiguration providerConfig(int port, int aaaPort) throws Exception
    {
        // Dictionary paths are relative to the working directory the test runs in.
        JSONObject dictionaries = new JSONObject().put("File", "etc/FDMFixFieldDictionary").put("Enums", "etc/FDMenumtypes.def");
        JSONObject provider = new JSONObject().put("ServiceId", "300").put("Domains", FixDomainTypes.PIXL_QUERY_DOMAIN)
                .put("Name", SERVICE).put("DataDictionary", dictionaries);
        // Enabled turns AAA on; Epaid matches the stub's, and BaseURL points at the stub's chosen
        // port.
        JSONObject aaa = new JSONObject().put("Enabled", "true").put("Epaid", EPAID)
                .put("BaseURL", "http://127.0.0.1:" + aaaPort + "/");
        JSONObject application = new JSONObject().put("Provider", provider).put("AAA", aaa).put("UseDaemonThreads", "true");
        JSONObject framework = new JSONObject().put("ProviderLogin", new JSONObject().put("UserName", new JSONArray().put(USER)))
                .put("ProviderChannel", new JSONObject().put("Port", String.valueOf(port)).put("RetryTimer", "5"))
                .put("Application", application);
        return new FixDomainJSONConfiguration(new JSONObject().put("UPAFramework", framework));
    }

    /** The client configuration of CommandLineProcessor.getClientDispatcherConfig. */
    private static FixDomainJSONConfiguration consumerConfig(int port) throws Exception
    {
        // UseRWFDictionary makes the consumer use a dictionary in RWF form rather than the
        // provider's files.
        JSONObject consumer = new JSONObject().put("UpstreamServiceName", SERVICE).put("StateNodeName", USER)
                .put("DataDictionary", new JSONObject().put("UseRWFDictionary", "true"));
        JSONObject application = new JSONObject().put("XMLTrace", "false").put("Consumer", consumer).put("UseDaemonThreads", "true");
        // One address and one port, both pointing at the producer started above.
        JSONObject channel = new JSONObject().put("Addresses", new JSONArray().put("127.0.0.1"))
                .put("Ports", new JSONArray().put(String.valueOf(port))).put("RetryTimer", "5");
        JSONObject login = new JSONObject().put("UserName", USER).put("ApplicationName", "queryclient").put("Type", "consumer");
        JSONObject framework = new JSONObject().put("ConsumerChannel", channel).put("Application", application)
                .put("ConsumerLogin", login);
        return new FixDomainJSONConfiguration(new JSONObject().put("UPAFramework", framework));
    }
}
