package jp.co.obnodex.openam.server;

import static jp.co.obnodex.openam.server.OpenAM.REALM;
import static jp.co.obnodex.openam.server.OpenAM.admin;
import static jp.co.obnodex.openam.server.OpenAM.authenticate;
import static jp.co.obnodex.openam.server.OpenAM.calls;
import static jp.co.obnodex.openam.server.OpenAM.fill;
import static jp.co.obnodex.openam.server.OpenAM.spokenCode;
import static jp.co.obnodex.openam.server.OpenAM.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * VoiceOTP logins through OpenAM's /json/authenticate, in chains DataStore then VoiceOTP.
 * The code is read from the Pinpoint SMS Voice stub's record of the call.
 */
public class VoiceOTPLoginTest {

    private static final String RUN = Long.toString(System.currentTimeMillis() % 100000000L + 100000000L).substring(1);
    private static final String PASSWORD = "Passw0rd-user";
    private static final String MODULES = REALM + "/realm-config/authentication/modules/voiceotp/";
    private static int users;

    @BeforeClass
    public static void setUp() throws IOException {
        // Session AuthLevel readable by its owner; audit events written as they come.
        String whitelist = REALM + "/realm-config/services/amSessionPropertyWhitelist";
        String properties = "{\"sessionPropertyWhitelist\":[\"AMCtxId\",\"AuthLevel\"]}";
        if (admin("PUT", whitelist, properties).status == 404) {
            OpenAM.Reply added = admin("POST", whitelist + "?_action=create", properties);
            assertTrue(added.toString(), added.status < 300);
        }
        assertEquals(200, admin("PUT", OpenAM.URL + "/json/global-config/services/audit/CSV/Global%20CSV%20Handler",
                "{\"csvBuffering\":{\"bufferingAutoFlush\":true,\"bufferingEnabled\":true}}").status);
        module("voiceAuto", "+15550101", "enableAutoSendOTP", true);
        module("voiceManual", "+15550102", "enableAutoSendOTP", false);
        module("voiceExpired", "+15550103", "otpValidityDurationMin", 0);
        module("voiceAudit", "+15550104", "enableAuditLogging", true);
        module("voiceNoCounter", "+15550105", "counterAttr", null);
        module("voiceNoNumber", null);
        for (String name : Arrays.asList("voiceAuto", "voiceManual", "voiceExpired", "voiceAudit", "voiceNoCounter",
                "voiceNoNumber")) {
            chain(name, "DataStore", name);
        }
        chain("voiceOnly", "voiceAuto");
    }

    private static void module(String name, String origination, Object... settings) throws IOException {
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("_id", name);
        config.put("enableAutoSendOTP", true);
        config.put("originationPhoneNumber", origination == null ? Arrays.asList() : Arrays.asList(origination));
        config.put("counterAttr", "postalAddress");
        config.put("accessKeyId", "AKIDSTUB");
        config.put("secretAccessKey", "stub-secret");
        config.put("iplanet-am-auth-voiceotp-auth-level", 5);
        for (int i = 0; i < settings.length; i += 2) {
            config.put((String) settings[i], settings[i + 1]);
        }
        admin("DELETE", MODULES + name, null);
        OpenAM.Reply reply = admin("POST", MODULES + "?_action=create", config);
        assertEquals(reply.toString(), 201, reply.status);
    }

    private static void chain(String name, String... modules) throws IOException {
        String chains = REALM + "/realm-config/authentication/chains/";
        StringBuilder json = new StringBuilder("{\"_id\":\"" + name + "\",\"authChainConfiguration\":[");
        for (String module : modules) {
            json.append(module.equals(modules[0]) ? "" : ",")
                    .append("{\"module\":\"" + module + "\",\"criteria\":\"REQUIRED\",\"options\":{}}");
        }
        admin("DELETE", chains + name, null);
        OpenAM.Reply reply = admin("POST", chains + "?_action=create", json.append("]}").toString());
        assertEquals(reply.toString(), 201, reply.status);
    }

    /** A new user; returns its phone number, or the user name when it has none. */
    private static String user(boolean withPhone) throws IOException {
        String name = "voice" + RUN + "u" + (++users);
        String phone = "+8190" + RUN.substring(0, 6) + String.format("%02d", users);
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("username", name);
        user.put("userpassword", PASSWORD);
        if (withPhone) {
            user.put("telephoneNumber", phone);
        }
        OpenAM.Reply reply = admin("POST", REALM + "/users?_action=create", user);
        assertEquals(reply.toString(), 201, reply.status);
        return withPhone ? phone : name;
    }

    private static String userOf(String phone) {
        return "voice" + RUN + "u" + phone.substring(phone.length() - 2).replaceFirst("^0", "");
    }

    /** Logs in with DataStore and returns the first VoiceOTP reply. */
    private static OpenAM.Reply login(String chain, String user) throws IOException {
        OpenAM.Reply first = authenticate(chain, null);
        if (first.body.get("callbacks").size() == 0 || !first.body.toString().contains("NameCallback")) {
            return first;
        }
        JsonNode page = fill(first.body, "NameCallback", user);
        return authenticate(chain, fill(page, "PasswordCallback", PASSWORD));
    }

    private static JsonNode resend(String chain, JsonNode page) throws IOException {
        OpenAM.Reply reply = authenticate(chain, fill(page, "ConfirmationCallback", 1));
        assertEquals(reply.toString(), 200, reply.status);
        return reply.body;
    }

    /** Submits the code (option 0 of the confirmation; the page keeps the last choice). */
    private static OpenAM.Reply submit(String chain, JsonNode page, String code) throws IOException {
        return authenticate(chain, fill(fill(page, "ConfirmationCallback", 0), "PasswordCallback", code));
    }

