/*
 * Schema base for entities that carry an identity-provider role and a service-provider role. Each
 * role is described by a role schema that a subclass stores. checkJsonKeys screens the top-level
 * keys of a request body and hands the idp and sp objects to the matching role schema.
 * getJsonSchema loads the subclass's schema file, localizes every string title and description
 * through a resource bundle, then lets the subclass apply realm-specific changes. Subclasses call
 * replaceEnumTitles to add localized display names for enum values.
 */
package jp.co.obnodex.openam.federation.rest.common.entities.schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.InternalServerErrorException;
import org.forgerock.openam.utils.IOUtils;
import org.forgerock.openam.utils.JsonValueBuilder;

/**
 * IdP/SPロールを持つエンティティ向けSchemaクラスの基底。
 */
public abstract class SystemEntitySchema<T extends RoleSchema> {

    /**
     * Base name of the bundle looked up per locale in getJsonSchema. If no bundle of this name
     * exists, ResourceBundle.getBundle throws MissingResourceException, which is unchecked and is
     * not caught here.
     */
    private static final String I18N_FILE = "federationSchemaI18n";

    /**
     * Set by subclasses. checkJsonKeys dereferences it whenever the body has an idp key, and
     * dereferences spSchema the same way for sp.
     */
    protected T idpSchema;

    protected T spSchema;

    /**
     * Identity Provider role Schemaを返します。
     *
     * @return Identity provider role Schemaを返します。
     */
    public T getIdpSchema() {
        return idpSchema;
    }

    /**
     * Service Provider role Schemaを返します。
     *
     * @return Service Provider role Schemaを返します。
     */
    public T getSpSchema() {
        return spSchema;
    }

