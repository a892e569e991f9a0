package jp.co.obnodex.openam.federation.rest.saml2.entities.entityconfig;

import java.util.HashSet;
import java.util.Set;

/**
 * Attribute names of the service provider SSO configuration, grouped into
 * hosted and remote sets.
 */
public class SPSSOConfig {

    /**
     * Name of the meta alias attribute. It is added to the full name set only, so it is reported
     * as unused by both hosted and remote.
     */
    public static final String ATTR_META_ALIAS = "metaAlias";

    // Security section
    /**
     * Attribute name of a flag to indicate if response messages such as
     * <code>AuthnResponse</code> with <code>HTTP POST</code> binding protocol
     * from the identity provider to the service provider is signed.
     */
    public static final String WANT_POST_RES_SIGNED = "wantPOSTResponseSigned";

    /**
     * Attribute name of a flag to indicate if response messages such as
     * <code>ArtifactResponse</code> with <code>Artifact</code> binding
     * protocol from the identity provider to the service provider is signed.
     */
    public static final String WANT_ART_RES_SIGNED = "wantArtifactResponseSigned";

    /**
     * Attribute name of a flag to indicate if
     * <code>SingleLogoutRequest/ManageNameIDRequest</code> protocol message
     * from the identity provider to the service provider is signed.
     */
    public static final String WANT_LOGOUT_REQ_SIGNED = "wantLogoutRequestSigned";

    /**
     * Attribute name of a flag to indicate if
     * <code>SingleLogoutResponse/ManageNameIDResponse</code> protocol message
     * from the identity provider to the service provider is signed.
     */
    public static final String WANT_LOGOUT_RES_SIGNED = "wantLogoutResponseSigned";

    /**
     * Attribute name of a flag to indicate if
     * <code>SingleLogoutRequest/ManageNameIDRequest</code> protocol message
     * from the identity provider to the service provider is signed.
     */
    public static final String WANT_MNI_REQ_SIGNED = "wantMNIRequestSigned";

    /**
     * Attribute name of a flag to indicate if
     * <code>ManageNameIDResponse</code> protocol message from the identity
     * provider to the service provider is signed.
     */
    public static final String WANT_MNI_RES_SIGNED = "wantMNIResponseSigned";

    /**
     * Attribute name of a flag to indicate if the <code>Attribute</code> in
     * the assertion sent to the service provider must be encrypted.
     */
    public static final String WANT_ATTR_ENCRYPTED = "wantAttributeEncrypted";

    /**
     * Attribute name of a flag to indicate if the <code>SAML</code> assertion
     * sent to service provider is encrypted.
     */
    public static final String WANT_ASSERTION_ENCRYPTED = "wantAssertionEncrypted";

    /**
     * Attribute name of a flag to indicate if the <code>NameID</code> in the
     * request sent to the service provider must be encrypted.
     */
    public static final String WANT_NAMEID_ENCRYPTED = "wantNameIDEncrypted";

    /**
     * Attribute name of a flag to indicate that no federation information will
     * be written to the service provider account federation store.
     */
    public static final String DO_NOT_WRITE_FEDERATION_INFO = "spDoNotWriteFederationInfo";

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

    /**
     * Attribute name of a flag to indicate the certificate alias for
     * encryption.
     */
    public static final String ENCRYPT_CERT_ALIAS = "encryptionCertAlias";

    /**
     * Attribute name of a flag to indicate the class name for mapping
     * <code>AuthnRequest</code> <code>AuthnContext</code> to OpenAM
     * authentication realm and chain.
     */
    public static final String AUTHN_CONTEXT_MAPPER = "spAuthncontextMapper";

    /**
     * Attribute name of a flag to indicate the map to list locally supported
     * <code>AuthnContextClassRef</code>.
     */
    public static final String AUTHN_CONTEXT_CLASS_REF_MAPPING = "spAuthncontextClassrefMapping";

    /**
     * Attribute name of the mode to process the <code>AuthnContext</code> in
     * <code>AuthnRequest</code> generated on the service provider.
     */
    public static final String AUTHN_CONTEXT_COMPARISON = "spAuthncontextComparisonType";

