/*
 * Base for the IdP and SP role schemas of a WS-Federation entity, turning request JSON into
 * federation metadata elements and into name/value attributes of the role's SSO config. The two
 * converter maps are the shared state. createConverterRecursive fills them from the JSON Schema,
 * keyed by bare field name, and later steps look fields up in exSchemaConverters, so registration
 * has to happen before attributes are built or validated. createAttributeElements builds
 * attributes only for config fields present in the JSON, updateAttributes merges them into an
 * existing list by name, and validateAttributeElements checks imported attributes against the same
 * converters.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import com.sun.identity.wsfederation.common.WSFederationConstants;
import com.sun.identity.wsfederation.jaxb.entityconfig.AttributeElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenType;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenTypesOfferedElement;

import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.EnumSchemaField;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.RoleSchema;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.EntityConfigSchemaConverter;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.EntityConfigSchemaConverters;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.MetadataSchemaConverter;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.MetadataSchemaConverters;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.InternalServerErrorException;

/**
 * WS-FederationエンティティのIdP/SPロールを扱うSchemaクラスの基底。
 * metadataのフィールドはmetaSchemaConverters、config（拡張メタデータの属性）のフィールドは
 * exSchemaConvertersのコンバータで、フィールド名をキーに変換する。
 */
public abstract class WSFedRoleSchema extends RoleSchema {

    /** metadataのフィールドのコンバータ */
    protected final Map<String, MetadataSchemaConverter> metaSchemaConverters = new HashMap<>();

    /** configのフィールドのコンバータ */
    protected final Map<String, EntityConfigSchemaConverter> exSchemaConverters = new HashMap<>();

    /**
     * JSONからロールのメタデータ要素を作成し、{@code element}（FederationElement）に追加する。
     */
    public abstract void createFederationFromJson(ObjectFactory metaFactory, String realm, JsonValue content,
            Object element) throws JAXBException, BadRequestException, CertificateEncodingException;

    /**
     * JSONに含まれるフィールドで、{@code element}（FederationElement）のロールのメタデータ要素を更新する。
     */
    public abstract void updateFederationFromJson(ObjectFactory metaFactory, String realm, JsonValue content,
            Object element) throws JAXBException, BadRequestException, CertificateEncodingException;

    /**
     * JSONに含まれるフィールドで、ロールのSSO設定（拡張メタデータ）を更新する。
     */
    public abstract void updateSSOConfigFromJson(
            com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory, String realm,
            JsonValue content, Object ssoConfig) throws JAXBException, BadRequestException;

    /**
     * フィールド名に対応するフィールドを返す。無い場合はnull。
     */
    protected abstract EnumSchemaField getSchemaField(String fieldName);

    /**
     * boolean項目のデフォルト値を返す。デフォルト値が必要な場合は派生クラスでoverrideすること。
     */
    protected boolean getDefaultBoolean(String key) {
        // Base default of false, passed to the boolean config converter built in
        // createConfigConverter; the key is the bare field name.
        return false;
    }

    /**
     * Integer項目のデフォルト値を返す。デフォルト値が必要な場合は派生クラスでoverrideすること。
     */
    protected int getDefaultInt(String key) {
        // Base default of 0 for config fields whose JSON Schema type is integer or number.
        return 0;
    }

    /**
     * 列挙項目のデフォルト値を返す。デフォルト値が必要な場合は派生クラスでoverrideすること。
     */
    protected String getDefaultChoice(String key) {
        // Null means the enum converter gets no default choice.
        return null;
    }

    /**
     * JSON Schemaのプロパティを辿り、各フィールドのコンバータをJSON Schemaの型から作成する。
     * {@code configNames}に含まれる名前はconfig、その他はmetadataのフィールドになる。
     * 既に登録されているコンバータはそのまま使う。
     *
     * @param properties JSON Schemaの"properties"
     * @param metaConverters metadataのコンバータの登録先
     * @param exConverters configのコンバータの登録先
     * @param configNames configの属性名
     */
    protected void createConverterRecursive(JsonValue properties,
            Map<String, MetadataSchemaConverter> metaConverters,
            Map<String, EntityConfigSchemaConverter> exConverters, Set<String> configNames) {
        // Walks one level of properties and recurses into nested objects, so a field's place in
        // the schema tree does not affect its map key.
        for (String name : properties.keys()) {
            JsonValue property = properties.get(name);
            // A property without a type is handled as a string, which gives a string or password
            // converter.
            String type = property.get("type").defaultTo("string").asString();
            // Object properties are only groups and get no converter themselves. For example, a
            // leaf named metaAlias inside a general group is registered as plain metaAlias, so a
            // leaf name repeated in two groups shares the converter of whichever was met first.
            if ("object".equals(type)) {
                createConverterRecursive(property.get("properties"), metaConverters, exConverters, configNames);
            } else if (configNames.contains(name)) {
                // Converters already in the map are kept, letting pre-registered ones take the
                // place of the generic type-based converter.
                if (!exConverters.containsKey(name)) {
                    exConverters.put(name, createConfigConverter(name, type, property));
                }
            } else if (!metaConverters.containsKey(name)) {
                metaConverters.put(name, createMetadataConverter(type));
            }
        }
    }

