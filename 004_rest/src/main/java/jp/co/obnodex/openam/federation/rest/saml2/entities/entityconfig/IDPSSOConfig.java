package jp.co.obnodex.openam.federation.rest.saml2.entities.entityconfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Attribute names of the identity provider SSO configuration, grouped into
 * hosted and remote sets.
 */
public class IDPSSOConfig {

    /**
     * Name of the meta alias attribute. It is added to the full name set only, not to the hosted
     * or remote sets. So isUnusedConfigByHosted and isUnusedConfigByRemote both return true for
     * it.
     */
    public static final String ATTR_META_ALIAS = "metaAlias";

    // Security section

    /**
     * Attribute name of a flag to indicate if <code>AuthnRequest</code> and
     * <code>ArtifactQuery</code> protocol message to be received by identity
     * provider must be signed.
     */
    public static final String WANT_ART_RESOLVE_SIGNED = "wantArtifactResolveSigned";

    /**
     * Attribute name of a flag to indicate if
     * <code>SingleLogoutRequest/ManageNameIDRequest</code> protocol message to
     * be received by identity provider must be signed.
     */
    public static final String WANT_LOGOUT_REQ_SIGNED = "wantLogoutRequestSigned";

    /**
     * Attribute name of a flag to indicate if
     * <code>SingleLogoutResponse/ManageNameIDResponse</code> protocol message
     * to be received by identity provider must be signed.
     */
    public static final String WANT_LOGOUT_RES_SIGNED = "wantLogoutResponseSigned";

    /**
     * Attribute name of a flag to indicate if
     * <code>SingleLogoutRequest/ManageNameIDRequest</code> protocol message to
     * be received by identity provider must be signed.
     */
    public static final String WANT_MNI_REQ_SIGNED = "wantMNIRequestSigned";

    /**
     * Attribute name of a flag to indicate if
     * <code>ManageNameIDResponse</code> protocol message to be received by
     * identity provider must be signed.
     */
    public static final String WANT_MNI_RES_SIGNED = "wantMNIResponseSigned";

    /**
     * Attribute name of a flag to indicate if the <code>NameID</code> in the
     * request sent to the identity provider must be encrypted.
     */
    public static final String WANT_NAMEID_ENCRYPTED = "wantNameIDEncrypted";

    /**
     * Attribute name of a flag to indicate if the <code>SOAP</code> protocol
     * message is protected by <code>Basic Authentication</code>.
     */
    public static final String BASIC_AUTH_ON = "basicAuthOn";

    /**
     * Attribute name of a flag to indicate the user name of the
     * <code>Basic Authentication</code> for <code>SOAP</code> binding.
     */
    public static final String BASIC_AUTH_USER = "basicAuthUser";

    /**
     * Attribute name of a flag to indicate the user password of the
     * <code>Basic Authentication</code> for <code>SOAP</code> binding.
     */
    public static final String BASIC_AUTH_PASSWORD = "basicAuthPassword";

    /**
     * Attribute name of a flag to indicate the certificate alias for signing.
     */
    public static final String SIGN_CERT_ALIAS = "signingCertAlias";

    // Sign Cert Password attribute name
    /**
     * Attribute name of a flag to indicate the certificate password for
     * signing.
     */
    public static final String SIGN_CERT_KEYPASS = "signingCertKeyPass";

    /**
     * Attribute name of a flag to indicate the certificate alias for
     * encryption.
     */
    public static final String ENCRYPT_CERT_ALIAS = "encryptionCertAlias";

    /**
     * Attribute name of a flag to indicate the NameID formats offered by this
     * identity provider.
     */
    public static final String NAMEID_FORMAT_MAP = "nameIDFormatMap";

    /**
     * Attribute name of a flag to indicate the class name for mapping
     * <code>AuthnRequest</code> <code>AuthnContext</code> to OpenAM
     * authentication realm and chain.
     */
    public static final String AUTHN_CONTEXT_MAPPER = "idpAuthncontextMapper";

    /**
     * Attribute name of a flag to indicate the map to list locally supported
     * <code>AuthnContextClassRef</code>.
     */
    public static final String AUTHN_CONTEXT_CLASS_REF_MAPPING = "idpAuthncontextClassrefMapping";

    /**
     * Attribute name of a flag to indicate the time skew for
     * <code>NotBefore</code> in <code>SAML</code> assertion sent by this
     * identity provider.
     */
    public static final String ASSERTION_NOT_BEFORE_TIME_SKEW = "assertionNotBeforeTimeSkew";

