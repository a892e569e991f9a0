/*
 * Drives LineNotifyAPIClient against LineNotifyStub over real HTTP: each test starts a fresh stub
 * on a free port, gets an authorization code by reading the stub's redirect, trades it for a
 * token, then exercises status, revoke and send. The tests fix how HTTP outcomes map to
 * exceptions: rejected tokens raise InvalidTokenException, other request errors a plain
 * AuthLoginException whose message starts "Invalid LINE API request.", and server errors a message
 * built from the reply body, supplied by a separate HttpServer.
 */
package jp.co.obnodex.openam.authentication.modules.line.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.co.obnodex.openam.authentication.modules.line.LineOTPCommonUtils;
import jp.co.obnodex.openam.authentication.modules.line.api.exception.InvalidTokenException;
import jp.co.obnodex.openam.authentication.modules.line.api.request.AuthorizeRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.request.NotifyRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.request.TokenRequest;
import jp.co.obnodex.openam.authentication.modules.line.api.response.StatusResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.LineNotifyStub;

public class LineNotifyAPIClientTest {

    /**
     * The same redirect URI goes into the authorize request and every token request, and the
     * stub's redirect must start with it.
     */
    private static final String REDIRECT = "http://127.0.0.1/callback";

    private LineNotifyStub stub;
    private String base;
    private LineNotifyAPIClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub take a free port; "cid" and "secret" are the client id and secret
        // the token requests present.
        stub = new LineNotifyStub(0, "cid", "secret");
        stub.start();
        base = "http://127.0.0.1:" + stub.getPort();
        // Both endpoints point at the stub, the second with a trailing slash, so requests must
        // still resolve when the base ends in "/".
        client = new LineNotifyAPIClient(base, base + "/", 5000, 5000);
    }

    @After
    public void tearDown() {
        // Run after every test, so the next test gets a new stub with no codes, tokens or messages
        // carried over.
        stub.stop();
    }

    private String authorize() throws Exception {
        AuthorizeRequest request = new AuthorizeRequest();
        request.setClientId("cid");
        request.setRedirectUri(REDIRECT);
        request.setState("s1");
        String url = LineOTPCommonUtils.joinQuery(
                LineOTPCommonUtils.joinURL(base, "oauth/authorize"), request.createQuery(true));
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Without this, HttpURLConnection would follow the 302 to REDIRECT, where nothing listens,
        // and the Location header holding the code would be lost.
        con.setInstanceFollowRedirects(false);
        assertEquals(302, con.getResponseCode());
        String location = con.getHeaderField("Location");
        assertTrue(location, location.startsWith(REDIRECT + "?code=") && location.endsWith("&state=s1"));
        return location.replaceAll(".*code=([^&]*).*", "$1");
    }

    private TokenRequest tokenRequest(String code, String secret) {
        TokenRequest request = new TokenRequest();
        request.setCode(code);
        request.setRedirectUri(REDIRECT);
        request.setClientId("cid");
        request.setClientSecret(secret);
        return request;
    }

    private String token() throws Exception {
        return client.token(tokenRequest(authorize(), "secret"));
    }

    private NotifyRequest message(String text) {
        NotifyRequest request = new NotifyRequest();
        request.setMessage(text);
        return request;
    }

    @Test
    public void tokenIsIssuedOnceForAnAuthorizationCode() throws Exception {
        String code = authorize();
        assertNotNull(client.token(tokenRequest(code, "secret")));
        try {
            // Reusing a code, like a wrong client secret below, is a request error, not a token
            // error.
            client.token(tokenRequest(code, "secret"));
            fail("a code is single use");
        } catch (AuthLoginException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid LINE API request."));
        }
        try {
            client.token(tokenRequest(authorize(), "wrong"));
            fail("wrong client secret");
        } catch (AuthLoginException e) {
            assertTrue(e.getMessage().startsWith("Invalid LINE API request."));
        }
    }

    @Test
    public void statusOfLiveAndUnknownToken() throws Exception {
        StatusResponse status = client.status(token());
        assertEquals(200, status.getStatus());
        assertEquals("USER", status.getTargetType());
        assertNotNull(status.getTarget());
        // The rate-limit values come through the inherited response accessors; the stub reports a
        // limit of 1000.
        assertEquals(1000, status.getXRateLimitLimit());
        assertTrue(status.getXRateLimitReset() > 0);
        try {
            client.status("unknown");
            fail();
        } catch (InvalidTokenException expected) {
            // 401
        }
    }

    @Test
    public void revokeEndsTheToken() throws Exception {
        String token = token();
        client.revoke(token);
        try {
            // After revoke, both status and a second revoke see the token as invalid.
            client.status(token);
            fail();
        } catch (InvalidTokenException expected) {
            // revoked
        }
        try {
            client.revoke(token);
            fail();
        } catch (InvalidTokenException expected) {
            // already revoked
        }
    }

    @Test
    public void sendDeliversTheMessage() throws Exception {
        String token = token();
        client.send(token, message("code: 123 456 & more"));
        // The stub records the decoded text, so spaces and "&" survive the client's encoding
        // unchanged.
        assertEquals(Arrays.asList("code: 123 456 & more"), stub.messages());
        try {
            client.send(token, new NotifyRequest());
            fail("a message is required");
        } catch (InvalidTokenException e) {
            fail("400 is not an invalid token");
        } catch (AuthLoginException e) {
            assertTrue(e.getMessage().startsWith("Invalid LINE API request."));
        }
        try {
            client.send("bad", message("x"));
            fail();
        } catch (InvalidTokenException expected) {
            // 401
        }
    }

    @Test
    public void serverErrorsAndNonJsonBodies() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // Paths ending in "status" get a JSON 500 reply; every other path gets an HTML 502
            // page.
            boolean json = ex.getRequestURI().getPath().endsWith("status");
            byte[] body = (json ? "{\"status\":500,\"message\":\"down\"}" : "<html>Bad Gateway</html>")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(json ? 500 : 502, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            LineNotifyAPIClient failing = new LineNotifyAPIClient(url, url, 5000, 5000);
            try {
                failing.status("t");
                fail();
            } catch (AuthLoginException e) {
                // With a JSON body the error message is a fixed prefix followed by the body's
                // message field.
                assertEquals("LINE API Server error. :down", e.getMessage());
            }
            try {
                failing.send("t", message("x"));
                fail();
            } catch (AuthLoginException e) {
                // With a non-JSON body the message carries the status code and the raw body text.
                assertTrue(e.getMessage(), e.getMessage().contains("status code:502")
                        && e.getMessage().contains("<html>Bad Gateway</html>"));
            }
        } finally {
            // In finally, so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}
