package jp.co.obnodex.openam.authentication.modules.voice;

import com.sun.identity.authentication.modules.hotp.HOTPAlgorithm;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.shared.debug.Debug;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * This class is used to get OTP by HOTP
 */
@NotThreadSafe
public class OTPGenerator {
    private int movingFactor = 0;
    private final int codeLength;
    private final Debug debug;
    private final SecureRandom secureRandom;

    /**
     * OTPGenerator constructor.
     * @param codeLength OTP length.
     * @param debug Debug class.
     */
    public OTPGenerator(int codeLength, Debug debug) {
        this.codeLength = codeLength;
        this.debug = debug;
        SecureRandom _secureRandom = null;
        try {
            // If SHA1PRNG is unavailable this stays null, and generateOTP will later fail with
            // NullPointerException instead of AuthLoginException.
            _secureRandom = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException ex) {
            debug.error("OTPGenerator : HOTP : Initialization Failed", ex);
        }
        secureRandom = _secureRandom;
    }

    /**
     * Generate OTP.
     * @return generated otp.
     * @throws AuthLoginException In case generatation failure.
     */
    public String generateOTP() throws AuthLoginException {
        try {
            // A fresh random secret is used on every call, so codes do not repeat or depend on
            // earlier ones. The trailing 16 is passed as the truncation offset argument.
            return HOTPAlgorithm.generateOTP(getSharedSecret(), getMovingFactor(), codeLength, false, 16);
        } catch (NoSuchAlgorithmException e) {
            debug.error("OTPGenerator.generateOTP() : no such algorithm", e);
            throw new AuthLoginException("noSuchAlgorithm");
        } catch (InvalidKeyException e) {
            debug.error("OTPGenerator.generateOTP() : invalid key", e);
            throw new AuthLoginException("invalidKey");
        }
    }

    /**
     * Get shared secret.
     * @return shared secret.
     */
    private byte[] getSharedSecret() {
        // The secret is the hex text of a random long, up to 16 ASCII bytes, not the raw random
        // bytes.
        return Long.toHexString(secureRandom.nextLong()).getBytes();
    }

    /**
     * Get moving factor.
     * @return moving factor.
     */
    private int getMovingFactor() {
        // Post-increment returns 0 on the first call, then 1, and so on for the life of the
        // instance.
        return movingFactor++;
    }
}
