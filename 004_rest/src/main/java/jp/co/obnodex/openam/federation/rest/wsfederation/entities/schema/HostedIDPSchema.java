/*
 * Maps the "/idp" section of a hosted WS-Federation identity provider between REST JSON and two
 * stores: the FederationElement metadata and the IDPSSOConfigElement config attributes. The
 * constructor fills two converter maps keyed by field name, metaSchemaConverters for metadata
 * fields and exSchemaConverters for config fields. Every read and write below passes the matching
 * map to a HostedIDPSchemaField constant. readJson groups values into named sections,
 * createFederationFromJson and updateFederationFromJson write the signing key, issuer name,
 * endpoint and claim types into the metadata, and updateSSOConfigFromJson writes the meta alias
 * and config attributes.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import com.sun.identity.wsfederation.common.WSFederationConstants;
import com.sun.identity.wsfederation.jaxb.entityconfig.AttributeElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.IDPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerNameElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenSigningKeyInfoElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.UriNamedClaimTypesOfferedElement;
import com.sun.identity.wsfederation.jaxb.wsse.SecurityTokenReferenceElement;
import com.sun.identity.wsfederation.jaxb.xmlsig.X509DataElement;
import com.sun.identity.wsfederation.jaxb.xmlsig.X509DataType;
import com.sun.identity.wsfederation.key.KeyUtil;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.EnumSchemaField;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig.IDPSSOConfig;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.CertAliasConverter;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.IDPTokenIssuerEndpoint;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.IDPTokenIssuerName;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.UriNamedClaimTypesOffered;

import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.openam.utils.StringUtils;

/**
 * {@link WSFedRoleSchema}の実装であり、hosted IdPの"/idp"配下を扱う。
 */
public class HostedIDPSchema extends WSFedRoleSchema {
    /**
     * コンストラクタとして、{@link CertAliasConverter}をexSchemaConvertersに設定し、各フィールドのconverterをmetaSchemaConvertersに設定する。
     */
    public HostedIDPSchema(JsonValue jsonSchema) {
        // Keys here are the same strings as the HostedIDPSchemaField field names, so each
        // converter is found under the name the enum constant carries when the map is handed to
        // SchemaFieldUtils.
        metaSchemaConverters.put("tokenIssuerName", new IDPTokenIssuerName());
        metaSchemaConverters.put("tokenIssuerEndpoint", new IDPTokenIssuerEndpoint());
        metaSchemaConverters.put("claimTypeOffered", new UriNamedClaimTypesOffered());
        exSchemaConverters.put("signingCertAlias", new CertAliasConverter());
        // Walks the schema subtree at "/properties/idp/properties" to fill both maps for the
        // remaining fields, using the hosted config names from IDPSSOConfig.
        createConverterRecursive(jsonSchema.get(new JsonPointer("/properties/idp/properties")), metaSchemaConverters, exSchemaConverters,
            IDPSSOConfig.getHostedConfigs());
    }

