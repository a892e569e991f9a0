/*
 * Lists every JSON field of the hosted IdP section with its JSON pointer and whether it lives in
 * metadata or in the hosted IdP config. Each conversion, add and validate method hands this
 * constant to SchemaFieldUtils, so the name, pointer and isMetadata flag set in the constructor
 * are what steer reading and writing. HostedIDPSchema uses these constants in readJson and in the
 * create and update methods, and looks them up by name through getByFieldName.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.EnumSchemaField;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.SchemaFieldUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.EntityConfigSchemaConverter;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.MetadataSchemaConverter;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig.IDPSSOConfig;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.InternalServerErrorException;

/**
 * {@link HostedIDPSchema}のjsonパスをmetaまたはconfigに関連づけるEnum
 */
public enum HostedIDPSchemaField implements EnumSchemaField {
    /**
     * Second argument is the section; the constructor appends the field name, e.g. "/idp/general"
     * becomes "/idp/general/metaAlias". Sections must match the section keys that
     * HostedIDPSchema.readJson writes.
     */
    META_ALIAS("metaAlias", "/idp/general"),
    DISPLAY_NAME("displayName", "/idp/general"),
    TOKEN_ISSUER_NAME("tokenIssuerName", "/idp/general"),
    TOKEN_ISSUER_ENDPOINT("tokenIssuerEndpoint", "/idp/general"),
    SIGN_CERT_ALIAS("signingCertAlias", "/idp/certificateAliases"),
    CLAIM_TYPE_OFFERED("claimTypeOffered", "/idp/claimTypes"),
    NAMEID_FORMAT("nameIdFormat", "/idp/nameIdentifierAndMappings"),
    NAMEID_ATTR("nameIdAttribute", "/idp/nameIdentifierAndMappings"),
    NAME_INCLUDES_DOMAIN("nameIncludesDomain", "/idp/nameIdentifierAndMappings"),
    DOMAIN_ATTR("domainAttribute", "/idp/nameIdentifierAndMappings"),
    UPN_DOMAIN("upnDomain", "/idp/nameIdentifierAndMappings"),
    ACCOUNT_MAPPER("idpAccountMapper", "/idp/accountMapper"),
    ATTR_MAPPER("idpAttributeMapper", "/idp/attributeMapper"),
    ATTR_MAP("attributeMap", "/idp/attributeMapper"),
    ASSERTION_NOT_BEFORE_TIME_SKEW("assertionNotBeforeTimeSkew", "/idp/assertionTime"),
    ASSERTION_EFFECT_TIME("assertionEffectiveTime", "/idp/assertionTime"),
    WREPLY_LIST("wreplyList", "/idp/validWreplyList"),
    ACTIVE_PROFILE_ENABLED("activeRequestorProfileEnabled", "/idp/activeRequestorProfileSettings"),
    AUTH_CLASS("authenticatorClass", "/idp/activeRequestorProfileSettings"),
    ENDPOINT_BASE_URL("endpointBaseUrl", "/idp/activeRequestorProfileSettings"),
    TRUSTED_ADDRESS("trustedAddresses", "/idp/activeRequestorProfileSettings");

    /**
     * Also the key under which converters are stored in the schema's converter maps.
     */
    private String fieldName;
    private String pointer;
    /**
     * False when IDPSSOConfig lists the name as a hosted config attribute, true for every other
     * name.
     */
    private boolean isMetadata;

    /**
     * Example: ASSERTION_EFFECT_TIME gets pointer "/idp/assertionTime/assertionEffectiveTime" and
     * isMetadata from the hosted config check on "assertionEffectiveTime".
     */
    private HostedIDPSchemaField(String fieldName, String sectionPointer) {
        this.fieldName = fieldName;
        this.pointer = sectionPointer + "/" + fieldName;
        this.isMetadata = !IDPSSOConfig.isHostedConfig(fieldName);
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getPointer() {
        return pointer;
    }

    @Override
    public String getSchemaPointer() {
        // Derived from the stored pointer on each call rather than kept as a field.
        return SchemaFieldUtils.convertToSchemaPointer(pointer);
    }

    @Override
    public boolean isMetadata() {
        return isMetadata;
    }

    @Override
    public String asString(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException {
        // Each of the methods from here down passes this constant, so SchemaFieldUtils reads this
        // field's pointer, name and metadata flag.
        return SchemaFieldUtils.asString(this, json, metaSchemaConverters);
    }

    @Override
    public Boolean asBoolean(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException {
        return SchemaFieldUtils.asBoolean(this, json, metaSchemaConverters);
    }

    @Override
    public Integer asInteger(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException {
        return SchemaFieldUtils.asInteger(this, json, metaSchemaConverters);
    }

    @Override
    public List<String> asList(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException {
        return SchemaFieldUtils.asList(this, json, metaSchemaConverters);
    }

    @Override
    public List<String> asAttributeValues(String realm, JsonValue json, Map<String, EntityConfigSchemaConverter> exSchemaConverters)
            throws BadRequestException {
        return SchemaFieldUtils.asAttributeValues(this, realm, json, exSchemaConverters);
    }

    @Override
    public List<Object> asServices(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException, JAXBException {
        return SchemaFieldUtils.asServices(this, json, metaSchemaConverters);
    }

    @Override
    public void addMetadata(Object value, Map<String, MetadataSchemaConverter> metaSchemaConverters, Map<String, Object> result) {
        SchemaFieldUtils.addMetadata(this, value, metaSchemaConverters, result);
    }

    @Override
    public void addConfig(Map<String, List<String>> configMap,  Map<String, EntityConfigSchemaConverter> exSchemaConverters, Map<String, Object> result) {
        SchemaFieldUtils.addConfig(this, configMap, exSchemaConverters, result);
    }

    @Override
    public void validate(String realm, List<String> values,  Map<String, EntityConfigSchemaConverter> exSchemaConverters) throws BadRequestException, InternalServerErrorException {
        SchemaFieldUtils.validate(this, realm, values, exSchemaConverters);
    }

    public static HostedIDPSchemaField getByFieldName(String fieldName) {
        // Linear scan with case-sensitive equals. Field names are distinct across constants, so
        // the first match is the only one. A null or unknown name yields null.
        for (HostedIDPSchemaField field : HostedIDPSchemaField.values()) {
            if (field.getFieldName().equals(fieldName)) {
                return field;
            }
        }
        return null;
    }
}