    /**
     * Attribute name of a flag to indicate if <code>AuthnContext</code> should
     * be send in <code>AuthnRequest</code> generated on the service provider.
     */
    public static final String INCLUDE_REQUESTED_AUTHN_CONTEXT = "includeRequestedAuthnContext";

    /**
     * Attribute name of the time skew for <code>NotBefore</code> in
     * <code>SAML</code> assertion sent by this identity provider.
     */
    public static final String ASSERTION_TIME_SKEW = "assertionTimeSkew";

    /**
     * Attribute name of the signature algorithm for <code>XML</code>
     * signature for outgoing messages.
     */
    public static final String SIGNATURE_ALGORITHM = "signatureAlgorithm";

    /**
     * Attribute name of the NameID formats this service provider supports.
     */
    public static final String NAMEID_FORMAT_MAP = "nameIDFormatMap";

    // AttributeConfiguration section
    /**
     * Attribute name of a flag to indicate the mapping of OpenAM user
     * attributes to the attributes to be send to service provider.
     */
    public static final String ATTR_MAP = "attributeMap";

    /**
     * Attribute name of a flag to indicate if an encrypted message be sent
     * via/decode artifact urls or http post
     */ 
    public static final String ART_MSG_ENCODE = "responseArtifactMessageEncoding";

    /**
     * Attribute name of the implementation class for
     * <code>SAML2ServiceProviderAttributeMapper</code>.
     */
    public static final String ATTR_MAPPER = "spAttributeMapper";

    /**
     * Attribute name of a flag to indicate if autofederation feature is
     * enabled.
     */
    public static final String AUTO_FED_ENABLED = "autofedEnabled";

    /**
     * Attribute name of an attribute that will be used to search the local
     * OpenAM identity store during user auto federation.
     */
    public static final String AUTO_FED_ATTR = "autofedAttribute";

        /**
     * Attribute name of implementation class for
     * <code>SAML2ServiceProviderAccountMapper</code> to map attributes from
     * <code>SAML</code> assertion to local accounts.
     */
    public static final String ACCOUNT_MAPPER = "spAccountMapper";

    /**
     * Attribute name of a flag to indicate if <code>NameID</code> sent by
     * identity provider should be used as the user alias.
     */
    public static final String USE_NAMEID = "useNameIDAsSPUserID";

    /**
     * Attribute name of a flag to indicate the user alias assigned to the
     * identity associated with <code>SAML</code> assertion passed around
     * amongst multiple session instances in a farm.
     */
    public static final String TRANSIENT_USER = "transientUser";

  
    // Advanced SSO Configuration section
    /**
     * Attribute name of URL of the page which collects and validates
     * credential from end user for service provider.
     */
    public static final String LOCAL_AUTH_URL = "localAuthURL";

    /**
     * Attribute name of the URL of the page which prompts end user for
     * enabling identity provider to create an account on service provider that
     * is federated with the identity provider.
     */
    public static final String INTERMEDIATE_URL = "intermediateUrl";

    /**
     * Name of the application logout URL attribute. It is in the hosted set only.
     */
    public static final String APP_LOGOUT_URL = "appLogoutUrl";

    /**
     * Name of the default relay state attribute. It is in the hosted set only.
     */
    public static final String DEFAULT_RELAY_STATE = "defaultRelayState";

    /**
     * Attribute name of implementation class for
     * <code>SPAuthnContextMapper</code> to handling sso
     */
    public static final String SP_ADAPTER = "spAdapter";

    /**
     * Attribute name of environment parameters for
     * <code>SP Adapter</code>.
     */
    public static final String SP_ADAPTER_ENV = "spAdapterEnv";

    /**
     * Do not escape these attr from URL encoding.
     */
    public static final String UNESCAPED_ATTRS = "spUnescapedAttributes";

    /**
     * Enable Attribute Consent
     */
    public static final String ENABLE_ATTR_CONSENT =
        "enableAttributeConsent";

    // SAE URL for this service provider
    /**
     * Attribute name of the URL to which <code>SAE SP</code> gets invoked.
     */
    public static final String SAE_SP_URL = "saeSPUrl";

