/*
 * Turns the module's options map into typed settings once, in the package-private constructor;
 * after that, every value is read through getters. Scalar options come from CollectionHelper
 * lookups, most of them with a default for when the option is absent. The origination phone number
 * option is a set of "number" or "host|number" strings. convertToMap groups these into a map from
 * host name to numbers, where the null key holds numbers usable on any host.
 * OriginationPhoneNumber picks the local server's set from that map, or the null key's set when
 * the host is not a key.
 */
package jp.co.obnodex.openam.authentication.modules.voice;

import com.sun.identity.shared.datastruct.CollectionHelper;
import com.sun.identity.shared.debug.Debug;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Configuration class for VoiceOTP Authentication Module.
 */
public class Config {

    /**
     * Logs under the simple name of the VoiceOTP class, so messages from the integer lookups below
     * share that debug channel.
     */
    private static final Debug DEBUG = Debug.getInstance(VoiceOTP.class.getSimpleName());

    /**
     * A regex-escaped vertical bar: it is both the separator inside origination entries and the
     * argument to String.split, which takes a regex, so the backslash is required.
     */
    private static final String VERTICAL_BAR = "\\|";
    /**
     * Expands to ^[^\|]+$|^[^\|]+\|[^\|]+$, meaning either text with no bar, or exactly one bar
     * with non-empty text on both sides. "+15550100" and "web1|+15550100" match; "a|b|c", "|x" and
     * "x|" do not.
     */
    private static final String ORIGINATION_PHONE_NUMBER_FORMAT = MessageFormat.format("^[^{0}]+$|^[^{0}]+{0}[^{0}]+$", VERTICAL_BAR);

    private final int authLevel;
    private final String accessKeyId;
    private final String secretAccessKey;
    /**
     * Maps host name to origination numbers; the null key holds numbers given without a host, and
     * these are also merged into each host's set.
     */
    private final Map<String, Set<String>> originationPhoneNumber;
    private final String region;
    private final String countryCodeAttr;
    private final String countryCode;
    private final String phoneNumberAttr;
    private final String counterAttr;
    private final int transmissionLimit;
    private final boolean enableAutoSendOTP;
    private final int otpLength;
    private final int otpValidityDurationMin;
    private final int maxTotalAttempt;
    private final boolean enableAuditLogging;

    /**
     * Keys of the options map; each constant is the option name exactly as it is looked up.
     */
    private static final String AUTH_LEVEL = "iplanet-am-auth-voiceotp-auth-level";
    private static final String ACCESS_KEY_ID = "accessKeyId";
    private static final String SECRET_ACCESS_KEY = "secretAccessKey";
    private static final String ORIGINATION_PHONE_NUMBER = "originationPhoneNumber";
    private static final String REGION = "region";
    private static final String COUNTRY_CODE_ATTR = "countryCodeAttr";
    private static final String COUNTRY_CODE = "countryCode";
    private static final String PHONE_NUMBER_ATTR = "telephoneNumberAttr";
    private static final String COUNTER_ATTR = "counterAttr";
    private static final String TRANSMISSION_LIMIT = "transmissionLimit";
    private static final String OTP_VALIDIGY_DURATION = "otpValidityDurationMin";
    private static final String OTP_LENGTH = "otpLength";
    private static final String ENABLE_AUTO_SEND_OTP = "enableAutoSendOTP";
    private static final String MAX_TOTAL_ATTEMPT = "maxTotalAttempt";
    private static final String ENABLE_AUDIT_LOGGING = "enableAuditLogging";