    /**
     * Attribute name of a flag to indicate the effective time for
     * <code>SAML</code> assertion sent by this identity provider.
     */
    public static final String ASSERTION_EFFECT_TIME = "assertionEffectiveTime";

    /**
     * Attribute name of a flag to indicate if <code>SAML</code> assertion sent
     * by this identity provider is cached for back channel resolution.
     */
    public static final String ASSERTION_CACHE_ENABLED = "assertionCacheEnabled";

    /**
     * Attribute name of a flag to indicate the signature algorithm for
     * <code>XML</code> signature for outgoing messages.
     */
    public static final String SIGNATURE_ALGORITHM = "signatureAlgorithm";

    // Attribute Configuration section
    /**
     * Attribute name of the implementation class for
     * <code>SAML2IdentityProviderAttributeMapper</code>.
     */
    public static final String ATTR_MAPPER = "idpAttributeMapper";

    /**
     * Attribute name of attribute map which is used by
     * <code>SAML2IdentityProviderAttributeMapper</code> to transfer attribute
     * values from local Session.
     */
    public static final String ATTR_MAP = "attributeMap";

    /**
     * Attribute name of attributes to be excluded from being URL-safe encoded.
     */
    public static final String UNESCAPED_ATTRS = "idpUnescapedAttributes";

    /**
     * Attribute name of a list of attributes which are not passed to a value if
     * user consent is not given.
     */
    public static final String CONSENT_REQUIRED_ATTR = "consentRequiredAttribute";

    /**
     * Attribute name of implementation class for
     * <code>SAML2IdentityProviderAccountMapper</code> to map attributes from
     * <code>SAML</code> assertion to local accounts.
     */
    public static final String ACCOUNT_MAPPER = "idpAccountMapper";

    /**
     * Attribute name of a flag to indicate if <code>NameID</code> persistence
     * is disabled.
     */
    public static final String DISABLE_NAMEID_PERSISTENCE = "idpDisableNameIDPersistence";

    /**
     * Attribute name of the ID of the script that will be used to transform
     * local attributes to resultant attributes.
     */
    public static final String ATTR_RESOLUTION_SCRIPT = "attributeResolutionScript";


    // Advanced SSO Configuration section
    /**
     * Attribute name of URL of the page which collects and validates credential
     * from end user for identity provider.
     */
    public static final String AUTH_URL = "AuthUrl";

    /**
     * Attribute name of URL of the page which prompts end user for enabling
     * identity provider to create an account on service provider that is
     * federated with the identity provider.
     */
    public static final String RP_URL = "RpUrl";

    /**
     * Attribute name of a map with key as affiliation ID and value as logout
     * URLs.
     */
    public static final String APP_LOGOUT_URL = "appLogoutUrl";

    // Hosted side attribute for SAE configuration
    /**
     * Attribute name of the URL from which all the attribute values will be
     * fetched when <code>SAE IDP</code> is invoked.
     */
    public static final String SAE_IDP_URL = "saeIDPUrl";

    /**
     * Attribute name of a flag to indicate the application secret used to
     * encrypt and decrypt <code>SAE</code> attributes and redirect URL.
     */
    public static final String SAE_IDP_APP_SECRET_LIST = "saeAppSecretList";

    // Attribute name of ECP configuration.
    /**
     * Attribute name of the the implementation class for ECP IDP Session
     * Mapper.
     */
    public static final String ECP_SESSION_MAPPER = "idpECPSessionMapper";

    // Session synchronization attributes
    /**
     * Attribute name of a flag to indicate if <code>Session</code>
     * synchronization is enabled.
     */
    public static final String SESSION_SYNC_ENABLED = "idpSessionSyncEnabled";

    // Single Sign On Proxy Configuration
    /**
     * Attribute name for single sign on proxy class name
     * 
     */
    public static final String PROXY_IDP_FINDER_CLASS = "proxyIDPFinderClass";

    /**
     * Attribute name for SP default JSP to locate IDP
     * 
     */
    public static final String PROXY_IDP_FINDER_JSP = "proxyIDPFinderJSP";

    /**
     * Attribute name for enabling IDP finder for all SP
     * 
     */
    public static final String ENABLE_PROXY_IDP_FINDER_FOR_ALL_SPS = 
        "enableProxyIDPFinderForAllSPs";

