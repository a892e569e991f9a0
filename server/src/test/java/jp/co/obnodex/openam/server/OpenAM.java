/*
 * Test helper that calls a running OpenAM over its JSON REST API and a voice-call stub beside it.
 * Admin calls reuse one amadmin session token fetched lazily; authenticate steps through a chain
 * login, with fill and text completing and reading callback pages. calls lists what the stub
 * placed to a number, and spokenCode turns the spoken digit words back into a code. All OpenAM
 * HTTP goes through open and send, which set JSON headers and parse the body from either the
 * success or the error stream.
 */
package jp.co.obnodex.openam.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Calls the OpenAM started by server/run.sh up, and the Pinpoint SMS Voice stub beside it.
 */
final class OpenAM {

    static final String URL = "http://openam.example.test:8080/openam";
    static final String REALM = URL + "/json/realms/root";
    /**
     * The stub's port comes from the system property pinpoint.port, defaulting to 18443.
     */
    static final String PINPOINT = "https://127.0.0.1:" + System.getProperty("pinpoint.port", "18443");
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Cached for the whole test run; adminToken is synchronized so concurrent callers log in only
     * once.
     */
    private static String adminToken;

    private OpenAM() {
    }

    /** A reply: HTTP status and JSON body. */
    static final class Reply {
        final int status;
        final JsonNode body;

        Reply(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }

        /** The error message of a failed call or login. */
        String message() {
            // Login failures carry errorMessage and other REST errors carry message, so this reads
            // whichever is present.
            return body.has("errorMessage") ? body.get("errorMessage").asText() : body.get("message").asText();
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    static synchronized String adminToken() throws IOException {
        if (adminToken == null) {
            HttpURLConnection con = open("POST", URL + "/json/authenticate");
            con.setRequestProperty("X-OpenAM-Username", "amadmin");
            // The password is taken from the system property first, then the OPENAM_ADMIN_PASSWORD
            // environment variable, then a built-in default.
            con.setRequestProperty("X-OpenAM-Password", System.getProperty("openam.admin.password",
                    System.getenv().getOrDefault("OPENAM_ADMIN_PASSWORD", "Passw0rd-amadmin")));
            adminToken = send(con, "{}").body.get("tokenId").asText();
        }
        return adminToken;
    }

    /** A call as amadmin; extra headers are name, value pairs. */
    static Reply admin(String method, String url, Object body, String... headers) throws IOException {
        HttpURLConnection con = open(method, url);
        con.setRequestProperty("iPlanetDirectoryPro", adminToken());
        // Headers come in name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < headers.length; i += 2) {
            con.setRequestProperty(headers[i], headers[i + 1]);
        }
        // A null body sends nothing, a String is sent as is, and any other object is serialized by
        // Jackson, so a Map becomes a JSON object.
        return send(con, body == null ? null : body instanceof String ? (String) body : JSON.writeValueAsString(body));
    }

    /** One step of /json/authenticate with the chain; body null starts the login. */
    static Reply authenticate(String chain, JsonNode body) throws IOException {
        // A null body posts "{}" to start the chain; each later step posts the previous page with
        // its callbacks filled in.
        return send(open("POST", URL + "/json/authenticate?authIndexType=service&authIndexValue=" + chain),
                body == null ? "{}" : JSON.writeValueAsString(body));
    }

    /** Fills the first callback of the type with the value. */
    static ObjectNode fill(JsonNode page, String type, Object value) {
        // Works on a deep copy so the caller's page stays unchanged, and sets only the first input
        // of the first callback of the given type.
        ObjectNode copy = page.deepCopy();
        for (JsonNode callback : copy.get("callbacks")) {
            if (type.equals(callback.get("type").asText())) {
                ((ObjectNode) callback.get("input").get(0)).putPOJO("value", value);
                break;
            }
        }
        return copy;
    }

    /** The text of the TextOutputCallback of the page. */
    static String text(JsonNode page) {
        for (JsonNode callback : page.get("callbacks")) {
            if ("TextOutputCallback".equals(callback.get("type").asText())) {
                return callback.get("output").get(0).get("value").asText();
            }
        }
        // Null when the page has no TextOutputCallback.
        return null;
    }

    /** The calls the Pinpoint stub placed to the number, oldest first. */
    static JsonNode calls(String number) throws IOException {
        HttpsURLConnection con = (HttpsURLConnection) new URL(PINPOINT + "/calls?to="
                + URLEncoder.encode(number, "UTF-8")).openConnection();
        con.setSSLSocketFactory(TRUST_ALL.getSocketFactory());
        con.setHostnameVerifier((host, session) -> true);
        try (InputStream in = con.getInputStream()) {
            return JSON.readTree(in);
        }
    }

    /** The code spoken in the call: the digit words after "is", up to the first full stop. */
    static String spokenCode(JsonNode call) {
        String words = "zero one two three four five six seven eight nine";
        List<String> digits = Arrays.asList(words.split(" "));
        String text = call.get("Text").asText();
        // For "Your code is four two seven." the substring is "four two seven", the matches map to
        // indexes 4, 2 and 7, and the result is "427".
        String said = text.substring(text.indexOf(" is ") + 4, text.indexOf('.'));
        // The word boundaries stop a digit word from matching inside a longer word.
        Matcher m = Pattern.compile("\\b(" + words.replace(' ', '|') + ")\\b").matcher(said);
        StringBuilder code = new StringBuilder();
        while (m.find()) {
            code.append(digits.indexOf(m.group(1)));
        }
        return code.toString();
    }

    private static HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setRequestMethod(method);
        con.setRequestProperty("Content-Type", "application/json");
        con.setRequestProperty("Accept-API-Version", "protocol=1.0,resource=1.0");
        return con;
    }

    private static Reply send(HttpURLConnection con, String body) throws IOException {
        if (body != null) {
            // Output is enabled only when there is a body to write.
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = con.getResponseCode();
        // Status 400 or above reads the error stream, which can be null, leaving the Reply's body
        // null.
        try (InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream()) {
            return new Reply(status, in == null ? null : JSON.readTree(in));
        }
    }

    private static final SSLContext TRUST_ALL;

    static {
        try {
            TRUST_ALL = SSLContext.getInstance("TLS");
            TRUST_ALL.init(null, new TrustManager[] {new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
