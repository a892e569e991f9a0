/*
 * Declares what each role's field enum must provide: where the field sits in the entity JSON and
 * in the JSON Schema, whether it is stored in the federation metadata or in the extended config,
 * and how its value is converted in both directions. The as* methods read a value out of request
 * JSON with converters looked up by field name. addMetadata and addConfig go the other way,
 * putting a stored value into a section map for a response. SchemaFieldUtils offers static methods
 * of the same shapes that take the field as their first argument.
 */
package jp.co.obnodex.openam.federation.rest.common.entities.schema;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.EntityConfigSchemaConverter;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.MetadataSchemaConverter;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.InternalServerErrorException;

/**
 * ロールのJSONのフィールドをmetadataまたはconfigに関連づけるEnumのインターフェース。
 */
public interface EnumSchemaField {

    /**
     * フィールド名を返す。metadataではコンバータのキー、configでは属性名になる。
     *
     * @return フィールド名
     */
    String getFieldName();

    /**
     * エンティティのJSON中のフィールドのJSONポインタ（例: "/idp/general/metaAlias"）を返す。
     *
     * @return JSONポインタ
     */
    String getPointer();

    /**
     * JSON Schema中のフィールドのJSONポインタを返す。
     *
     * @return JSON Schemaポインタ
     */
    String getSchemaPointer();

    /**
     * metadataに格納されるフィールドか判定する。
     *
     * @return metadataの場合はtrue、configの場合はfalse
     */
    boolean isMetadata();

    /**
     * The metadata readers take the metadata converter map and report bad input as
     * BadRequestException.
     */
    String asString(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException;

    Boolean asBoolean(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException;

    Integer asInteger(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException;

    List<String> asList(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException;

    /**
     * This reader takes the realm and the config converter map and yields the attribute value list
     * for the extended config.
     */
    List<String> asAttributeValues(String realm, JsonValue json,
            Map<String, EntityConfigSchemaConverter> exSchemaConverters) throws BadRequestException;

    /**
     * asServices may also throw JAXBException while building JAXB service elements.
     */
    List<Object> asServices(JsonValue json, Map<String, MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException, JAXBException;

    void addMetadata(Object value, Map<String, MetadataSchemaConverter> metaSchemaConverters,
            Map<String, Object> result);

    void addConfig(Map<String, List<String>> configMap,
            Map<String, EntityConfigSchemaConverter> exSchemaConverters, Map<String, Object> result);

    void validate(String realm, List<String> values, Map<String, EntityConfigSchemaConverter> exSchemaConverters)
            throws BadRequestException, InternalServerErrorException;
}