    /**
     * Attribute name of a flag to indicate the URL to which 
     * <code>SAE SP</code> gets invoked during single logout.
     */
    public static final String SAE_LOGOUT_URL = "saeSPLogoutUrl";

    /**
     * Attribute name of a flag to indicate if IDP proxy is enabled.
     */
    // IDP Proxy Configuration
    public static final String ENABLE_IDP_PROXY = "enableIDPProxy";

    /**
     * Attribute name of a flag which indicates if IDP introduction
     * cookie is to be used if <code>isPassive</code> is <code>true</code>.
     */
    public static final String IDP_PROXY_INTROD = "useIntroductionForIDPProxy";

    /**
     * Attribute name of the maximum number of IDP to be proxied to.
     */
    public static final String IDP_PROXY_COUNT = "idpProxyCount";

    /**
     * Attribute name of a list which lists the entity IDs for the IDPs to be where 
     * proxying will happen.
     */
    public static final String IDP_PROXY_LIST = "idpProxyList";

    /**
     * Shares its value "saeAppSecretList" with the identity provider constant of the same purpose.
     * It is listed as hosted only.
     */
    public static final String SAE_SP_APP_SECRET_LIST = "saeAppSecretList";

    // Attribute name of ECP configuration.
    /**
     * Attribute name of the the implementation class for ECP IDP list
     * finder.
     */
    public static final String ECP_IDP_LIST_FINDER_IMPL =
        "ECPRequestIDPListFinderImpl";

    /**
     * Attribute name of a flag which indicates if IDP list built from the
     * implementation class of <code>ECPRequestIDPListFinder</code> or the
     * list specified in this configuration is complete.
     */
    public static final String ECP_IDP_LIST_GET_COMPLETE = "ECPRequestIDPListGetComplete";

    /**
     * Attribute name of identity provider list configured for
     * <code>ECPRequestIssuerList</code> element.
     */
    public static final String ECP_IDP_LIST = "ECPRequestIDPList";

    // Session synchronization attributes
    /**
     * Attribute name of a flag to indicate if <code>Session</code>
     * synchronization is enabled.
     */
    public static final String SESSION_SYNC_ENABLED = "spSessionSyncEnabled";

    /**
     * RelayState URL List for saml2 post binding and idp init sso
     */
    public static final String RELAY_STATE_URL_LIST = "relayStateUrlList";

    // Single Sign On Proxy Configuration
    /**
     * Attribute name for always single sign on to IDP proxy with specified idp id. 
     * when isPassive is <code>true</code>.
     * 
     */
     public static final String ALWAYS_IDP_PROXY = "alwaysIdpProxy";
   
    /**
     * Attribute name which assumes either of the three values
     * <code>always</code>, <code>never</code>, <code>auto</code> to indicrate
     * that IDP finder is always going to be used to search IDP, to
     * never use IDP finder or to automatically find a value of <code>isPassive</code>
     * in <code>AuthnRequest</code>.
     * 
     */
    public static final String IDP_PROXY_FINDER = "useIDPFinder";

    // Policy Based Protection
    public static final String POLICY_BASED_PROTECTION =
        "policyBasedProtection";
    
    // Description attribute name
    /**
     * Attribute name of entity description.
     */
    public static final String ENTITY_DESCRIPTION = "description";

    /**
     * indicate the classname of third party component responsible for enabling 
     * remote call to modify fedlet environment parameter values.
     */
    public static final String FEDLET_ADAPTER_CLASS = "fedletAdapter";
  
    /**
     * indicate the environment parameter name/value pairing. 
     */
    public static final String FEDLET_ADAPTER_ENV = "fedletAdapterEnv";

    // attribute name for COT
    public static final String COT_LIST = "cotlist";
    /**
     * Name of the SAML2 auth module attribute. Like COT_LIST and ATTR_META_ALIAS, it is added only
     * to the full set, so it counts as unused by both hosted and remote.
     */
    public static final String SAML2_AUTH_MODULE = "saml2AuthModuleName";
    