    // RelayState URL List for saml2 post binding idp initiated sso
    /**
     * Attribute name of a list of RelayState URL supported by default by the
     * all SP partner of this IDP_SSO
     */
    public static final String RELAY_STATE_URL_LIST = "relayStateUrlList";

    /**
     * Attribute name of a flag to indicate if policy based protection is
     * enabled.
     */
    // Policy Based Protection
    public static final String POLICY_BASED_PROTECTION =
        "policyBasedProtection";

    // IDP Adapter
    /**
     * Attribute name of idp adapter class.
     * 
     */
    public static final String IDP_ADAPTER = "idpAdapter";

    // ENTITY Description
    /**
     * Attribute name of idp entity description.
     */
    public static final String ENTITY_DESCRIPTION = "description";

    // IDP Discovery Bootstrapping
    /**
     * Attribute name of flag indicating discovery bootstrapping enabled.
     */
    public static final String BOOT_STRAP_ENABLED = "discoveryBootstrappingEnabled";

    // Assertion ID Request Mapper
    /**
     * Attribute name of AssertionID request mapper for the persistent storage.
     */
    public static final String ASSERTION_ID_REQ_MAPPER = "assertionIDRequestMapper";

    // attribute name for COT
    public static final String COT_LIST = "cotlist";
    
    // AutoFederation info
    public static final String AUTO_FED_ENABLED = "autofedEnabled";
    /**
     * COT_LIST, AUTO_FED_ENABLED and AUTO_FED_ATTR are also in the full set only. Like the meta
     * alias, each one is reported as unused by both hosted and remote.
     */
    public static final String AUTO_FED_ATTR = "autofedAttribute";

    /**
     * Every name known to this class: hosted plus remote plus the four names above. The two unused
     * sets are built from this set. Because of that, a name missing from it is never reported as
     * unused, whatever the other sets hold.
     */
    private static Set<String> all = new HashSet<>();
    private static Set<String> hosted = new HashSet<>();
    private static Set<String> remote = new HashSet<>();
    /**
     * Holds the full set minus the hosted set. It is filled only at the end of the static block.
     */
    private static Set<String> unusedByHosted;
    /**
     * Holds the full set minus the remote set. It is filled only at the end of the static block.
     */
    private static Set<String> unusedByRemote;

