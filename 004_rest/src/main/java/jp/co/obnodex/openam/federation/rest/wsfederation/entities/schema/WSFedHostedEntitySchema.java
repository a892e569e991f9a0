/*
 * Schema for a hosted WS-Federation entity, read from WSFedHostedEntitySchema.json. The
 * constructor builds the hosted IdP and SP role schemas from one loaded JSON Schema.
 * replaceLocationSpecificSchemaFields then fills in the signing key alias choices from the
 * keystore and the localized titles for three enum fields.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.CertAliasConverter;

import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;

/**
 * hosted WS-FederationエンティティのSchema。
 */
public class WSFedHostedEntitySchema extends WSFedEntitySchema {

    /**
     * JSON Schemaを読み込み、IdP/SPのロールSchemaを作成する。
     *
     * @throws IOException JSON Schemaの読み込みに失敗した場合
     */
    public WSFedHostedEntitySchema() throws IOException {
        // Both role schemas share this one parsed JsonValue.
        JsonValue jsonSchema = loadJsonSchema();
        idpSchema = new HostedIDPSchema(jsonSchema);
        spSchema = new HostedSPSchema(jsonSchema);
    }

    @Override
    protected String getJsonSchemaFileName() {
        return "WSFedHostedEntitySchema.json";
    }

    /**
     * 署名鍵エイリアスの選択肢をキーストアの秘密鍵のエイリアスにし、列挙の表示名を設定する。
     */
    @Override
    protected void replaceLocationSpecificSchemaFields(String realm, ResourceBundle schemaI18n,
            JsonValue jsonSchema) {
        // The aliases are copied into a new list and sorted in natural order, so the choices come
        // out in a stable order.
        List<String> aliases = new ArrayList<>(CertAliasConverter.getPrivateKeyCertAliases());
        aliases.sort(null);
        jsonSchema.putPermissive(new JsonPointer(HostedIDPSchemaField.SIGN_CERT_ALIAS.getSchemaPointer() + "/enum"),
                aliases);
        replaceEnumTitles(HostedIDPSchemaField.NAMEID_FORMAT, null, schemaI18n, jsonSchema);
        // This field is a list, so its enum sits under "/items".
        replaceEnumTitles(HostedIDPSchemaField.CLAIM_TYPE_OFFERED, "/items", schemaI18n, jsonSchema);
        replaceEnumTitles(HostedSPSchemaField.ACCOUNT_REALM_SELECTION, null, schemaI18n, jsonSchema);
    }
}
