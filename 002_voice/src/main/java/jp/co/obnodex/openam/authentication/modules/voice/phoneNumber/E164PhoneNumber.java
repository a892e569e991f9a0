package jp.co.obnodex.openam.authentication.modules.voice.phoneNumber;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.sun.identity.shared.debug.Debug;

import jp.co.obnodex.openam.authentication.modules.voice.VoiceOTP;

import org.apache.commons.lang.StringUtils;

/**
 * Convert phone numbers to E.164 format.
 * An E.164 formatted phone number consists of a maximum of 15 digits,
 * beginning with a '+' symbol, a country code, and a telephone number.
 */
public class E164PhoneNumber {

    /**
     * Logs under the Voice OTP module's debug name rather than this class's name.
     */
    private static final Debug DEBUG = Debug.getInstance(VoiceOTP.class.getSimpleName());
    private static final char PLUS = '+';

    /**
     * Concatenate the country code to the phone number according to E.164.
     * @param phoneNumber
     *            Phone number.
     * @param countryCodeAttrValue
     *            Country code specified in the User attribute.
     * @param defaultCountryCode
     *            Default country code that was specified in the Management
     *            Console.
     *
     * @return Phone number that is converted to E.164 format.
     */
    public static String applyE164Format(String phoneNumber, String countryCodeAttrValue,
            String defaultCountryCode) throws NumberParseException {

        // The phone number must be non-empty: charAt(0) below throws on an empty string, and on
        // null.
        String countryCode = "";

        // If the user's phone number is in E.164 format,
        // the country code is set to "ZZ" (Unknown Region Code).
        if (phoneNumber.charAt(0) == PLUS) {
            DEBUG.message("E164PhoneNumber.applyE164Format() : "
                    + "The attribute value of the user's phone number contains a country code.");
            // "ZZ" marks the region as unknown, so the parser takes the country code from the '+'
            // prefix. The precedence is a leading '+', then the user attribute, then the console
            // default.
            countryCode = "ZZ";

        // Use the attribute value of the user's country code attribute,
        // if not empty.
        } else if (!StringUtils.isEmpty(countryCodeAttrValue)) {
            DEBUG.message("E164PhoneNumber.applyE164Format() : "
                    + "Use the attribute value of the user's country code attribute as country code.");
            countryCode = countryCodeAttrValue;
        // If the attribute value is empty,
        // use the country code specified in the Management Console.
        } else if (!StringUtils.isEmpty(defaultCountryCode)) {
            DEBUG.message("E164PhoneNumber.applyE164Format() : "
                    + "Use the country code specified in the Management Console.");
            countryCode = defaultCountryCode;
        } else {
            // The country code stays empty here, so parsing a number without '+' throws
            // NumberParseException.
            DEBUG.error("E164PhoneNumber.applyE164Format() : No country code was specified.");
        }

        // Normalises a lower-case value such as "jp" from an attribute to the region code "JP".
        countryCode = countryCode.toUpperCase();

        phoneNumber = getFormattedPhoneNumber(phoneNumber, countryCode);

        return phoneNumber;
    }

    /**
     * Convert an unparsed phone number to an e164 formatted phone number.
     *
     * @param unparsedPhoneNumber
     *            Unparsed phone number.
     * @param countryCode
     *            The country code to which the phone number will be E.164
     *            formatted.
     * @return An E.164 formatted phone number.
     */
    private static String getFormattedPhoneNumber(String unparsedPhoneNumber, String countryCode)
            throws NumberParseException {

        PhoneNumberUtil util = PhoneNumberUtil.getInstance();

        // For example, "090-1234-5678" with region "JP" parses to country code 81 and national
        // number 9012345678, dropping the leading trunk 0.
        Phonenumber.PhoneNumber phoneNumberObj = util.parse(unparsedPhoneNumber, countryCode);

        // The E.164 output holds only '+', the country code and digits, so the example gives
        // "+819012345678".
        String formattedPhoneNumber = util.format(phoneNumberObj, PhoneNumberUtil.PhoneNumberFormat.E164);

        return formattedPhoneNumber;
    }
}