    /**
     * Only entityID, _id, idp and sp are allowed at top level, so {"entityID":"x","foo":1} fails
     * on foo. The values of idp and sp must be a JSON object or JSON null, and either form goes to
     * the role schema. The try also covers the role schemas' own checks, so their
     * IllegalArgumentException reaches the client as a bad request.
     */
    public void checkJsonKeys(JsonValue content) throws BadRequestException {
        try {
            Set<String> keys = content.keys();
            for (String key : keys) {
                switch (key) {
                case "entityID":
                case "_id":
                    continue;
                case "idp":
                    JsonValue idpContent = content.get(key);
                    if (!idpContent.isMap() && !idpContent.isNull()) {
                        throw new IllegalArgumentException("Invalid field value syntax: 'idp'");
                    }
                    this.idpSchema.checkJsonKeys(idpContent);
                    continue;
                case "sp":
                    JsonValue spContent = content.get(key);
                    if (!spContent.isMap() && !spContent.isNull()) {
                        throw new IllegalArgumentException("Invalid field value syntax: 'sp'");
                    }
                    this.spSchema.checkJsonKeys(spContent);
                    continue;
                default:
                    throw new IllegalArgumentException("Invalid field is specified");
                }
            }
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    /**
     * JSON Schemaを返す。
     *
     * @param realm レルム
     * @param locale ログインユーザのLocale
     *
     * @return JSON Schema
     *
     * @throws InternalServerErrorException ファイル読み込みでエラーが発生した時
     */
    public JsonValue getJsonSchema(String realm, Locale locale) throws InternalServerErrorException {
        try {
            // Class.getResourceAsStream resolves the subclass's file name relative to the concrete
            // subclass's package unless the name starts with a slash.
            String schema = IOUtils.readStream(this.getClass().getResourceAsStream(getJsonSchemaFileName()));
            JsonValue jsonSchema = JsonValueBuilder.toJsonValue(schema);

            //jsonSchema中のtitle, descriptionの表示文字列を置き換え
            ResourceBundle schemaI18n = ResourceBundle.getBundle(I18N_FILE, locale);
            // Titles and descriptions are localized before the realm-specific step, so a subclass
            // sees the translated text and may overwrite it.
            replaceFieldsRecursive(schemaI18n, "title", jsonSchema);
            replaceFieldsRecursive(schemaI18n, "description", jsonSchema);

            //各HUBごとのパラメータを設定
            replaceLocationSpecificSchemaFields(realm, schemaI18n, jsonSchema);
            return jsonSchema;
        } catch (IOException e) {
            throw new InternalServerErrorException("Internal Server Error", e);
        }
    }

    /**
     * 使用するjsonSchemaファイル名を取得する。
     *
     * @return json型のschemaファイル名
     */
    protected abstract String getJsonSchemaFileName();

    /**
     * propertyファイルのキーを取得する。
     *
     * @param jsonPointer 対象フィールドを含むオブジェクトのJSONポインタ文字列
     * @param fieldName フィールド名
     *
     * @return {@code fieldName}に対応したpropertyファイルキー
     */
    protected abstract String getPropertyKey(String jsonPointer, String fieldName);

    /**
     * 各HUBごとのパラメータを設定する。
     *
     * @param realm レルム
     * @param schemaI18n 日本語・英語スキーマ
     * @param jsonSchema json型のschema
     */
    protected abstract void replaceLocationSpecificSchemaFields(String realm,
        ResourceBundle schemaI18n,
        JsonValue jsonSchema);

    /**
     * 列挙の表示名を取得するpropertyファイルキーのプレフィックスを返す。
     *
     * @return propertyファイルキーのプレフィックス
     */
    protected abstract String getChoicesPrefix();

    /*
     * 列挙名を表示名で置き換える。
     *
     * @param schemaField 置き換え対象のフィールド。
     * @param propPrefix スキーマポインタに付加するパスのプレフィックス。
     * @param schemaI18n 日本語・英語スキーマ
     * @param jsonSchema json型のschema
     */
    protected void replaceEnumTitles(EnumSchemaField schemaField,
        String propPrefix, ResourceBundle schemaI18n, JsonValue jsonSchema) {

        if (propPrefix == null) {
            propPrefix = "";
        }

        //enum内のオブジェクトを取得
        JsonValue enumJson = jsonSchema.get(new JsonPointer(
        schemaField.getSchemaPointer() +
        String.join("/", propPrefix, "enum")));

        // With field name "binding" and propPrefix "/items", the enum is read at the field pointer
        // plus "/items/enum". base then becomes getChoicesPrefix() + "binding.items.", and each
        // value v is looked up as base + v. With no prefix, the key is getChoicesPrefix() +
        // "binding." + v.
        List<String> enumTitles = new ArrayList<>();
        String base = getChoicesPrefix() + schemaField.getFieldName() + ".";
        if (!propPrefix.isEmpty()) {
            base += propPrefix.substring(propPrefix.lastIndexOf("/") + 1) + ".";
        }
        // Titles keep the enum order, so each title lines up with its value. A value with no
        // bundle entry is shown as itself, which needs the entry to be a String for the cast.
        for (Object key : enumJson.asList()) {
            // 日本語 or 英語にちゃんと存在する
            if (schemaI18n.containsKey(base + key)) {
                enumTitles.add(schemaI18n.getString(base + key));
            } else {
                enumTitles.add((String) key);
            }
        }

        //enum_titleを追加
        jsonSchema.putPermissive(new JsonPointer(
        schemaField.getSchemaPointer() +
        String.join("/", propPrefix, "options", "enum_titles")
        ), enumTitles);
    }

    /**
     * Walks the tree depth-first. At each object whose fieldName member is a string, the object's
     * pointer and the field name give the bundle key through the subclass, and a value found in
     * the bundle replaces the text. A member that is itself an object, such as a property named
     * title under properties, is not replaced but is descended into. Objects inside arrays are not
     * visited.
     */
    private void replaceFieldsRecursive(
            ResourceBundle bundle, String fieldName, JsonValue jsonValue) {
        if (jsonValue.isDefined(fieldName) && jsonValue.get(fieldName).isString()) {
            JsonPointer pointer = jsonValue.getPointer();
            String key = getPropertyKey(pointer.toString(), fieldName);
            try {
                jsonValue.put(fieldName, bundle.getString(key));
            } catch (MissingResourceException ignored) {
                // キーが無い場合は元の値のまま
            }
        }
        for (JsonValue child : jsonValue) {
            if (!child.isMap()) {
                continue;
            }
            replaceFieldsRecursive(bundle, fieldName, child);
        }
    }
}
