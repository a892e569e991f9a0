/*
 * Produces one-time codes of a fixed digit count through the HOTP algorithm, feeding it a fresh
 * random secret and a per-instance counter on each call. The secret is not kept, so a code cannot
 * be recomputed later and callers must hold on to the returned string to compare it with user
 * input. The counter is a plain int incremented without locking, which is why one instance must
 * not be shared across threads.
 */
package jp.co.obnodex.openam.authentication.modules.line;

import com.sun.identity.authentication.modules.hotp.HOTPAlgorithm;
import com.sun.identity.authentication.spi.AuthLoginException;
import com.sun.identity.shared.debug.Debug;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * HOTPを生成するクラス。
 *
 */
@NotThreadSafe
public class OTPGenerator {

    private int movingFactor = 0;

    private final int codeLength;

    private final Debug debug;

    private final SecureRandom secureRandom;

    public OTPGenerator(int codeLength, Debug debug) {
        this.codeLength = codeLength;

        this.debug = debug;
        SecureRandom _secureRandom = null;

        try {
            _secureRandom = SecureRandom.getInstance("SHA1PRNG");

        } catch (NoSuchAlgorithmException ex) {
            debug.error("OTPGenerator : HOTP : Initialization Failed", ex);
        }

        this.secureRandom = _secureRandom;
    }

    public String generateOTP() throws AuthLoginException {
        try {
            return HOTPAlgorithm.generateOTP(
                    getSharedSecret(), getMovingFactor(), codeLength, false, 16);

        } catch (NoSuchAlgorithmException e) {
            debug.error("OTPGenerator.generateOTP() : no such algorithm", e);
            throw new AuthLoginException("noSuchAlgorithm");

        } catch (InvalidKeyException e) {
            debug.error("OTPGenerator.generateOTP() : invalid key", e);
            throw new AuthLoginException("invalidKey");
        }
    }

    private byte[] getSharedSecret() {
        // The secret is the hex text of a random long, 1 to 16 ASCII bytes because leading zeros
        // are dropped: nextLong() returning 255 yields "ff".
        return Long.toHexString(secureRandom.nextLong()).getBytes();
    }

    private int getMovingFactor() {
        // Post-increment: the first code of an instance uses 0, the next 1, and so on.
        return movingFactor++;
    }

}