    static {
        //
        // hosted attributes
        //
        hosted.add(WANT_ART_RESOLVE_SIGNED);
        // Names can sit in both the hosted and the remote set. The WANT_ and BASIC_AUTH_ names
        // appear in both, and the set drops duplicates, so adding one twice has no effect.
        hosted.add(WANT_LOGOUT_REQ_SIGNED);
        hosted.add(WANT_LOGOUT_RES_SIGNED);
        hosted.add(WANT_MNI_REQ_SIGNED);
        hosted.add(WANT_MNI_RES_SIGNED);
        hosted.add(WANT_NAMEID_ENCRYPTED);
        hosted.add(BASIC_AUTH_ON);
        hosted.add(BASIC_AUTH_USER);
        hosted.add(BASIC_AUTH_PASSWORD);
        hosted.add(SIGN_CERT_ALIAS);
        hosted.add(SIGN_CERT_KEYPASS);
        hosted.add(ENCRYPT_CERT_ALIAS);
        hosted.add(NAMEID_FORMAT_MAP);
        hosted.add(AUTHN_CONTEXT_MAPPER);
        hosted.add(AUTHN_CONTEXT_CLASS_REF_MAPPING);
        hosted.add(ASSERTION_NOT_BEFORE_TIME_SKEW);
        hosted.add(ASSERTION_EFFECT_TIME);
        hosted.add(ASSERTION_CACHE_ENABLED);
        hosted.add(ATTR_MAPPER);
        hosted.add(ATTR_MAP);
        hosted.add(UNESCAPED_ATTRS);
        hosted.add(CONSENT_REQUIRED_ATTR);
        hosted.add(ACCOUNT_MAPPER);
        hosted.add(DISABLE_NAMEID_PERSISTENCE);
        hosted.add(ATTR_RESOLUTION_SCRIPT);
        hosted.add(AUTH_URL);
        hosted.add(RP_URL);
        hosted.add(APP_LOGOUT_URL);
        hosted.add(SAE_IDP_URL);
        hosted.add(SAE_IDP_APP_SECRET_LIST);
        hosted.add(ECP_SESSION_MAPPER);
        hosted.add(SESSION_SYNC_ENABLED);
        hosted.add(PROXY_IDP_FINDER_CLASS);
        hosted.add(PROXY_IDP_FINDER_JSP);
        hosted.add(ENABLE_PROXY_IDP_FINDER_FOR_ALL_SPS);
        hosted.add(RELAY_STATE_URL_LIST); 
        hosted.add(POLICY_BASED_PROTECTION);
        hosted.add(IDP_ADAPTER);
        hosted.add(BOOT_STRAP_ENABLED);
        hosted.add(ENTITY_DESCRIPTION);
        hosted.add(ASSERTION_ID_REQ_MAPPER);

        //
        // remote attributes
        //
        remote.add(WANT_ART_RESOLVE_SIGNED);
        // The remote set holds 10 names. Nine of them are also hosted. SIGNATURE_ALGORITHM is the
        // one name that is remote only.
        remote.add(WANT_LOGOUT_REQ_SIGNED);
        remote.add(WANT_LOGOUT_RES_SIGNED);
        remote.add(WANT_MNI_REQ_SIGNED);
        remote.add(WANT_MNI_RES_SIGNED);
        remote.add(WANT_NAMEID_ENCRYPTED); 
        remote.add(BASIC_AUTH_ON); 
        remote.add(BASIC_AUTH_USER); 
        remote.add(BASIC_AUTH_PASSWORD);
        remote.add(SIGNATURE_ALGORITHM); 

        // The full set must be complete before the unused sets copy it below. Moving these adds
        // after the copies would leave names out of both unused sets.
        all.addAll(hosted);
        all.addAll(remote);
        // These four names are added here directly rather than through hosted or remote, which is
        // what makes them unused by both.
        all.add(ATTR_META_ALIAS);
        all.add(COT_LIST);
        all.add(AUTO_FED_ENABLED);
        all.add(AUTO_FED_ATTR);

        // The 41 hosted names plus SIGNATURE_ALGORITHM plus these four give a full set of 46
        // names. Removing the 41 hosted names leaves 5 names unused by hosted.
        unusedByHosted = new HashSet<>(all);
        unusedByHosted.removeAll(hosted);

        // Removing the 10 remote names from the 46 leaves 36 names unused by remote. That covers
        // every hosted-only name and the four extra names.
        unusedByRemote = new HashSet<>(all);
        unusedByRemote.removeAll(remote);
    }

    /**
     * Returns <code>true</code> if the given attribute is in 
     * <code>hosted</code> set
     * @param attrName Attribute Name
     * @return <code>true</code> if the attribute name is in hosted
     */
    public static boolean isHostedConfig(String attrName) {
        // Returns false for null and for any name this class does not define, since neither was
        // ever added.
        return hosted.contains(attrName);
    }

    /**
     * Returns <code>true</code> if the given attribute is unused 
     * @param attrName Attribute Name
     * @return <code>true</code> if the given attribute is unused 
     */
    public static boolean isUnusedConfigByHosted(String attrName) {
        // A name that is neither in the full set nor in hosted returns false here as well as from
        // isHostedConfig. So a false result does not mean the name is used.
        return unusedByHosted.contains(attrName);
    }

    /**
     * Returns a set of hosted attributes
     * @return a set of hosted attributes
     */
    public static Set<String> getHostedConfigs() {
        // Returns the set itself, not a copy. Any change a caller makes to it also changes what
        // isHostedConfig reports. The unused sets were computed once and keep their old contents.
        return hosted;
    }

    /**
     * Returns <code>true</code> if given attribute is in remote set.
     * @param attrName Attribute Name
     * @return <code>true</code> if given attribute is in remote set.
     */
    public static boolean isRemoteConfig(String attrName) {
        // Returns false for null and for any name this class does not define.
        return remote.contains(attrName);
    }

    /**
     * Returns <code>true</code> if attribute is unused
     * @param attrName Attribute Name
     * @return <code>true</code> if attribute is unused
     */
    public static boolean isUnusedConfigByRemote(String attrName) {
        // Unknown names return false here too, so a false result does not by itself mean the name
        // is remote.
        return unusedByRemote.contains(attrName);
    }

    /**
     * Returns remote attributes set
     * @return remote attributes set
     */
    public static Set<String> getRemoteConfigs() {
        // Returns the set itself. Caller changes show up in isRemoteConfig but not in the unused
        // sets, which were computed once at class load.
        return remote;
    }
}
