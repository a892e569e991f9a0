/*
 * Converts the signing certificate alias config attribute, stored as at most one value, to and
 * from a JSON string, accepting only aliases returned by getPrivateKeyCertAliases.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.CertAliasConverterBase;

import org.forgerock.json.JsonValue;

/**
 * 署名用証明書エイリアスのコンバータ。エイリアスはキーストアの秘密鍵の証明書エイリアスのいずれかでなければならない。
 */
public class CertAliasConverter extends CertAliasConverterBase {

    @Override
    public Object toJson(List<String> values) {
        // Only the first stored value is shown; an empty list reads as null.
        return isEmpty(values) ? null : values.get(0);
    }

    /**
     * フィールドが無い場合はnull、nullの場合は空リスト（削除）、エイリアスの場合はその値1つのリストを返す。
     */
    @Override
    public List<String> fromJson(String realm, JsonValue json) {
        if (json == null) {
            return null;
        }
        List<String> result = new ArrayList<>();
        // JSON null clears the alias through an empty list.
        if (json.isNull()) {
            return result;
        }
        if (!json.isString()) {
            throw new IllegalArgumentException("Invalid field value syntax");
        }
        if (!getPrivateKeyCertAliases().contains(json.asString())) {
            throw new IllegalArgumentException("Invalid field value");
        }
        result.add(json.asString());
        return result;
    }

    @Override
    public void validateImportedValues(String realm, List<String> values) {
        if (isEmpty(values)) {
            return;
        }
        // More than one value is a syntax error, reported before the alias itself is checked.
        if (values.size() > 1) {
            throw new IllegalArgumentException("Invalid attribute value syntax");
        }
        if (!getPrivateKeyCertAliases().contains(values.get(0))) {
            throw new IllegalArgumentException("Invalid attribute value");
        }
    }
}
