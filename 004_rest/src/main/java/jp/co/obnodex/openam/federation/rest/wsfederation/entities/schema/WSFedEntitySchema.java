/*
 * Common base for the hosted and remote WS-Federation entity schemas: each subclass names its JSON
 * Schema resource, loads it with loadJsonSchema and builds its IdP and SP role schemas from it.
 * Label lookups use property keys under "wsfed." derived from schema pointers.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import java.io.IOException;
import java.io.InputStream;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.SystemEntitySchema;

import org.forgerock.json.JsonValue;
import org.forgerock.openam.utils.IOUtils;
import org.forgerock.openam.utils.JsonValueBuilder;

/**
 * WS-FederationエンティティのSchemaクラスの基底。JSON Schemaファイルはクラスと同じパッケージに置く。
 * propertyファイルのキーはhosted/remote共通で、"wsfed."にJSON Schema中のプロパティのパスを付けたもの
 * （例: "/properties/idp/properties/general"の"title"は"wsfed.idp.general.title"）。
 */
public abstract class WSFedEntitySchema extends SystemEntitySchema<WSFedRoleSchema> {

    private static final String PROPERTY_KEY_PREFIX = "wsfed.";

    /**
     * JSON Schemaファイルを読み込む。
     *
     * @return JSON Schema
     * @throws IOException 読み込みに失敗した場合
     */
    protected JsonValue loadJsonSchema() throws IOException {
        try (InputStream in = getClass().getResourceAsStream(getJsonSchemaFileName())) {
            // The stream is read whole and parsed, and try-with-resources closes it afterwards.
            return JsonValueBuilder.toJsonValue(IOUtils.readStream(in));
        }
    }

    @Override
    protected String getPropertyKey(String jsonPointer, String fieldName) {
        // For "/properties/idp/properties/general" and "title", dropping each "properties" segment
        // and the outer slashes gives "idp.general", so the key is "wsfed.idp.general.title"; an
        // empty path gives "wsfed.title".
        String path = jsonPointer.replace("/properties/", "/").replaceAll("^/+|/+$", "").replace('/', '.');
        return PROPERTY_KEY_PREFIX + (path.isEmpty() ? "" : path + ".") + fieldName;
    }

    @Override
    protected String getChoicesPrefix() {
        return PROPERTY_KEY_PREFIX + "choices.";
    }
}
