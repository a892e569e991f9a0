/*
 * Holds the conversion logic shared by the EnumSchemaField implementations. Each reader fetches
 * the field's value from the entity JSON by its pointer, looks up a converter by the field name,
 * and turns an IllegalArgumentException from that converter into a BadRequestException that names
 * the field. The writers go the other way: they convert a stored metadata object or a config
 * attribute list to JSON and put it into a section map under the field name. validate checks
 * imported config values with the same converters.
 */
package jp.co.obnodex.openam.federation.rest.common.entities.schema;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.EntityConfigSchemaConverter;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.MetadataSchemaConverter;

import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.InternalServerErrorException;

/**
 * {@link EnumSchemaField}の変換処理。フィールドの値はポインタで取り出し、フィールド名で引いたコンバータで変換する。
 * JSONにフィールドが無い場合、コンバータにはnullが渡される（変更なし）。
 */
public class SchemaFieldUtils {

    /**
     * エンティティのJSONポインタをJSON Schemaのポインタに変換する。
     * 例: "/idp/general/metaAlias" は "/properties/idp/properties/general/properties/metaAlias" になる。
     *
     * @param pointer エンティティのJSONポインタ
     * @return JSON Schemaのポインタ
     */
    public static String convertToSchemaPointer(String pointer) {
        // Every slash is replaced, including the leading one, so the pointer must start with "/"
        // to gain the leading "properties" segment. An empty pointer stays empty.
        return pointer.replace("/", "/properties/");
    }

    public static String asString(EnumSchemaField field, JsonValue json,
            Map<String, MetadataSchemaConverter> converters) throws BadRequestException {
        try {
            // Only IllegalArgumentException is translated here; any other exception propagates
            // unchanged.
            return converters.get(field.getFieldName()).asString(get(field, json));
        } catch (IllegalArgumentException e) {
            throw badRequest(field, e);
        }
    }

    public static Boolean asBoolean(EnumSchemaField field, JsonValue json,
            Map<String, MetadataSchemaConverter> converters) throws BadRequestException {
        try {
            return converters.get(field.getFieldName()).asBoolean(get(field, json));
        } catch (IllegalArgumentException e) {
            throw badRequest(field, e);
        }
    }

    public static Integer asInteger(EnumSchemaField field, JsonValue json,
            Map<String, MetadataSchemaConverter> converters) throws BadRequestException {
        try {
            return converters.get(field.getFieldName()).asInteger(get(field, json));
        } catch (IllegalArgumentException e) {
            throw badRequest(field, e);
        }
    }

    public static List<String> asList(EnumSchemaField field, JsonValue json,
            Map<String, MetadataSchemaConverter> converters) throws BadRequestException {
        try {
            return converters.get(field.getFieldName()).asList(get(field, json));
        } catch (IllegalArgumentException e) {
            throw badRequest(field, e);
        }
    }

    public static List<String> asAttributeValues(EnumSchemaField field, String realm, JsonValue json,
            Map<String, EntityConfigSchemaConverter> converters) throws BadRequestException {
        try {
            // Config fields go through fromJson with the realm rather than through a typed reader.
            // The result is the attribute value list for the extended config.
            return converters.get(field.getFieldName()).fromJson(realm, get(field, json));
        } catch (IllegalArgumentException e) {
            throw badRequest(field, e);
        }
    }

    public static List<Object> asServices(EnumSchemaField field, JsonValue json,
            Map<String, MetadataSchemaConverter> converters) throws BadRequestException, JAXBException {
        try {
            // JAXBException from building the service elements is not caught here and reaches the
            // caller.
            return converters.get(field.getFieldName()).asServices(get(field, json));
        } catch (IllegalArgumentException e) {
            throw badRequest(field, e);
        }
    }

    /**
     * metadataの値をJSONに変換して{@code result}にフィールド名で格納する。
     */
    public static void addMetadata(EnumSchemaField field, Object value,
            Map<String, MetadataSchemaConverter> converters, Map<String, Object> result) {
        // The converter receives the metadata value as given, which may be null, e.g. when there
        // is no metaAlias.
        result.put(field.getFieldName(), converters.get(field.getFieldName()).toJson(value));
    }

    /**
     * configの属性値をJSONに変換して{@code result}にフィールド名で格納する。
     */
    public static void addConfig(EnumSchemaField field, Map<String, List<String>> configMap,
            Map<String, EntityConfigSchemaConverter> converters, Map<String, Object> result) {
        // The config map is keyed by the same field name, so an attribute that is absent from the
        // map reaches the converter as null.
        result.put(field.getFieldName(), converters.get(field.getFieldName()).toJson(configMap.get(field.getFieldName())));
    }

    /**
     * インポートされた属性値を検証する。
     *
     * @throws BadRequestException 値が不正な場合
     * @throws InternalServerErrorException フィールドにコンバータが無い場合
     */
    public static void validate(EnumSchemaField field, String realm, List<String> values,
            Map<String, EntityConfigSchemaConverter> converters)
            throws BadRequestException, InternalServerErrorException {
        EntityConfigSchemaConverter converter = converters.get(field.getFieldName());
        // Unlike the readers, validate checks for a missing converter and reports it as
        // InternalServerErrorException rather than calling a method on null.
        if (converter == null) {
            throw new InternalServerErrorException("No converter for " + field.getFieldName());
        }
        try {
            converter.validateImportedValues(realm, values);
        } catch (IllegalArgumentException e) {
            throw badRequest(field, e);
        }
    }

    private static JsonValue get(EnumSchemaField field, JsonValue json) {
        // With a pointer, JsonValue.get yields null when the path is absent; the converters read
        // that null as no change.
        return json.get(new JsonPointer(field.getPointer()));
    }

    private static BadRequestException badRequest(EnumSchemaField field, IllegalArgumentException e) {
        // Example: the converter message "Invalid value" for the field "metaAlias" becomes
        // "Invalid value: 'metaAlias'", and the original exception is kept as the cause.
        return new BadRequestException(e.getMessage() + ": '" + field.getFieldName() + "'", e);
    }
}