    @Override
    public void readJson(Object entityDescriptor, String metaAlias, Map<String, List<String>> configMap, JsonValue content) {
        // Each section is a LinkedHashMap so fields keep the order they are added in here. The
        // section keys must match the section pointers in HostedIDPSchemaField (e.g. "general" for
        // "/idp/general/metaAlias"), or JSON written here would not be found by the same fields on
        // input.
        JsonValue idp = JsonValue.json(JsonValue.object());
        FederationElement fedElement = (FederationElement) entityDescriptor;

        Map<String, Object> general = new LinkedHashMap<>();
        // metaAlias comes from the argument rather than from the metadata or configMap.
        HostedIDPSchemaField.META_ALIAS.addMetadata(metaAlias, metaSchemaConverters, general);
        HostedIDPSchemaField.DISPLAY_NAME.addConfig(configMap, exSchemaConverters, general);
        HostedIDPSchemaField.TOKEN_ISSUER_NAME.addMetadata(fedElement, metaSchemaConverters, general);
        HostedIDPSchemaField.TOKEN_ISSUER_ENDPOINT.addMetadata(fedElement, metaSchemaConverters, general);
        idp.put("general", general);

        Map<String, Object> certificateAliases = new LinkedHashMap<>();
        HostedIDPSchemaField.SIGN_CERT_ALIAS.addConfig(configMap, exSchemaConverters, certificateAliases);
        idp.put("certificateAliases", certificateAliases);

        Map<String, Object> claimTypes = new LinkedHashMap<>();
        HostedIDPSchemaField.CLAIM_TYPE_OFFERED.addMetadata(fedElement, metaSchemaConverters, claimTypes);
        idp.put("claimTypes", claimTypes);

        Map<String, Object> nameIdentifierAndMappings = new LinkedHashMap<>();
        HostedIDPSchemaField.NAMEID_FORMAT.addConfig(configMap, exSchemaConverters, nameIdentifierAndMappings);
        HostedIDPSchemaField.NAMEID_ATTR.addConfig(configMap, exSchemaConverters, nameIdentifierAndMappings);
        HostedIDPSchemaField.NAME_INCLUDES_DOMAIN.addConfig(configMap, exSchemaConverters, nameIdentifierAndMappings);
        HostedIDPSchemaField.DOMAIN_ATTR.addConfig(configMap, exSchemaConverters, nameIdentifierAndMappings);
        HostedIDPSchemaField.UPN_DOMAIN.addConfig(configMap, exSchemaConverters, nameIdentifierAndMappings);
        idp.put("nameIdentifierAndMappings", nameIdentifierAndMappings);

        Map<String, Object> accountMapper = new LinkedHashMap<>();
        HostedIDPSchemaField.ACCOUNT_MAPPER.addConfig(configMap, exSchemaConverters, accountMapper);
        idp.put("accountMapper", accountMapper);

        Map<String, Object> attributeMapper = new LinkedHashMap<>();
        HostedIDPSchemaField.ATTR_MAPPER.addConfig(configMap, exSchemaConverters, attributeMapper);
        HostedIDPSchemaField.ATTR_MAP.addConfig(configMap, exSchemaConverters, attributeMapper);
        idp.put("attributeMapper", attributeMapper);

        Map<String, Object> assertionTime = new LinkedHashMap<>();
        HostedIDPSchemaField.ASSERTION_NOT_BEFORE_TIME_SKEW.addConfig(configMap, exSchemaConverters, assertionTime);
        HostedIDPSchemaField.ASSERTION_EFFECT_TIME.addConfig(configMap, exSchemaConverters, assertionTime);
        idp.put("assertionTime", assertionTime);

        Map<String, Object> validWreplyList = new LinkedHashMap<>();
        HostedIDPSchemaField.WREPLY_LIST.addConfig(configMap, exSchemaConverters, validWreplyList);
        idp.put("validWreplyList", validWreplyList);

        Map<String, Object> activeRequestorProfileSettings = new LinkedHashMap<>();
        HostedIDPSchemaField.ACTIVE_PROFILE_ENABLED.addConfig(configMap, exSchemaConverters, activeRequestorProfileSettings);
        HostedIDPSchemaField.AUTH_CLASS.addConfig(configMap, exSchemaConverters, activeRequestorProfileSettings);
        HostedIDPSchemaField.ENDPOINT_BASE_URL.addConfig(configMap, exSchemaConverters, activeRequestorProfileSettings);
        HostedIDPSchemaField.TRUSTED_ADDRESS.addConfig(configMap, exSchemaConverters, activeRequestorProfileSettings);
        idp.put("activeRequestorProfileSettings", activeRequestorProfileSettings);

        // getObject unwraps the built JsonValue so a plain map is stored under "idp".
        content.put("idp", idp.getObject());
    }

    @Override
    public boolean hasField(JsonValue content) {
        // True whenever the key exists, even if its value is null; hasTarget is the stricter
        // check, so {"idp": null} gives hasField true but hasTarget false.
        return content.isDefined("idp");
    }

    @Override
    public boolean hasTarget(JsonValue content) {
        JsonValue idpJson = content.get("idp");
        return idpJson.isNotNull();
    }

