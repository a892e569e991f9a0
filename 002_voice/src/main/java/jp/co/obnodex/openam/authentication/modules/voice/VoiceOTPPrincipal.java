package jp.co.obnodex.openam.authentication.modules.voice;

import java.io.Serializable;
import java.security.Principal;

/**
 * Principal of a user authenticated by the VoiceOTP module.
 */
public class VoiceOTPPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    /**
     * Constructor.
     * @param name user name.
     */
    public VoiceOTPPrincipal(String name) {
        // name is stored as given. A null name makes equals and hashCode throw
        // NullPointerException.
        this.name = name;
    }

    /**
     * Get user name.
     * @return user name.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "VoiceOTPPrincipal:  " + name;
    }

    @Override
    public boolean equals(Object o) {
        // Equality depends on the name alone, consistent with hashCode below.
        return o instanceof VoiceOTPPrincipal && name.equals(((VoiceOTPPrincipal) o).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
