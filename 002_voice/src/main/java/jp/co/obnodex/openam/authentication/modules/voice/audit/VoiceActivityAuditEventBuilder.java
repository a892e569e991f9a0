package jp.co.obnodex.openam.authentication.modules.voice.audit;

import org.forgerock.audit.events.ActivityAuditEventBuilder;

/**
 * ActivityAuditEventBuilder for Voice OTP auditing.
 */
public class VoiceActivityAuditEventBuilder extends ActivityAuditEventBuilder<VoiceActivityAuditEventBuilder> {

    /**
     * Sets the component of the event log.
     *
     * @param component
     *            The component of the event log.
     * @return This builder.
     *
     */
    public VoiceActivityAuditEventBuilder component(String component) {
        // Adds a top-level "component" field to the event JSON; a second call replaces the earlier
        // value.
        jsonValue.put("component", component);
        return this;
    }

    /**
     * Sets the realm of the event log.
     *
     * @param realm
     *            The realm of the event log.
     * @return This builder.
     *
     */
    public VoiceActivityAuditEventBuilder realm(String realm) {
        // The auditor calls this only for a non-empty realm, so the field is left out rather than
        // written blank.
        jsonValue.put("realm", realm);
        return this;
    }
}
