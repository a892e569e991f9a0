package jp.co.obnodex.openam.authentication.modules.voice.audit;

import com.iplanet.dpro.session.share.SessionInfo;
import com.iplanet.sso.SSOToken;
import com.sun.identity.sm.DNMapper;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.forgerock.openam.audit.AMAuditEventBuilderUtils;
import org.forgerock.openam.audit.AuditConstants;
import org.forgerock.openam.audit.AuditEventPublisher;
import org.forgerock.openam.audit.context.AuditRequestContext;
import org.forgerock.openam.utils.StringUtils;

/**
 * Auditor for use when auditing events unique to the Voice OTP module.
 */
@Singleton
public final class VoiceAuditor {

    private final AuditEventPublisher auditEventPublisher;
    private final PrivilegedAction<SSOToken> adminTokenAction;

    /**
     * These fixed values mark every event from this auditor as a Voice OTP send.
     */
    private static final String EVENT_NAME = "AM-VOICEOTP-SENT";
    private static final String OPERATION = "SEND";
    private static final String COMPONENT = "VoiceOTP";

    /**
     * Constructs a new instance.
     *
     * @param auditEventPublisher The audit event publisher.
     * @param adminTokenAction The admin token action.
     */
    @Inject
    public VoiceAuditor(AuditEventPublisher auditEventPublisher, PrivilegedAction<SSOToken> adminTokenAction) {
        this.auditEventPublisher = auditEventPublisher;
        this.adminTokenAction = adminTokenAction;
    }

    /**
     * Records an ActivityAuditEvent.
     *
     * @param sessionInfo The session info.
     * @param realm The realm.
     * @param uid   The uid.
     * @param before The before status of the activity.
     * @param after The after status of the activity.
     */
    public void auditActivity(SessionInfo sessionInfo, String realm, final String uid, final String before,
            final String after) {

        // The session's "AMCtxId" property is used as both the tracking id and the object id, so
        // both are null when the session lacks it.
        String contextId = sessionInfo.getProperties().get("AMCtxId");
        // A null or empty realm becomes NO_REALM. Otherwise the org DN is turned into a realm name
        // before the auditing check, so the check and the event use the same form.
        realm = StringUtils.isEmpty(realm) ? AuditConstants.NO_REALM : DNMapper.orgNameToRealmName(realm);

        // Nothing is built and no admin token is fetched unless activity auditing is on for this
        // realm.
        if (auditEventPublisher.isAuditing(realm, "activity", null)) {
            // The event runs as the admin token's user, while uid is recorded as the subject. Only
            // "after" is always set.
            VoiceActivityAuditEventBuilder builder = new VoiceActivityAuditEventBuilder()
                    .timestamp(System.currentTimeMillis())
                    .transactionId(AuditRequestContext.getTransactionIdValue())
                    .eventName(EVENT_NAME)
                    .component(COMPONENT)
                    .trackingId(contextId)
                    .runAs(AMAuditEventBuilderUtils.getUserId(getAdminToken()))
                    .objectId(contextId)
                    .operation(OPERATION)
                    .after(after);

            // Optional fields are added only when non-empty, so blank strings never appear in the
            // event.
            if (org.apache.commons.lang.StringUtils.isNotEmpty(realm)) {
                builder.realm(realm);
            }

            if (org.apache.commons.lang.StringUtils.isNotEmpty(uid)) {
                builder.userId(uid);
            }

            if (org.apache.commons.lang.StringUtils.isNotEmpty(before)) {
                builder.before(before);
            }

            // The event goes to the same "activity" topic whose auditing was checked above.
            auditEventPublisher.tryPublish("activity", builder.toEvent());
        }
    }

    /**
     * Returns the admin token.
     * @return the admin token.
     */
    private SSOToken getAdminToken() {
        // Runs the injected action in a privileged block to obtain the admin token.
        return AccessController.doPrivileged(adminTokenAction);
    }

}
