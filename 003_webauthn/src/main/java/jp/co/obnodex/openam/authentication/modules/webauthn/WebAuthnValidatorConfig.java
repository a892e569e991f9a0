/*
 * Holds an origin string and a verification-required flag, set only through the constructor and
 * read back through getters.
 */
package jp.co.obnodex.openam.authentication.modules.webauthn;

public class WebAuthnValidatorConfig {

    private String origin = null;
    private boolean verificationRequired = false;

    /**
     * Stores both arguments as given, with no checks, so a null origin stays null.
     */
    public WebAuthnValidatorConfig(final String origin, final boolean verificationRequired) {
        this.origin = origin;
        this.verificationRequired = verificationRequired;
    }

    public String getOrigin() {
        return origin;
    }

    public boolean isVerificationRequired() {
        return verificationRequired;
    }
}