    /**
     * Fallbacks used when the matching option is absent.
     */
    private static final int DEFAULT_AUTH_LEVEL = 0;
    private static final boolean DEFAULT_ENABLE_AUTO_SEND_OTP = false;
    private static final int DEFAULT_OTP_LENGTH = 6;
    private static final int DEFAULT_OTP_VALIDITY_DURATION = 5;
    private static final int DEFAULT_MAX_TOTAL_ATTEMPT = 3;
    private static final String DEFAULT_REGION = "us-east-1";
    private static final String DEFAULT_PHONE_NUMBER_ATTR = "telephoneNumber";
    private static final int DEFAULT_TRANSMISSION_LIMIT = 3;
    private static final boolean DEFAULT_ENABLE_AUDIT_LOGGING = false;

    /**
     * No range checks are applied here, so parsed numbers such as a zero or negative limit are
     * stored as read.
     */
    Config(Map options) {
        authLevel = CollectionHelper.getIntMapAttr(options, AUTH_LEVEL, DEFAULT_AUTH_LEVEL, DEBUG);
        accessKeyId = CollectionHelper.getMapAttr(options, ACCESS_KEY_ID);
        secretAccessKey = CollectionHelper.getMapAttr(options, SECRET_ACCESS_KEY);
        // The option is read as a raw Set; if it is absent, convertToMap receives null and gives
        // an empty map.
        originationPhoneNumber = convertToMap((Set)options.get(ORIGINATION_PHONE_NUMBER));
        region = CollectionHelper.getMapAttr(options, REGION, DEFAULT_REGION);
        countryCodeAttr = CollectionHelper.getMapAttr(options, COUNTRY_CODE_ATTR);
        countryCode = CollectionHelper.getMapAttr(options, COUNTRY_CODE);
        phoneNumberAttr = CollectionHelper.getMapAttr(options, PHONE_NUMBER_ATTR, DEFAULT_PHONE_NUMBER_ATTR);
        counterAttr = CollectionHelper.getMapAttr(options, COUNTER_ATTR);
        transmissionLimit = CollectionHelper.getIntMapAttr(options, TRANSMISSION_LIMIT, DEFAULT_TRANSMISSION_LIMIT, DEBUG);
        enableAutoSendOTP = CollectionHelper.getBooleanMapAttr(options, ENABLE_AUTO_SEND_OTP, DEFAULT_ENABLE_AUTO_SEND_OTP);
        otpValidityDurationMin = CollectionHelper.getIntMapAttr(options, OTP_VALIDIGY_DURATION, DEFAULT_OTP_VALIDITY_DURATION, DEBUG);
        // Read as a string and parsed with NumberUtils.toInt, which gives 6 when the option is
        // missing or is not a valid integer.
        otpLength = NumberUtils.toInt(CollectionHelper.getMapAttr(options, OTP_LENGTH), DEFAULT_OTP_LENGTH);
        maxTotalAttempt = CollectionHelper.getIntMapAttr(options, MAX_TOTAL_ATTEMPT, DEFAULT_MAX_TOTAL_ATTEMPT, DEBUG);
        enableAuditLogging = CollectionHelper.getBooleanMapAttr(options, ENABLE_AUDIT_LOGGING, DEFAULT_ENABLE_AUDIT_LOGGING);
    }

