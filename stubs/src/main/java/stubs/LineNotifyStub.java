/*
 * Stand-in for the LINE Notify service (notify-bot.line.me / notify-api.line.me), for local runs
 * and tests only. Not product code. JDK HttpServer on 127.0.0.1: an authorize step that issues
 * codes, a token endpoint that exchanges them for access tokens, and status, revoke and notify
 * endpoints that check those tokens. Replies are shaped like LINE Notify's JSON.
 *
 * Start: java -cp stubs/target/classes stubs.LineNotifyStub PORT CLIENT_ID CLIENT_SECRET
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LineNotifyStub {

    private static final int RATE_LIMIT = 1000;
    private static final int IMAGE_LIMIT = 50;

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    /** authorization code -> redirect_uri it was issued for (single use) */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    /** live access token -> notifications it may still send (X-RateLimit-Remaining) */
    private final Map<String, Integer> remaining = new ConcurrentHashMap<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public LineNotifyStub(int port, String clientId, String clientSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        LineNotifyStub stub = new LineNotifyStub(Integer.parseInt(args[0]), args[1], args[2]);
        stub.start();
        System.out.println("LINE Notify stub listening on http://127.0.0.1:" + stub.getPort() + "/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Every message accepted by api/notify, in order. */
    public List<String> messages() {
        return new ArrayList<>(messages);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) && path.endsWith("/oauth/authorize")) {
                authorize(ex, parseForm(ex.getRequestURI().getRawQuery()));
            } else if ("POST".equals(method) && path.endsWith("/oauth/token")) {
                token(ex, parseForm(readBody(ex)));
            } else if (path.endsWith("/api/status") || path.endsWith("/api/revoke")
                    || path.endsWith("/api/notify")) {
                api(ex, path.substring(path.lastIndexOf('/') + 1), method);
            } else {
                reply(ex, 404, "Not Found", null);
            }
        } finally {
            ex.close();
        }
    }

    private void authorize(HttpExchange ex, Map<String, String> q) throws IOException {
        String redirectUri = q.get("redirect_uri");
        if (!"code".equals(q.get("response_type")) || !clientId.equals(q.get("client_id"))
                || redirectUri == null || !"notify".equals(q.get("scope"))) {
            reply(ex, 400, "Invalid authorization request", null);
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        codes.put(code, redirectUri);
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code;
        if (q.get("state") != null) {
            location += "&state=" + URLEncoder.encode(q.get("state"), "UTF-8");
        }
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private void token(HttpExchange ex, Map<String, String> f) throws IOException {
        String code = f.get("code");
        String redirectUri = code == null ? null : codes.remove(code);
        if (!"authorization_code".equals(f.get("grant_type")) || redirectUri == null
                || !redirectUri.equals(f.get("redirect_uri")) || !clientId.equals(f.get("client_id"))
                || !clientSecret.equals(f.get("client_secret"))) {
            reply(ex, 400, "Invalid grant or client", null);
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        remaining.put(token, RATE_LIMIT);
        reply(ex, 200, "access_token is issued", "\"access_token\":\"" + token + "\"");
    }

    private void api(HttpExchange ex, String name, String method) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        String body = readBody(ex);
        if (token == null || !remaining.containsKey(token)) {
            reply(ex, 401, "Invalid access token", null);
            return;
        }
        if ("status".equals(name) && "GET".equals(method)) {
            rateHeaders(ex, token);
            reply(ex, 200, "ok", "\"targetType\":\"USER\",\"target\":\"user-" + token.substring(0, 8) + "\"");
        } else if ("revoke".equals(name) && "POST".equals(method)) {
            remaining.remove(token);
            reply(ex, 200, "ok", null);
        } else if ("notify".equals(name) && "POST".equals(method)) {
            String message = parseForm(body).get("message");
            if (message == null || message.isEmpty()) {
                reply(ex, 400, "message: must not be empty", null);
                return;
            }
            messages.add(message);
            System.out.println("LINE Notify stub: notified user-" + token.substring(0, 8) + ": " + message);
            remaining.merge(token, -1, Integer::sum);
            rateHeaders(ex, token);
            reply(ex, 200, "ok", null);
        } else {
            reply(ex, 405, "Method Not Allowed", null);
        }
    }

    private void rateHeaders(HttpExchange ex, String token) {
        long reset = (System.currentTimeMillis() / 3600000L + 1) * 3600L;
        ex.getResponseHeaders().set("X-RateLimit-Limit", String.valueOf(RATE_LIMIT));
        ex.getResponseHeaders().set("X-RateLimit-Remaining", String.valueOf(remaining.get(token)));
        ex.getResponseHeaders().set("X-RateLimit-ImageLimit", String.valueOf(IMAGE_LIMIT));
        ex.getResponseHeaders().set("X-RateLimit-ImageRemaining", String.valueOf(IMAGE_LIMIT));
        ex.getResponseHeaders().set("X-RateLimit-Reset", String.valueOf(reset));
    }

    private static void reply(HttpExchange ex, int status, String message, String extra) throws IOException {
        String json = "{\"status\":" + status + ",\"message\":\"" + message + "\""
                + (extra == null ? "" : "," + extra) + "}";
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) {
            return map;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
