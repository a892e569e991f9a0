package jp.co.obnodex.openam.federation.rest.common.entities.schema.converter;

import java.util.List;

import org.forgerock.json.JsonValue;
import org.forgerock.openam.utils.CollectionUtils;

/**
 * {@link FederationEntityConfig}の値をJsonValueにコンバートするクラス。
 */
public abstract class EntityConfigSchemaConverter {

    /**
     * {@link FederationEntityConfig}の値をJsonValueにコンバートする。
     *
     * @param values {@link FederationEntityConfig}の値
     *
     * @return {@code value}をコンバートしたJsonValueの値
     */
    public abstract Object toJson(List<String> values);

    /**
     * JsonValueを{@link FederationEntityConfig}の値にコンバートする。
     *
     * @param realm レルム
     * @param value JsonValueの値
     *
     * @return {@code value}をコンバートした{@link FederationEntityConfig}の値
     */
    public abstract List<String> fromJson(String realm, JsonValue value);

    /**
     * Import時に値が有効か判定する。
     *
     * @param realm レルム
     * @param values {@link FederationEntityConfig}の値
     * @throws IllegalArgumentException {@code value}が不正な場合は例外をスロー
     */
    public abstract void validateImportedValues(String realm, List<String> values);

    /**
     * True for a null or empty list, and also for a list holding only nulls and empty strings,
     * such as [null, ""].
     */
    protected boolean isEmpty(List<String> values) {
        if (CollectionUtils.isEmpty(values)) {
            return true;
        }

        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

}
