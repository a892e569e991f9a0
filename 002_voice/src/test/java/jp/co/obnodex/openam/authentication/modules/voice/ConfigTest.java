/*
 * Checks how Config reads its option map (defaults, parsing, origination numbers grouped by host),
 * how OriginationPhoneNumber hands out a number one caller at a time with a wait and a timeout,
 * E.164 normalisation and OTP length. Options mimic multi-valued settings: every key maps to a set
 * of strings. The timing tests use the real clock and a second thread, so they take several
 * seconds.
 */
package jp.co.obnodex.openam.authentication.modules.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.i18n.phonenumbers.NumberParseException;
import com.sun.identity.shared.debug.Debug;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import jp.co.obnodex.openam.authentication.modules.voice.phoneNumber.E164PhoneNumber;

import org.junit.Test;

public class ConfigTest {

    /**
     * Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException;
     * originationPhoneNumber is always present, empty unless a test replaces it, and a repeated
     * key adds to one set.
     */
    private static Map<String, Set<String>> options(String... keyValues) {
        Map<String, Set<String>> options = new HashMap<>();
        options.put("originationPhoneNumber", new HashSet<String>());
        for (int i = 0; i < keyValues.length; i += 2) {
            options.computeIfAbsent(keyValues[i], k -> new HashSet<String>()).add(keyValues[i + 1]);
        }
        return options;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    @Test
    public void defaultsApplyToMissingOptions() {
        // A non-numeric otpLength falls back to the default 6, just like an absent option.
        Config config = new Config(options("otpLength", "x"));
        assertEquals(0, config.getAuthLevel());
        assertEquals("us-east-1", config.getRegion());
        assertEquals("telephoneNumber", config.getPhoneNumberAttr());
        assertEquals(3, config.getTransmissionLimit());
        assertEquals(5, config.getOtpValidityDurationMin());
        assertEquals(6, config.getOtpLength());
        assertEquals(3, config.getMaxTotalAttempt());
        assertFalse(config.getEnableAutoSendOTP());
        assertFalse(config.getEnableAuditLogging());
        // counterAttr has no default; when unset it stays null.
        assertNull(config.getCounterAttr());
        assertTrue(config.getOriginationPhoneNumber().isEmpty());
    }

    @Test
    public void optionsAreRead() {
        // The auth level is read from its long key; otpValidityDurationMin of 0 is kept, not
        // replaced by the default 5.
        Config config = new Config(options("iplanet-am-auth-voiceotp-auth-level", "2", "transmissionLimit", "5",
                "enableAutoSendOTP", "true", "otpLength", "8", "counterAttr", "description",
                "enableAuditLogging", "true", "otpValidityDurationMin", "0"));
        assertEquals(2, config.getAuthLevel());
        assertEquals(5, config.getTransmissionLimit());
        assertEquals(8, config.getOtpLength());
        assertEquals(0, config.getOtpValidityDurationMin());
        assertEquals("description", config.getCounterAttr());
        assertTrue(config.getEnableAutoSendOTP());
        assertTrue(config.getEnableAuditLogging());
    }

    @Test
    public void originationNumbersByHostWithSharedOnesMerged() {
        Map<String, Set<String>> options = options();
        // Plain numbers are shared, "host|number" belongs to that host, and "x|y|z", an empty host
        // and an empty number are dropped.
        options.put("originationPhoneNumber", set("+15550100", "a.example|+15550101", "a.example|+15550102",
                "b.example|+15550103", "x|y|z", "|+1555", "+1555|"));
        Map<String, Set<String>> numbers = new Config(options).getOriginationPhoneNumber();
        // Shared numbers sit under the null key and are merged into every host's set, so a.example
        // gets "+15550100" plus its own two.
        assertEquals(set("+15550100"), numbers.get(null));
        assertEquals(set("+15550100", "+15550101", "+15550102"), numbers.get("a.example"));
        assertEquals(set("+15550100", "+15550103"), numbers.get("b.example"));
        // Three keys, null, a.example and b.example: the malformed entries created none.
        assertEquals(3, numbers.size());
    }

    @Test
    public void originationNumberIsASharedOneOutsideAServer() throws Exception {
        // Without an OpenAM server there is no local server name, so only shared numbers apply.
        Map<String, Set<String>> options = options();
        options.put("originationPhoneNumber", set("other.example|+15550203"));
        // Only another host's number is configured, so there is none to hand out and null is
        // returned.
        assertNull(new OriginationPhoneNumber(new Config(options)).getOriginationPhoneNumber());

        options.put("originationPhoneNumber", set("+15550204", "other.example|+15550205"));
        OriginationPhoneNumber shared = new OriginationPhoneNumber(new Config(options));
        assertEquals("+15550204", shared.getOriginationPhoneNumber());
        // The only number is in use for one second; the next request waits until it is free.
        long start = System.currentTimeMillis();
        assertEquals("+15550204", shared.getOriginationPhoneNumber());
        // The bound is 500 ms, half the hold time, which tolerates clock and scheduling jitter.
        assertTrue(System.currentTimeMillis() - start >= 500);
    }

    /**
     * The 20-second limit fails the test rather than hanging it if the timeout never comes.
     */
    @Test(timeout = 20000)
    public void allNumbersBusyTimesOut() throws Exception {
        Map<String, Set<String>> options = options();
        options.put("originationPhoneNumber", set("+15550301"));
        final OriginationPhoneNumber numbers = new OriginationPhoneNumber(new Config(options));
        // Runs for 7 s, longer than the main thread is expected to wait, and stops early if its
        // own request times out.
        Thread holder = new Thread(() -> {
            long end = System.currentTimeMillis() + 7000;
            while (System.currentTimeMillis() < end) {
                try {
                    numbers.getOriginationPhoneNumber();
                } catch (TimeoutException e) {
                    return;
                }
            }
        });
        // The main thread takes the number first, so the holder has to wait for it.
        numbers.getOriginationPhoneNumber();
        holder.start();
        // Gives the holder time to start waiting before the main thread competes again.
        Thread.sleep(200);
        try {
            // The holder takes the number each time it is freed.
            for (int i = 0; i < 3; i++) {
                numbers.getOriginationPhoneNumber();
            }
            fail("the number never became free");
        } catch (TimeoutException expected) {
            // about five seconds of waiting
        } finally {
            // Waits for the holder to finish so it does not run on into the next test.
            holder.join();
        }
    }

    @Test
    public void e164FromLeadingPlusUserAttributeOrConsoleDefault() throws Exception {
        // A leading "+" carries its own country code, so the regions are not used: "+81
        // 90-1234-5678" becomes "+819012345678".
        assertEquals("+819012345678", E164PhoneNumber.applyE164Format("+81 90-1234-5678", "US", "US"));
        // A national number takes the second argument's region, in any case; when that is null the
        // third is used.
        assertEquals("+819012345678", E164PhoneNumber.applyE164Format("090-1234-5678", "jp", "US"));
        assertEquals("+12015550123", E164PhoneNumber.applyE164Format("(201) 555-0123", null, "US"));
        try {
            // An empty region with no fallback leaves nothing to parse a national number against,
            // hence NumberParseException.
            E164PhoneNumber.applyE164Format("090-1234-5678", "", null);
            fail("no country code");
        } catch (NumberParseException expected) {
            // no region to parse a national number with
        }
    }

    @Test
    public void otpHasTheConfiguredLength() throws Exception {
        OTPGenerator generator = new OTPGenerator(new Config(options("otpLength", "4")).getOtpLength(),
                Debug.getInstance("VoiceOTP"));
        Set<String> codes = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            String code = generator.generateOTP();
            assertTrue(code, code.matches("\\d{4}"));
            codes.add(code);
        }
        // With uniform draws, ten equal codes have probability (1/10000)^9 = 10^-36, so this fails
        // only when the output is fixed.
        assertTrue(codes.size() > 1);
    }
}
