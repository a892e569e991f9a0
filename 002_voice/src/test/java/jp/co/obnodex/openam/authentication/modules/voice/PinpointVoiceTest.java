/*
 * Sends voice OTPs through PinpointVoice to a local stub of the Pinpoint SMS and Voice API and
 * checks what the stub received, its throttling reply and its rejection of a non-E.164
 * destination. The class setup starts the stub once, writes a regions file pointing the AWS SDK at
 * it, and sets SDK system properties before any test builds a client.
 */
package jp.co.obnodex.openam.authentication.modules.voice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.http.IdleConnectionReaper;
import com.amazonaws.services.pinpointsmsvoice.model.BadRequestException;
import com.amazonaws.services.pinpointsmsvoice.model.TooManyRequestsException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.obnodex.openam.authentication.modules.voice.pinpoint.PinpointVoice;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.PinpointVoiceStub;

public class PinpointVoiceTest {

    private static PinpointVoiceStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new PinpointVoiceStub(0);
        stub.start();
        File regions = File.createTempFile("regions", ".xml");
        regions.deleteOnExit();
        stub.writeRegionsFile(regions);
        // The SDK reads region endpoints from this file, so clients talk to the stub instead of
        // AWS.
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
        // The SDK does not check the stub's certificate.
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
        // One attempt only, so the stub's 429 reaches the test instead of being retried.
        System.setProperty("com.amazonaws.sdk.maxAttempts", "1");
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    /**
     * Each call builds a fresh Config and PinpointVoice; the static key pair only has to satisfy
     * the stub.
     */
    private static PinpointVoice voice() {
        Map<String, Set<String>> options = new HashMap<>();
        options.put("originationPhoneNumber", new HashSet<>(Arrays.asList("+15550400")));
        options.put("accessKeyId", new HashSet<>(Arrays.asList("AKIDEXAMPLE")));
        options.put("secretAccessKey", new HashSet<>(Arrays.asList("secret")));
        return new PinpointVoice(new Config(options));
    }

    @Test
    public void sendOTPPlacesTheCallOncePerSecondPerNumber() {
        String ssml = "<speak>Your code is <break time=\"300ms\"/>one two.</speak>";
        // Arguments by position: SSML text, destination, origination number, voice and language;
        // the stub records them per destination.
        voice().sendOTP(ssml, "+819012345678", "+15550400", "Joanna", "en-US");
        List<Map<String, String>> calls = stub.calls("+819012345678");
        assertEquals(1, calls.size());
        assertEquals(ssml, calls.get(0).get("Text"));
        assertEquals("+15550400", calls.get(0).get("OriginationPhoneNumber"));
        assertEquals("Joanna", calls.get(0).get("VoiceId"));
        assertEquals("en-US", calls.get(0).get("LanguageCode"));
        try {
            // A second send from the same origination number within a second is answered with 429.
            voice().sendOTP(ssml, "+819012345678", "+15550400", "Joanna", "en-US");
            fail("a second call from the same number within the second");
        } catch (TooManyRequestsException expected) {
            assertEquals(429, expected.getStatusCode());
        }
        try {
            voice().sendOTP(ssml, "09012345678", "+15550401", "Joanna", "en-US");
            fail("not E.164");
        } catch (BadRequestException expected) {
            // The first destination still has exactly one recorded call after the rejected send.
            assertEquals(1, stub.calls("+819012345678").size());
        }
        // Each send's client was shut down, successful or not.
        assertTrue(IdleConnectionReaper.getRegisteredConnectionManagers().isEmpty());
    }
}
