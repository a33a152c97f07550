/*
 * Checks that AAAListenerServlet turns an AAA session notification into a TOKEN_EXPIRE
 * ChannelEvent. A Producer is built on a free port, and the test registers itself on
 * ClientConnector's client channel so its @Subscribe method collects each ChannelEvent in a queue.
 * The servlet then runs in an embedded Jetty, and three bodies are posted in order: an empty one,
 * a notification without a sid, and one with a sid. All three must get 200, but only the last may
 * yield an event, carrying that sid and the env PROD taken from the query target AAA_PROD.
 */
package com.dortevan.upa.framework.aaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.dortevan.upa.fdm.config.FixDomainJSONConfiguration;
import com.dortevan.upa.framework.client.Producer;
import com.google.common.eventbus.Subscribe;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * AAAListenerServlet (J-A3) in an embedded Jetty: a session notification becomes a TOKEN_EXPIRE ChannelEvent on the
 * Producer's event bus; a blank POST and one without a sid are ignored.
 */
class AAAListenerServletTest
{
    /**
     * The %s slot is filled with a whole sid attribute or with an empty string, which leaves the
     * Session element without one.
     */
    private static final String NOTIFICATION = "<NotificationSet vers=\"1.0\" svcid=\"session\" notid=\"1\"><Notification>"
            + "<![CDATA[<SessionNotification vers=\"1.0\" notid=\"1\"><Session %s stype=\"user\" cid=\"uid=alice\" "
            + "state=\"destroyed\"></Session><Type>5</Type></SessionNotification>]]></Notification></NotificationSet>";

    /**
     * poll does not wait, so the assertions hold only if the event is posted before the servlet's
     * response comes back.
     */
    private final BlockingQueue<ChannelEvent> events = new LinkedBlockingQueue<>();

    @Test
    void sessionNotificationPostsTokenExpireOnTheProducersBus() throws Exception
    {
        int port;
        // The OS picks a free port, which is closed again so the producer's channel can take it.
        try (ServerSocket socket = new ServerSocket(0))
        {
            port = socket.getLocalPort();
        }
        JSONObject application = new JSONObject().put("UseDaemonThreads", "true")
                .put("Provider", new JSONObject().put("ServiceId", "300").put("Name", "FIXSVC"));
        new Producer(new FixDomainJSONConfiguration(new JSONObject().put("UPAFramework", new JSONObject()
                .put("ProviderChannel", new JSONObject().put("Port", String.valueOf(port)))
                .put("Application", application))), null, null);
        // From here on channelEvent receives every ChannelEvent posted on this bus.
        ClientConnector.getClientChannel().register(this);

        // Port 0 lets Jetty choose a port, which is read back from the first connector when the
        // URL is built.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(AAAListenerServlet.class, "/aaa/notify");
        jetty.setHandler(context);
        jetty.start();
        try
        {
            String url = "http://127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + "/aaa/notify?target=AAA_PROD";
            assertEquals(200, post(url, ""));
            assertEquals(200, post(url, String.format(NOTIFICATION, "")));
            // Both posts returned 200, yet neither produced an event.
            assertNull(events.poll());

            assertEquals(200, post(url, String.format(NOTIFICATION, "sid=\"AQIC5wM2LY4Sfcw\"")));
            ChannelEvent event = events.poll();
            assertEquals(ChannelEventType.TOKEN_EXPIRE, event.getEventType());
            assertEquals("AQIC5wM2LY4Sfcw", event.getSid());
            assertEquals("PROD", event.getEnv());
            // One notification yields exactly one event.
            assertNull(events.poll());
        }
        finally
        {
            // Jetty is stopped even when an assertion fails.
            jetty.stop();
        }
    }

    @Subscribe
    public void channelEvent(ChannelEvent event)
    {
        events.add(event);
    }

    private static int post(String url, String body) throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build();
        // Only the status code is checked, so the response body is thrown away.
        return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