    /**
     * JSONに含まれるconfigのフィールドを属性要素にする。JSONに無いフィールドは含まない。
     */
    protected List<AttributeElement> createAttributeElements(
            com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory, String realm,
            JsonValue content) throws JAXBException, BadRequestException {
        // Attributes come out in the order of getSchemaFields, one per config field that yielded
        // values.
        List<AttributeElement> result = new ArrayList<>();
        for (EnumSchemaField field : getSchemaFields()) {
            if (field.isMetadata()) {
                continue;
            }
            List<String> values = field.asAttributeValues(realm, content, exSchemaConverters);
            // Null means the field is absent from the JSON, so no attribute is produced. An empty
            // list still produces an attribute with no values, which updateAttributes then uses to
            // clear a stored value.
            if (values != null) {
                AttributeElement attribute = configFactory.createAttributeElement();
                attribute.setName(field.getFieldName());
                // getValue returns the JAXB live list, so values are added to it rather than set.
                attribute.getValue().addAll(values);
                result.add(attribute);
            }
        }
        return result;
    }

    /**
     * 現在の属性を新しい属性で置き換える。同名の属性は値を置き換え、無い属性は追加する。
     *
     * @param current 現在の属性（直接変更する）
     * @param attributes 新しい属性
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void updateAttributes(List current, List<AttributeElement> attributes) {
        // Linear search by name for each new attribute; every element of current must be an
        // AttributeElement with a non-null name.
        for (AttributeElement attribute : attributes) {
            AttributeElement existing = null;
            for (Object o : current) {
                if (((AttributeElement) o).getName().equals(attribute.getName())) {
                    existing = (AttributeElement) o;
                    break;
                }
            }
            if (existing == null) {
                // Names not yet present are appended at the end.
                current.add(attribute);
            } else {
                // Values are replaced in place so the existing element keeps its position; an
                // empty new list leaves the attribute present with no values.
                existing.getValue().clear();
                existing.getValue().addAll(attribute.getValue());
            }
        }
    }

    /**
     * インポートされた属性の値を検証する。configのフィールドでない属性は検証しない。
     *
     * @param realm レルム
     * @param attributes 属性
     * @throws BadRequestException 値が不正な場合
     * @throws InternalServerErrorException フィールドにコンバータが無い場合
     */
    @SuppressWarnings("rawtypes")
    public void validateAttributeElements(String realm, List attributes)
            throws BadRequestException, InternalServerErrorException {
        for (Object o : attributes) {
            AttributeElement attribute = (AttributeElement) o;
            EnumSchemaField field = getSchemaField(attribute.getName());
            // Attributes with unknown names, or belonging to metadata fields, pass without any
            // check.
            if (field != null && !field.isMetadata()) {
                field.validate(realm, attribute.getValue(), exSchemaConverters);
            }
        }
    }

    /**
     * SAML 1.1トークンを提供するTokenTypesOffered要素を作成する。
     */
    protected TokenTypesOfferedElement createTokenTypesOffered(ObjectFactory metaFactory) throws JAXBException {
        // Builds one TokenType whose Uri is the SAML 1.1 constant and wraps it in a new
        // TokenTypesOffered element.
        TokenTypesOfferedElement tokenTypesOffered = metaFactory.createTokenTypesOfferedElement();
        TokenType tokenType = metaFactory.createTokenType();
        tokenType.setUri(WSFederationConstants.URN_OASIS_NAMES_TC_SAML_11);
        tokenTypesOffered.getTokenType().add(tokenType);
        return tokenTypesOffered;
    }

    private EntityConfigSchemaConverter createConfigConverter(String name, String type, JsonValue property) {
        // An enum list takes priority over the type, so an enum field gets a choice converter with
        // the subclass default choice.
        if (property.isDefined("enum")) {
            return EntityConfigSchemaConverters.createEnumConverter(property.get("enum").asList(),
                    getDefaultChoice(name));
        }
        switch (type) {
        case "boolean":
            return EntityConfigSchemaConverters.createBooleanConverter(getDefaultBoolean(name));
        case "integer":
        // JSON Schema number is converted like integer.
        case "number":
            return EntityConfigSchemaConverters.createIntegerConverter(getDefaultInt(name));
        case "array":
            return EntityConfigSchemaConverters.createListConverter();
        default:
            // An absent format gives null from asString, which the literal-first equals treats as
            // no match, so a plain string converter is used.
            return "password".equals(property.get("format").asString())
                    ? EntityConfigSchemaConverters.createPasswordConverter()
                    : EntityConfigSchemaConverters.createStringConverter();
        }
    }

    /**
     * Metadata converters carry no defaults and ignore enum and format, choosing by type only,
     * with unknown or missing types handled as strings.
     */
    private MetadataSchemaConverter createMetadataConverter(String type) {
        switch (type) {
        case "boolean":
            return MetadataSchemaConverters.createBooleanConverter();
        case "integer":
        case "number":
            return MetadataSchemaConverters.createIntegerConverter();
        case "array":
            return MetadataSchemaConverters.createListConverter();
        default:
            return MetadataSchemaConverters.createStringConverter();
        }
    }
}