    /**
     * Every name known to this class: hosted plus remote plus three extra names. A name missing
     * here is never reported as unused.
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
        hosted.add(WANT_POST_RES_SIGNED);
        // Unlike the identity provider class, AUTO_FED_ENABLED and AUTO_FED_ATTR are hosted names
        // here. So they are not reported as unused by hosted.
        hosted.add(WANT_ART_RES_SIGNED);
        hosted.add(WANT_LOGOUT_REQ_SIGNED);
        hosted.add(WANT_LOGOUT_RES_SIGNED);
        hosted.add(WANT_MNI_REQ_SIGNED);
        hosted.add(WANT_MNI_RES_SIGNED);
        hosted.add(WANT_ATTR_ENCRYPTED);
        hosted.add(WANT_ASSERTION_ENCRYPTED);
        hosted.add(WANT_NAMEID_ENCRYPTED);
        hosted.add(DO_NOT_WRITE_FEDERATION_INFO);
        hosted.add(BASIC_AUTH_ON);
        hosted.add(BASIC_AUTH_USER);
        hosted.add(BASIC_AUTH_PASSWORD);
        hosted.add(SIGN_CERT_ALIAS);
        hosted.add(ENCRYPT_CERT_ALIAS);
        hosted.add(AUTHN_CONTEXT_MAPPER);
        hosted.add(AUTHN_CONTEXT_CLASS_REF_MAPPING);
        hosted.add(AUTHN_CONTEXT_COMPARISON);
        hosted.add(INCLUDE_REQUESTED_AUTHN_CONTEXT);
        hosted.add(ASSERTION_TIME_SKEW);
        hosted.add(ATTR_MAP);
        hosted.add(ART_MSG_ENCODE);
        hosted.add(ATTR_MAPPER);
        hosted.add(AUTO_FED_ENABLED);
        hosted.add(AUTO_FED_ATTR);
        hosted.add(ACCOUNT_MAPPER);
        hosted.add(USE_NAMEID);
        hosted.add(TRANSIENT_USER);
        hosted.add(LOCAL_AUTH_URL);
        hosted.add(INTERMEDIATE_URL);
        hosted.add(APP_LOGOUT_URL);
        hosted.add(DEFAULT_RELAY_STATE);
        hosted.add(SP_ADAPTER);
        hosted.add(SP_ADAPTER_ENV);
        hosted.add(SAE_SP_URL);
        hosted.add(SAE_LOGOUT_URL);
        hosted.add(ENABLE_IDP_PROXY);
        hosted.add(IDP_PROXY_INTROD);
        hosted.add(IDP_PROXY_COUNT);
        hosted.add(IDP_PROXY_LIST);
        hosted.add(SAE_SP_APP_SECRET_LIST);
        hosted.add(ECP_IDP_LIST_FINDER_IMPL);
        hosted.add(ECP_IDP_LIST_GET_COMPLETE);
        hosted.add(ECP_IDP_LIST);
        hosted.add(SESSION_SYNC_ENABLED);
        hosted.add(RELAY_STATE_URL_LIST);
        hosted.add(ENTITY_DESCRIPTION);

        // remote attributes
        //
        remote.add(WANT_POST_RES_SIGNED);
        // The remote set holds 30 names, and 21 of them are also hosted. Nine are remote only:
        // SIGNATURE_ALGORITHM, NAMEID_FORMAT_MAP, UNESCAPED_ATTRS, ENABLE_ATTR_CONSENT,
        // ALWAYS_IDP_PROXY, IDP_PROXY_FINDER, POLICY_BASED_PROTECTION and the two fedlet adapter
        // names.
        remote.add(WANT_ART_RES_SIGNED);
        remote.add(WANT_LOGOUT_REQ_SIGNED); 
        remote.add(WANT_LOGOUT_RES_SIGNED); 
        remote.add(WANT_MNI_REQ_SIGNED);
        remote.add(WANT_MNI_RES_SIGNED);
        remote.add(WANT_ATTR_ENCRYPTED);
        remote.add(WANT_ASSERTION_ENCRYPTED);
        remote.add(WANT_NAMEID_ENCRYPTED);
        remote.add(DO_NOT_WRITE_FEDERATION_INFO);
        remote.add(BASIC_AUTH_ON);
        remote.add(BASIC_AUTH_USER);
        remote.add(BASIC_AUTH_PASSWORD);
        remote.add(SIGNATURE_ALGORITHM);
        remote.add(NAMEID_FORMAT_MAP);
        remote.add(ATTR_MAP);
        remote.add(ART_MSG_ENCODE);
        remote.add(UNESCAPED_ATTRS);
        remote.add(ENABLE_ATTR_CONSENT);
        remote.add(SAE_SP_URL);
        remote.add(SAE_LOGOUT_URL);
        remote.add(ENABLE_IDP_PROXY);
        remote.add(IDP_PROXY_INTROD);
        remote.add(IDP_PROXY_COUNT);
        remote.add(IDP_PROXY_LIST);
        remote.add(ALWAYS_IDP_PROXY);
        remote.add(IDP_PROXY_FINDER);
        remote.add(POLICY_BASED_PROTECTION);
        remote.add(FEDLET_ADAPTER_CLASS);
        remote.add(FEDLET_ADAPTER_ENV);

        // The full set must be complete before the copies below. That gives 47 hosted names plus 9
        // remote-only names plus 3 extra names, 59 in all.
        all.addAll(hosted);
        all.addAll(remote);
        // These three names are added directly rather than through hosted or remote, which is what
        // makes them unused by both.
        all.add(ATTR_META_ALIAS);
        all.add(COT_LIST);
        all.add(SAML2_AUTH_MODULE);
        
        // 59 names minus the 47 hosted ones leaves 12: the 9 remote-only names plus the three
        // extra names.
        unusedByHosted = new HashSet<>(all);
        unusedByHosted.removeAll(hosted);

        // 59 names minus the 30 remote ones leaves 29. That covers the 26 hosted-only names and
        // the three extra names.
        unusedByRemote = new HashSet<>(all);
        unusedByRemote.removeAll(remote);
    }

    /**
     * Returns <code>true</code> if attribute name is used by hosted
     * @param attrName Attribute Name
     * @return <code>true</code> if attribute name is used by hosted
     */
    public static boolean isHostedConfig(String attrName) {
        // Returns false for null and for any name this class does not define.
        return hosted.contains(attrName);
    }

