package jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Attribute names of the WS-Federation identity provider SSO configuration
 * (extended metadata), grouped into hosted and remote sets.
 */
public class IDPSSOConfig {

    /**
     * Name of the meta alias attribute. It is in the full name set only, so it is unused by both
     * hosted and remote.
     */
    public static final String ATTR_META_ALIAS = "metaAlias";

    /** Attribute name of the display name of the identity provider. */
    public static final String DISPLAY_NAME = "displayName";

    /** Attribute name of the certificate alias for signing. */
    public static final String SIGN_CERT_ALIAS = "signingCertAlias";

    /** Attribute name of the format of the name identifier (a claim type URI). */
    public static final String NAMEID_FORMAT = "nameIdFormat";

    /** Attribute name of the user attribute used as the name identifier. */
    public static final String NAMEID_ATTR = "nameIdAttribute";

    /** Attribute name of a flag to indicate if the name identifier includes the domain. */
    public static final String NAME_INCLUDES_DOMAIN = "nameIncludesDomain";

    /** Attribute name of the user attribute holding the domain. */
    public static final String DOMAIN_ATTR = "domainAttribute";

    /** Attribute name of the UPN domain. */
    public static final String UPN_DOMAIN = "upnDomain";

    /** Attribute name of the implementation class of the account mapper. */
    public static final String ACCOUNT_MAPPER = "idpAccountMapper";

    /** Attribute name of the implementation class of the attribute mapper. */
    public static final String ATTR_MAPPER = "idpAttributeMapper";

    /** Attribute name of the attribute map. */
    public static final String ATTR_MAP = "attributeMap";

    /** Attribute name of the time skew for NotBefore in an assertion. */
    public static final String ASSERTION_NOT_BEFORE_TIME_SKEW = "assertionNotBeforeTimeSkew";

    /** Attribute name of the effective time of an assertion. */
    public static final String ASSERTION_EFFECT_TIME = "assertionEffectiveTime";

    /** Attribute name of the list of valid wreply URLs. */
    public static final String WREPLY_LIST = "wreplyList";

    /** Attribute name of a flag to indicate if the active requestor profile is enabled. */
    public static final String ACTIVE_PROFILE_ENABLED = "activeRequestorProfileEnabled";

    /** Attribute name of the authenticator class of the active requestor profile. */
    public static final String AUTH_CLASS = "authenticatorClass";

    /** Attribute name of the endpoint base URL of the active requestor profile. */
    public static final String ENDPOINT_BASE_URL = "endpointBaseUrl";

    /** Attribute name of the trusted addresses of the active requestor profile. */
    public static final String TRUSTED_ADDRESS = "trustedAddresses";

    /** Attribute name of the circles of trust. */
    public static final String COT_LIST = "cotlist";

    /**
     * The getters return these sets themselves, not copies. Adding to one changes every later
     * lookup.
     */
    private static Set<String> all = new HashSet<>();
    private static Set<String> hosted = new HashSet<>();
    private static Set<String> remote = new HashSet<>();
    /**
     * Filled in the static block once hosted and remote are complete.
     */
    private static Set<String> unusedByHosted;
    private static Set<String> unusedByRemote;

    static {
        //
        // hosted attributes
        //
        hosted.add(DISPLAY_NAME);
        hosted.add(SIGN_CERT_ALIAS);
        hosted.add(NAMEID_FORMAT);
        hosted.add(NAMEID_ATTR);
        hosted.add(NAME_INCLUDES_DOMAIN);
        hosted.add(DOMAIN_ATTR);
        hosted.add(UPN_DOMAIN);
        hosted.add(ACCOUNT_MAPPER);
        hosted.add(ATTR_MAPPER);
        hosted.add(ATTR_MAP);
        hosted.add(ASSERTION_NOT_BEFORE_TIME_SKEW);
        hosted.add(ASSERTION_EFFECT_TIME);
        hosted.add(WREPLY_LIST);
        hosted.add(ACTIVE_PROFILE_ENABLED);
        hosted.add(AUTH_CLASS);
        hosted.add(ENDPOINT_BASE_URL);
        hosted.add(TRUSTED_ADDRESS);

        //
        // remote attributes
        //
        remote.add(DISPLAY_NAME);
        remote.add(NAMEID_ATTR);
        remote.add(NAME_INCLUDES_DOMAIN);
        remote.add(DOMAIN_ATTR);
        remote.add(ATTR_MAPPER);
        remote.add(ATTR_MAP);
        remote.add(ASSERTION_EFFECT_TIME);

        // all is hosted, plus remote, plus metaAlias and cotlist. A name outside all is never
        // reported as unused, so filters keep it.
        all.addAll(hosted);
        all.addAll(remote);
        all.add(ATTR_META_ALIAS);
        all.add(COT_LIST);

        // Every remote name is also hosted, so this leaves only metaAlias and cotlist.
        unusedByHosted = new HashSet<>(all);
        unusedByHosted.removeAll(hosted);

        // 17 hosted names minus 7 remote ones gives 10, plus metaAlias and cotlist, so 12 names
        // are unused by remote.
        unusedByRemote = new HashSet<>(all);
        unusedByRemote.removeAll(remote);
    }

    public static boolean isHostedConfig(String attrName) {
        return hosted.contains(attrName);
    }

    public static boolean isUnusedConfigByHosted(String attrName) {
        return unusedByHosted.contains(attrName);
    }

    public static Set<String> getHostedConfigs() {
        return hosted;
    }

    public static boolean isRemoteConfig(String attrName) {
        return remote.contains(attrName);
    }

    /**
     * True only for names in all. An unknown name gives false here and from isRemoteConfig.
     */
    public static boolean isUnusedConfigByRemote(String attrName) {
        return unusedByRemote.contains(attrName);
    }

    public static Set<String> getRemoteConfigs() {
        return remote;
    }
}