    /**
     * Convert to Map from Set
     * @param originationPhoneNumbers OriginationPhoneNumbers as Set.
     * @return OriginationPhoneNumbers as Map.
     */
    private Map<String, Set<String>> convertToMap(Set<String> originationPhoneNumbers) {
        // Returned even when empty, so the field is never null and the containsKey lookups in
        // OriginationPhoneNumber are always safe to make.
        Map<String, Set<String>> resultMap = new HashMap<>();
        // A missing option gives an empty map, so OriginationPhoneNumber then finds no set and
        // returns null.
        if (originationPhoneNumbers == null) {
            return resultMap;
        }
        for (String phoneNumber : originationPhoneNumbers) {
            // Entries that fail the format, such as "a|b|c", are dropped without any log message.
            if(!phoneNumber.matches(ORIGINATION_PHONE_NUMBER_FORMAT)) {
                continue;
            }
            // After the format check the array has one or two elements: one element is a
            // host-independent number, two are host then number.
            String[] splittedPhoneNumber = phoneNumber.split(VERTICAL_BAR);
            if (splittedPhoneNumber.length == 1) {
                // HashMap permits a null key, which here collects the numbers that have no host.
                if (resultMap.containsKey(null)) {
                    resultMap.get(null).add(splittedPhoneNumber[0]);
                } else {
                    // A new HashSet is needed because later entries and the merge step add to it,
                    // and the list from Arrays.asList alone is fixed-size.
                    resultMap.put(null, new HashSet<String>(Arrays.asList(new String[]{splittedPhoneNumber[0]})));
                }
            } else if (splittedPhoneNumber.length > 1) {
                if (resultMap.containsKey(splittedPhoneNumber[0])) {
                    resultMap.get(splittedPhoneNumber[0]).add(splittedPhoneNumber[1]);
                } else {
                    resultMap.put(splittedPhoneNumber[0], new HashSet<String>(Arrays.asList(new String[]{splittedPhoneNumber[1]})));
                }
            }
        }

        // Adds host-independent numbers to every host's set, so a host with its own entries can
        // still fall back on them. Example: {"+1A", "web1|+1B"} becomes {null: [+1A], web1: [+1B,
        // +1A]}. Only the value sets change while keySet is iterated, so the map's structure stays
        // the same during the loop.
        if (resultMap.containsKey(null)) {
            for (String hostname : resultMap.keySet()) {
                resultMap.get(hostname).addAll(resultMap.get(null));
            }
        }

        return resultMap;
    }

    /**
     * Get auth level.
     * @return AuthLevel
     */
    public int getAuthLevel() {
        return authLevel;
    }

    /**
     * Get Access key ID.
     * @return Access key id.
     */
    public String getAccessKeyId() {
        return accessKeyId;
    }

    /**
     * Get Secret access key.
     * @return Secret access key.
     */
    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    /**
     * Get origination phone number.
     * @return Origination phone number.
     */
    public Map<String, Set<String>> getOriginationPhoneNumber() {
        // Returns the internal map itself, not a copy, with the same sets that convertToMap built.
        return originationPhoneNumber;
    }

    /**
     * Get region name.
     * @return region name.
     */
    public String getRegion() {
        return region;
    }

    /**
     * Get custom schema name which include country code attribute.
     * @return Custom schema name.
     */
    public String getCountryCodeAttr() {
        return countryCodeAttr;
    }

    /**
     * Get country code.
     * @return Country code.
     */
    public String getCountryCode() {
        return countryCode;
    }

    /**
     * Get phone number schema name.
     * @return Phone number schema name.
     */
    public String getPhoneNumberAttr() {
        return phoneNumberAttr;
    }

    /**
     * Get counter schema name.
     * @return Counter schema name.
     */
    public String getCounterAttr() {
        return counterAttr;
    }

    /**
     * Get transmission limit.
     * @return TransmissionLimit.
     */
    public int getTransmissionLimit() {
        return transmissionLimit;
    }

    /**
     * Get whether auto send OTP.
     * @return True if auto sending.
     */
    public boolean getEnableAutoSendOTP() {
        return enableAutoSendOTP;
    }

    /**
     * Get OTP length.
     * @return OTP length.
     */
    public int getOtpLength() {
        return otpLength;
    }

    /**
     * Get OTP validity duration in minutes.
     * @return OTP validity duration in minutes.
     */
    public int getOtpValidityDurationMin() {
        return otpValidityDurationMin;
    }

    /**
     * Get MaxTotalAttempt.
     * @return MaxTotalAttempt.
     */
    public int getMaxTotalAttempt() {
        return maxTotalAttempt;
    }

    /**
     * Get EnableAuditLogging.
     * @return EnableAuditLogging.
     */
    public boolean getEnableAuditLogging() {
        return enableAuditLogging;
    }
}