    /**
     * Returns <code>true</code> if attribute name is unused by hosted
     * @param attrName Attribute Name
     * @return <code>true</code> if attribute name is unused by hosted
     */
    public static boolean isUnusedConfigByHosted(String attrName) {
        // A name that is neither in the full set nor in hosted returns false from both this method
        // and isHostedConfig. So a false result here does not mean the name is used.
        return unusedByHosted.contains(attrName);
    }

    /**
     * Returns the list of attribute names used by hosted
     * @return the list of attribute names used by hosted
     */
    public static Set<String> getHostedConfigs() {
        // Returns the set itself, not a copy. Changes made by a caller change isHostedConfig
        // results, but not the unused sets, which were computed once at class load.
        return hosted;
    }

    /**
     * Returns <code>true</code> if attribute name is used by remote
     * @param attrName Attribute Name
     * @return <code>true</code> if attribute name is used by remote
     */
    public static boolean isRemoteConfig(String attrName) {
        // Returns false for null and for any name this class does not define.
        return remote.contains(attrName);
    }

    /**
     * Returns <code>true</code> if attribute name is unused by remote
     * @param attrName Attribute Name
     * @return <code>true</code> if attribute name is unused by remote
     */
    public static boolean isUnusedConfigByRemote(String attrName) {
        // Unknown names return false here too, so a false result does not by itself mean the name
        // is remote.
        return unusedByRemote.contains(attrName);
    }

    /**
     * Returns the list of attribute names used by remote
     * @return the list of attribute names used by remote
     */
    public static Set<String> getRemoteConfigs() {
        // Returns the set itself. Caller changes show up in isRemoteConfig but not in
        // unusedByRemote.
        return remote;
    }

}