    @Override
    public void createFederationFromJson(ObjectFactory metaFactory, String realm, JsonValue content, Object element)
            throws JAXBException, BadRequestException, CertificateEncodingException {
        FederationElement fedElement = (FederationElement) element;
        // Collected first and inserted together at index 0, so the new children lead the list in
        // this order: signing key info, issuer name, issuer endpoint, claim types.
        List<Object> newElements = new ArrayList<>();

        // The signing certificate is optional; when several aliases are given only the first is
        // used.
        List<String> signingCertAlias = HostedIDPSchemaField.SIGN_CERT_ALIAS.asAttributeValues(realm, content, exSchemaConverters);
        if (signingCertAlias != null && !signingCertAlias.isEmpty()) {
            newElements.add(createTokenSigningKeyInfo(metaFactory, signingCertAlias.get(0)));
        }

        // Issuer name, issuer endpoint and claim types are required; a null or empty result
        // rejects the request and only the first element of each is kept.
        List<Object> tokenIssuerNames = HostedIDPSchemaField.TOKEN_ISSUER_NAME.asServices(content, metaSchemaConverters);
        if (tokenIssuerNames == null || tokenIssuerNames.isEmpty()) {
            throw new BadRequestException("tokenIssuerName is not specified");
        } else {
            newElements.add(tokenIssuerNames.get(0));
        }

        List<Object> tokenIssuerEndpoints = HostedIDPSchemaField.TOKEN_ISSUER_ENDPOINT.asServices(content, metaSchemaConverters);
        if (tokenIssuerEndpoints == null || tokenIssuerEndpoints.isEmpty()) {
            throw new BadRequestException("tokenIssuerEndpoint is not specified");
        } else {
            newElements.add(tokenIssuerEndpoints.get(0));
        }

        // Appended directly to the end of the list instead of going through newElements, so it
        // ends up after any existing children. Because this happens before the claim-type check, a
        // rejected request has already added it to the element.
        fedElement.getAny().add(createTokenTypesOffered(metaFactory));

        List<Object> claimTypes = HostedIDPSchemaField.CLAIM_TYPE_OFFERED.asServices(content, metaSchemaConverters);
        if (claimTypes == null || claimTypes.isEmpty()) {
            throw new BadRequestException("claimTypeOffered is not specified");
        } else{
            newElements.add(claimTypes.get(0));
        }

        // Example: with existing children [X], the list is [X, tokenTypes] before this call and
        // [keyInfo, name, endpoint, claims, X, tokenTypes] after it.
        fedElement.getAny().addAll(0, newElements);
    }

    @Override
    public void updateFederationFromJson(ObjectFactory metaFactory, String realm, JsonValue content, Object element)
            throws JAXBException, BadRequestException, CertificateEncodingException {
        FederationElement fedElement = (FederationElement) element;

        // A null result leaves the signing key info untouched, an empty list removes it, and a
        // non-empty list replaces it with one built from the first alias at index 0.
        List<String> signingCertAlias = HostedIDPSchemaField.SIGN_CERT_ALIAS.asAttributeValues(realm, content, exSchemaConverters);
        if (signingCertAlias != null) {
            fedElement.getAny().remove(WSFederationMetaUtils.getTokenSigningKeyInfoElement(fedElement));
            if (!signingCertAlias.isEmpty()) {
                fedElement.getAny().add(0, createTokenSigningKeyInfo(metaFactory, signingCertAlias.get(0)));
            }
        }

        // Issuer name may be changed but not removed. Only the value is copied into the existing
        // element, so that element keeps its place in the list.
        List<Object> tokenIssuerNames = HostedIDPSchemaField.TOKEN_ISSUER_NAME.asServices(content, metaSchemaConverters);
        if (tokenIssuerNames != null) {
            if (tokenIssuerNames.isEmpty()) {
                throw new BadRequestException("tokenIssuerName cannot be deleted");
            } else {
                TokenIssuerNameElement current = WSFederationMetaUtils.getTokenIssuerNameElement(fedElement);
                TokenIssuerNameElement newElement = (TokenIssuerNameElement) tokenIssuerNames.get(0);
                current.setValue(newElement.getValue());
            }
        }

        List<Object> tokenIssuerEndpoints = HostedIDPSchemaField.TOKEN_ISSUER_ENDPOINT.asServices(content, metaSchemaConverters);
        if (tokenIssuerEndpoints != null) {
            if (tokenIssuerEndpoints.isEmpty()) {
                throw new BadRequestException("tokenIssuerEndpoint cannot be deleted");
            } else {
                // As with the issuer name, only the address is copied and the existing endpoint
                // element stays in place.
                TokenIssuerEndpointElement current = WSFederationMetaUtils.getTokenIssuerEndpointElement(fedElement);
                TokenIssuerEndpointElement newElement = (TokenIssuerEndpointElement) tokenIssuerEndpoints.get(0);
                current.setAddress(newElement.getAddress());
            }
        }

        List<Object> claimTypes = HostedIDPSchemaField.CLAIM_TYPE_OFFERED.asServices(content, metaSchemaConverters);
        if (claimTypes != null) {
            if (claimTypes.isEmpty()) {
                throw new BadRequestException("claimTypeOffered cannot be deleted");
            } else {
                UriNamedClaimTypesOfferedElement current = WSFederationMetaUtils.getUriNamedClaimTypesOfferedElement(fedElement);
                UriNamedClaimTypesOfferedElement newElement = (UriNamedClaimTypesOfferedElement) claimTypes.get(0);
                // The claim types are replaced as a whole: the old list is cleared and every claim
                // type from the first new element is added.
                current.getClaimType().clear();
                current.getClaimType().addAll(newElement.getClaimType());
            }
        }
    }