    private static JsonNode lastCall(String phone) throws IOException {
        JsonNode calls = calls(phone);
        return calls.get(calls.size() - 1);
    }

    @Test
    public void autoSentCodeLogsIn() throws IOException {
        String phone = user(true);
        OpenAM.Reply page = login("voiceAuto", userOf(phone));
        assertEquals(page.toString(), "You can request a code 2 more time(s) today.", text(page.body));
        JsonNode call = lastCall(phone);
        assertEquals("+15550101", call.get("OriginationPhoneNumber").asText());
        assertEquals("Joanna", call.get("VoiceId").asText());
        assertTrue(call.get("Text").asText().startsWith("<speak>"));
        OpenAM.Reply done = submit("voiceAuto", page.body, spokenCode(call));
        assertTrue(done.toString(), done.body.has("tokenId"));
        OpenAM.Reply session = admin("POST", OpenAM.URL + "/json/sessions?_action=getSessionProperties",
                "{}", "iPlanetDirectoryPro", done.body.get("tokenId").asText(),
                "Accept-API-Version", "protocol=1.0,resource=2.0");
        assertEquals(session.toString(), "5", session.body.get("AuthLevel").asText());
    }

    @Test
    public void wrongCodesCountDownThenFail() throws IOException {
        String phone = user(true);
        JsonNode page = login("voiceAuto", userOf(phone)).body;
        String wrong = spokenCode(lastCall(phone)).equals("000000") ? "111111" : "000000";
        page = authenticate("voiceAuto", fill(page, "PasswordCallback", wrong)).body;
        assertEquals("The code is incorrect. 2 attempt(s) left.", page.get("header").asText());
        page = authenticate("voiceAuto", fill(page, "PasswordCallback", wrong)).body;
        assertEquals("The code is incorrect. 1 attempt(s) left.", page.get("header").asText());
        OpenAM.Reply failed = submit("voiceAuto", page, wrong);
        assertEquals(401, failed.status);
        assertEquals("The one-time password is incorrect.", failed.message());
    }

    @Test
    public void resendCountsCallsOnTheUserUpToTheDailyLimit() throws IOException {
        String phone = user(true);
        JsonNode page = login("voiceAuto", userOf(phone)).body;
        page = resend("voiceAuto", page);
        assertEquals("You can request a code 1 more time(s) today.", text(page));
        assertEquals(2, calls(phone).size());
        JsonNode counter = OpenAM.JSON.readTree(admin("GET", REALM + "/users/" + userOf(phone), null)
                .body.get("postalAddress").get(0).asText());
        assertEquals(2, counter.get("numberOfTimes").asInt());
        assertTrue(counter.get("date").asText(),
                counter.get("date").asText().startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
        page = resend("voiceAuto", page);
        assertEquals("You can request a code 0 more time(s) today.", text(page));
        OpenAM.Reply refused = authenticate("voiceAuto", fill(page, "ConfirmationCallback", 1));
        assertEquals(401, refused.status);
        assertEquals("The maximum number of voice calls for today has been reached.",
                refused.message());
        assertEquals(3, calls(phone).size());
    }

    @Test
    public void codeAfterItsValidityFails() throws IOException {
        String phone = user(true);
        JsonNode page = login("voiceExpired", userOf(phone)).body;
        OpenAM.Reply failed = submit("voiceExpired", page, spokenCode(lastCall(phone)));
        assertEquals(401, failed.status);
        assertEquals("The one-time password has expired.", failed.message());
    }

    @Test
    public void manualSendShowsTheCodePageFirst() throws IOException {
        String phone = user(true);
        JsonNode page = login("voiceManual", userOf(phone)).body;
        assertEquals(page.toString(), 0, calls(phone).size());
        assertTrue(text(page).startsWith("Press \"Request code\""));
        page = resend("voiceManual", page);
        assertEquals(1, calls(phone).size());
        OpenAM.Reply done = submit("voiceManual", page, spokenCode(lastCall(phone)));
        assertTrue(done.toString(), done.body.has("tokenId"));
    }

    @Test
    public void sendIsAuditedWhenEnabled() throws Exception {
        String phone = user(true);
        login("voiceAudit", userOf(phone));
        // OpenAM's default audit handler writes the activity topic to this CSV file.
        File log = new File("work/openam/openam/log/activity.csv");
        String found = null;
        for (int i = 0; i < 30 && found == null; i++) {
            if (log.exists()) {
                for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
                    if (line.contains("\"AM-VOICEOTP-SENT\"") && line.contains("\"id=" + userOf(phone) + ",")) {
                        found = line;
                    }
                }
            }
            Thread.sleep(1000);
        }
        assertTrue("no AM-VOICEOTP-SENT event in " + log, found != null);
        assertTrue(found, found.contains(";\"SEND\";") && found.contains(";\"VoiceOTP\";"));
    }

    @Test
    public void settingsAndUserErrorsFailWithTheModuleMessage() throws IOException {
        String problem = "A problem occurred. Please contact your administrator.";
        OpenAM.Reply noPhone = login("voiceAuto", user(false));
        assertEquals(noPhone.toString(), 401, noPhone.status);
        assertEquals(problem, noPhone.message());
        for (String chain : Arrays.asList("voiceNoCounter", "voiceNoNumber")) {
            OpenAM.Reply failed = login(chain, userOf(user(true)));
            assertEquals(failed.toString(), 401, failed.status);
            assertEquals(problem, failed.message());
        }
        OpenAM.Reply noUser = authenticate("voiceOnly", null);
        assertEquals(noUser.toString(), 401, noUser.status);
    }

}
