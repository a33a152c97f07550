/*
 * Runs AAAService against a local AAAServer that knows one EPAID and one user with a password; the
 * server is started before each test on a free port and stopped after it. Each test first calls
 * AAAService.initialize with a configuration whose AAA BaseURL points at that server. One test
 * follows a single session through login (201), validate (200, same user and base64 session id),
 * logout, and a validate that then fails. The other checks the codes and messages for a wrong
 * password and an unknown session, and that initialize rejects an empty EPAID.
 */
package com.dortevan.upa.framework.aaa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortevan.upa.fdm.config.FixDomainJSONConfiguration;
import com.dortevan.upa.framework.exception.FrameworkException;
import com.dortevan.upa.stubs.aaa.AAAServer;

import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * AAAService (J-A1) against the AAA stand-in: log in, validate, log out, and the calls that fail.
 */
class AAAServiceTest
{
    private static final String EPAID = "EPAID1";
    private AAAServer server;
    private FixDomainJSONConfiguration config;

    @BeforeEach
    void startServer() throws Exception
    {
        // Port 0 lets the server choose its port; getPort reports it for the BaseURL.
        server = new AAAServer(0, EPAID, Map.of("alice", "secret"));
        JSONObject aaa = new JSONObject().put("BaseURL", "http://127.0.0.1:" + server.getPort() + "/");
        config = new FixDomainJSONConfiguration(new JSONObject().put("UPAFramework",
                new JSONObject().put("Application", new JSONObject().put("AAA", aaa))));
    }

    @AfterEach
    void stopServer()
    {
        server.stop();
    }

    @Test
    void goodLoginGivesASessionThatValidatesAndLogsOut() throws Exception
    {
        // initialize is static, so each test calls it again with the configuration for its own
        // server.
        AAAService.initialize(config, EPAID);
        AAASession session = AAAService.login("alice", "secret", false);
        assertTrue(session.isGoodSession());
        assertEquals(201, session.getResponseCode());

        AAASession validated = AAAService.validate(session.getSessionId());
        assertTrue(validated.isGoodSession());
        assertEquals(200, validated.getResponseCode());
        assertEquals("alice", validated.getUuid());
        assertEquals(session.getBase64Sessionid(), validated.getBase64Sessionid());

        assertTrue(AAAService.logout(session.getSessionId()));
        // Once logged out, the same session id no longer validates.
        assertFalse(AAAService.validate(session.getSessionId()).isGoodSession());
    }

    @Test
    void wrongPasswordUnknownSessionAndEmptyEpaidFail() throws Exception
    {
        AAAService.initialize(config, EPAID);
        AAASession refused = AAAService.login("alice", "wrong", false);
        assertFalse(refused.isGoodSession());
        assertEquals(401, refused.getResponseCode());
        assertEquals("Invalid user name or password", refused.getErrorMessage());

        AAASession unknown = AAAService.validate("nosuch");
        assertFalse(unknown.isGoodSession());
        assertEquals(404, unknown.getResponseCode());
        assertEquals("Session not found: nosuch", unknown.getErrorMessage());
        // An unknown id makes logout return false rather than throw.
        assertFalse(AAAService.logout("nosuch"));

        // This runs after a successful initialize, and its message is compared word for word.
        FrameworkException empty = assertThrows(FrameworkException.class, () -> AAAService.initialize(config, ""));
        assertEquals("EPAID cannot be empty.", empty.getMessage());
    }
}
