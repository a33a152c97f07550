/* Stand-in for the AAA sign-in REST server (not the real service): holds users and sessions in memory and answers
 * the three calls of the framework's aaa/AAARestService with the JSON that AAASession reads, or an error text. */
package com.dortevan.upa.stubs.aaa;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A plain AAA server: POST users?epaid=X logs a user in, GET users/{sessionid}?epaid=X validates a session and
 * DELETE users/{sessionid}?epaid=X logs it out. Sessions are looked up by their session id or its base64 form.
 */
public class AAAServer
{
    private static final Logger logger = LoggerFactory.getLogger(AAAServer.class);
    private static final int MAX_IDLE_TIME = 1800;
    private static final int MAX_SESSION_TIME = 86400;

    private final Gson gson = new Gson();
    private final String epaid;
    private final Map<String, String> passwords;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port the port, 0 for any free one
     * @param epaid the only application id accepted
     * @param passwords user name to password
     */
    public AAAServer(int port, String epaid, Map<String, String> passwords) throws IOException
    {
        this.epaid = epaid;
        this.passwords = passwords;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        logger.info("AAA stand-in listening on {}", server.getAddress());
    }

    /** @return the port the server listens on */
    public int getPort()
    {
        return server.getAddress().getPort();
    }

    /** Stops the server. */
    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        int users = path.indexOf("/users");
        if (users < 0)
        {
            reply(exchange, 404, "Unknown resource " + path);
            return;
        }
        if (query == null || !query.equals("epaid=" + epaid))
        {
            reply(exchange, 401, "Unknown EPAID");
            return;
        }
        String sessionId = path.substring(users + "/users".length()).replaceFirst("^/", "");
        String method = exchange.getRequestMethod();
        if ("POST".equals(method) && sessionId.isEmpty())
        {
            login(exchange);
        }
        else if ("GET".equals(method) && findSession(sessionId) != null)
        {
            reply(exchange, 200, findSession(sessionId).toString());
        }
        else if ("DELETE".equals(method) && findSession(sessionId) != null)
        {
            sessions.remove(findSession(sessionId).get("sessionid").getAsString());
            reply(exchange, 204, null);
        }
        else
        {
            reply(exchange, 404, "Session not found: " + sessionId);
        }
    }

    private void login(HttpExchange exchange) throws IOException
    {
        JsonObject user = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String userName = user == null || !user.has("userName") ? "" : user.get("userName").getAsString();
        String password = user == null || !user.has("password") ? "" : user.get("password").getAsString();
        if (!password.equals(passwords.get(userName)))
        {
            reply(exchange, 401, "Invalid user name or password");
            return;
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        JsonObject session = new JsonObject();
        session.addProperty("sessionid", sessionId);
        session.addProperty("base64Sessionid", Base64.getEncoder().encodeToString(sessionId.getBytes(StandardCharsets.UTF_8)));
        session.addProperty("uuid", userName);
        session.addProperty("idleTime", 0);
        session.addProperty("maxIdleTime", MAX_IDLE_TIME);
        session.addProperty("maxSessionTime", MAX_SESSION_TIME);
        session.addProperty("timeLeft", MAX_SESSION_TIME);
        sessions.put(sessionId, session);
        logger.info("User {} logged in with session {}", userName, sessionId);
        reply(exchange, 201, session.toString());
    }

    private JsonObject findSession(String id)
    {
        return sessions.values().stream()
                .filter(s -> s.get("sessionid").getAsString().equals(id) || s.get("base64Sessionid").getAsString().equals(id))
                .findFirst().orElse(null);
    }

    private void reply(HttpExchange exchange, int code, String body) throws IOException
    {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body != null && body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Runs the stand-in: {@code AAAServer PORT EPAID USER=PASSWORD...}.
     */
    public static void main(String[] args) throws IOException
    {
        if (args.length < 3)
        {
            System.err.println("usage: AAAServer PORT EPAID USER=PASSWORD...");
            System.exit(1);
        }
        Map<String, String> passwords = new ConcurrentHashMap<>();
        for (int i = 2; i < args.length; i++)
        {
            String[] userPassword = args[i].split("=", 2);
            passwords.put(userPassword[0], userPassword.length > 1 ? userPassword[1] : "");
        }
        new AAAServer(Integer.parseInt(args[0]), args[1], passwords);
    }
}