    @Override
    public void updateSSOConfigFromJson(com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory, String realm,
                                        JsonValue content, Object ssoConfig) throws JAXBException, BadRequestException {
        IDPSSOConfigElement idpssoConfig = (IDPSSOConfigElement) ssoConfig;

        // StringUtils.isEmpty rejects both a missing and an empty metaAlias before anything is
        // written to the config element.
        String metaAlias = HostedIDPSchemaField.META_ALIAS.asString(content, metaSchemaConverters);
        if (StringUtils.isEmpty(metaAlias)) {
            throw new BadRequestException("metaAlias is not specified");
        }
        idpssoConfig.setMetaAlias(metaAlias);

        // Attributes built from the JSON are passed to updateAttributes together with the config
        // element's own attribute list.
        List<AttributeElement> attributes = createAttributeElements(configFactory, realm, content);
        updateAttributes(idpssoConfig.getAttribute(), attributes);
    }

    @Override
    protected String getDefaultChoice(String key) {
        // Only nameIdFormat has a default choice, the first entry of
        // WSFederationConstants.NAMED_CLAIM_TYPES; every other key gets null.
        switch (key) {
            case "nameIdFormat":
                return WSFederationConstants.NAMED_CLAIM_TYPES[0];
            default:
                return null;
        }
    }

    @Override
    protected int getDefaultInt(String key) {
        // Both assertion time fields default to 600; any other key gets 0.
        switch (key) {
            case "assertionNotBeforeTimeSkew":
                return 600;
            case "assertionEffectiveTime":
                return 600;
            default:
                return 0;
        }
    }

    @Override
    protected EnumSchemaField[] getSchemaFields() {
        // Gives the base class every field constant, and the next method a lookup by name that
        // returns null for unknown names.
        return HostedIDPSchemaField.values();
    }

    @Override
    protected EnumSchemaField getSchemaField(String fieldName) {
        return HostedIDPSchemaField.getByFieldName(fieldName);
    }

    private TokenSigningKeyInfoElement createTokenSigningKeyInfo(ObjectFactory metaFactory, String alias)
            throws JAXBException, CertificateEncodingException {
        // Builds the nesting TokenSigningKeyInfo, SecurityTokenReference, X509Data,
        // X509Certificate. The certificate for the alias comes from the key provider, and
        // getEncoded supplies its bytes, which is where CertificateEncodingException can arise.
        com.sun.identity.wsfederation.jaxb.wsse.ObjectFactory secextObjFactory = new com.sun.identity.wsfederation.jaxb.wsse.ObjectFactory();
        com.sun.identity.wsfederation.jaxb.xmlsig.ObjectFactory dsObjectFactory = new com.sun.identity.wsfederation.jaxb.xmlsig.ObjectFactory();
        TokenSigningKeyInfoElement result = metaFactory.createTokenSigningKeyInfoElement();
        SecurityTokenReferenceElement securityTokenReference = secextObjFactory.createSecurityTokenReferenceElement();
        X509DataElement x509Data = dsObjectFactory.createX509DataElement();
        X509DataType.X509Certificate x509Cert = dsObjectFactory.createX509DataTypeX509Certificate();
        x509Cert.setValue(KeyUtil.getKeyProviderInstance().getX509Certificate(alias).getEncoded());
        x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(x509Cert);
        securityTokenReference.getAny().add(x509Data);
        result.setSecurityTokenReference(securityTokenReference);
        return result;
    }
}
