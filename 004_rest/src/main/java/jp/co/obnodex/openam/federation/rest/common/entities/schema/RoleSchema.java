/*
 * Base for the schema of one role, "idp" or "sp" in an entity JSON. Subclasses supply the field
 * list and the read and presence checks, and checkJsonKeys uses that list to reject unknown keys
 * before any conversion. Fields are matched by their full JSON pointer, so the role JSON must be
 * taken from the entity JSON in order to carry the role prefix.
 */
package jp.co.obnodex.openam.federation.rest.common.entities.schema;

import java.util.List;
import java.util.Map;

import org.forgerock.json.JsonValue;

/**
 * エンティティの1つのロール（"/idp"または"/sp"配下）を扱うSchemaクラスの基底。
 */
public abstract class RoleSchema {

    /**
     * ロールのJSONのキーを検証する。キーはセクション名、セクション内のキーは
     * {@link #getSchemaFields()}のいずれかのフィールドでなければならない。nullのJSONはそのまま通す。
     *
     * @param roleContent ロールのJSON（例: エンティティのJSONの"idp"）
     * @throws IllegalArgumentException 不明なキーや不正な値がある場合
     */
    public void checkJsonKeys(JsonValue roleContent) {
        if (roleContent.isNull()) {
            return;
        }
        // The pointer of the passed value gives the role prefix, e.g. "/sp" when roleContent is
        // entity.get("sp").
        String rolePointer = roleContent.getPointer().toString();
        for (String section : roleContent.keys()) {
            JsonValue sectionContent = roleContent.get(section);
            if (!sectionContent.isMap()) {
                throw new IllegalArgumentException("Invalid field value syntax: '" + section + "'");
            }
            for (String key : sectionContent.keys()) {
                // Example: section "general" with key "metaAlias" under "/sp" builds
                // "/sp/general/metaAlias", which must equal some field's getPointer() exactly,
                // including case.
                if (!isField(rolePointer + "/" + section + "/" + key)) {
                    throw new IllegalArgumentException("Invalid field is specified: '" + key + "'");
                }
            }
        }
    }

    /**
     * ロールをエンティティのJSONに設定する。
     *
     * @param entityDescriptor メタデータ
     * @param metaAlias metaAlias、無い場合はnull
     * @param configMap configの属性
     * @param content 設定先のJSON
     */
    public abstract void readJson(Object entityDescriptor, String metaAlias,
            Map<String, List<String>> configMap, JsonValue content);

    /**
     * JSONにロールのフィールドがあるか判定する（値がnullでもtrue）。
     */
    public abstract boolean hasField(JsonValue content);

    /**
     * JSONにnullでないロールがあるか判定する。
     */
    public abstract boolean hasTarget(JsonValue content);

    /**
     * ロールのフィールド一覧を返す。
     */
    protected abstract EnumSchemaField[] getSchemaFields();

    /**
     * Linear scan of getSchemaFields(), done once for each key checked.
     */
    private boolean isField(String pointer) {
        for (EnumSchemaField field : getSchemaFields()) {
            if (field.getPointer().equals(pointer)) {
                return true;
            }
        }
        return false;
    }
}
