package jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Attribute names of the WS-Federation service provider SSO configuration
 * (extended metadata), grouped into hosted and remote sets.
 */
public class SPSSOConfig {

    /**
     * Name of the meta alias attribute. It is in the full name set only, so it is unused by both
     * hosted and remote.
     */
    public static final String ATTR_META_ALIAS = "metaAlias";

    /** Attribute name of the display name of the service provider. */
    public static final String DISPLAY_NAME = "displayName";

    /** Attribute name of a flag to indicate if assertions must be signed. */
    public static final String WANT_ASSERTION_SIGNED = "wantAssertionSigned";

    /** Attribute name of the implementation class of the account mapper. */
    public static final String ACCOUNT_MAPPER = "spAccountMapper";

    /** Attribute name of the implementation class of the attribute mapper. */
    public static final String ATTR_MAPPER = "spAttributeMapper";

    /** Attribute name of the attribute map. */
    public static final String ATTR_MAP = "attributeMap";

    /** Attribute name of the effective time of an assertion. */
    public static final String ASSERTION_EFFECT_TIME = "assertionEffectiveTime";

    /** Attribute name of the allowed time skew of an assertion. */
    public static final String ASSERTION_TIME_SKEW = "assertionTimeSkew";

    /** Attribute name of the default relay state (the URL after sign-in). */
    public static final String DEFAULT_RELAY_STATE = "defaultRelayState";

    /** Attribute name of the home realm discovery service URL. */
    public static final String HOME_REALM_DISCOVERY = "HomeRealmDiscoveryService";

    /** Attribute name of how the account realm is selected (cookie or user-agent). */
    public static final String ACCOUNT_REALM_SELECTION = "AccountRealmSelection";

    /** Attribute name of the cookie that holds the account realm. */
    public static final String ACCOUNT_REALM_COOKIE_NAME = "AccountRealmCookieName";

    /** Attribute name of the user-agent key that selects the account realm. */
    public static final String USER_AGENT_KEY = "UserAgentKey";

    /** Attribute name of the circles of trust. */
    public static final String COT_LIST = "cotlist";

    private static Set<String> all = new HashSet<>();
    private static Set<String> hosted = new HashSet<>();
    private static Set<String> remote = new HashSet<>();
    private static Set<String> unusedByHosted;
    private static Set<String> unusedByRemote;

    static {
        //
        // hosted attributes
        //
        hosted.add(DISPLAY_NAME);
        hosted.add(WANT_ASSERTION_SIGNED);
        hosted.add(ACCOUNT_MAPPER);
        hosted.add(ATTR_MAPPER);
        hosted.add(ATTR_MAP);
        hosted.add(ASSERTION_EFFECT_TIME);
        hosted.add(ASSERTION_TIME_SKEW);
        hosted.add(DEFAULT_RELAY_STATE);
        hosted.add(HOME_REALM_DISCOVERY);
        hosted.add(ACCOUNT_REALM_SELECTION);
        hosted.add(ACCOUNT_REALM_COOKIE_NAME);
        hosted.add(USER_AGENT_KEY);

        //
        // remote attributes
        //
        remote.add(DISPLAY_NAME);
        // Remote has every hosted name except spAccountMapper.
        remote.add(WANT_ASSERTION_SIGNED);
        remote.add(ATTR_MAPPER);
        remote.add(ATTR_MAP);
        remote.add(ASSERTION_EFFECT_TIME);
        remote.add(ASSERTION_TIME_SKEW);
        remote.add(DEFAULT_RELAY_STATE);
        remote.add(HOME_REALM_DISCOVERY);
        remote.add(ACCOUNT_REALM_SELECTION);
        remote.add(ACCOUNT_REALM_COOKIE_NAME);
        remote.add(USER_AGENT_KEY);

        all.addAll(hosted);
        all.addAll(remote);
        all.add(ATTR_META_ALIAS);
        all.add(COT_LIST);

        // Leaves metaAlias and cotlist, because hosted covers all of remote.
        unusedByHosted = new HashSet<>(all);
        unusedByHosted.removeAll(hosted);

        // Leaves spAccountMapper, metaAlias and cotlist.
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
        // Returns the live set. Callers must not modify it.
        return hosted;
    }

    public static boolean isRemoteConfig(String attrName) {
        return remote.contains(attrName);
    }

    public static boolean isUnusedConfigByRemote(String attrName) {
        return unusedByRemote.contains(attrName);
    }

    public static Set<String> getRemoteConfigs() {
        return remote;
    }
}
