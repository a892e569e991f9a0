/*
 * Schema for a remote WS-Federation entity, read from WSFedRemoteEntitySchema.json. The remote IdP
 * and SP role schemas are built from one loaded JSON Schema, and only the enum titles are
 * localized, with no keystore-based choices.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import java.io.IOException;
import java.util.ResourceBundle;

import org.forgerock.json.JsonValue;

/**
 * remote WS-FederationエンティティのSchema。
 */
public class WSFedRemoteEntitySchema extends WSFedEntitySchema {

    /**
     * JSON Schemaを読み込み、IdP/SPのロールSchemaを作成する。
     *
     * @throws IOException JSON Schemaの読み込みに失敗した場合
     */
    public WSFedRemoteEntitySchema() throws IOException {
        // Both role schemas share this one parsed JsonValue.
        JsonValue jsonSchema = loadJsonSchema();
        idpSchema = new RemoteIDPSchema(jsonSchema);
        spSchema = new RemoteSPSchema(jsonSchema);
    }

    @Override
    protected String getJsonSchemaFileName() {
        return "WSFedRemoteEntitySchema.json";
    }

    /**
     * 列挙の表示名を設定する。
     */
    @Override
    protected void replaceLocationSpecificSchemaFields(String realm, ResourceBundle schemaI18n,
            JsonValue jsonSchema) {
        // Claim types are a list, so the titles go on the enum under "/items".
        replaceEnumTitles(RemoteIDPSchemaField.CLAIM_TYPE_OFFERED, "/items", schemaI18n, jsonSchema);
        replaceEnumTitles(RemoteSPSchemaField.ACCOUNT_REALM_SELECTION, null, schemaI18n, jsonSchema);
    }
}
