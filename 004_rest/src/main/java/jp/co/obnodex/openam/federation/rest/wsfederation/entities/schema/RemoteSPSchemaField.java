package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.EnumSchemaField;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.SchemaFieldUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.EntityConfigSchemaConverter;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.MetadataSchemaConverter;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig.SPSSOConfig;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.InternalServerErrorException;

/**
 * リモートSPスキーマ Json と XML を変換するフィールド一覧。
 */
public enum RemoteSPSchemaField implements EnumSchemaField {

    /**
     * SP表示名。
     */
    DISPLAY_NAME("displayName", "/sp/general"),

    /**
     * トークン発行者名。
     */
    TOKEN_ISSUER_NAME("tokenIssuerName", "/sp/general"),

    /**
     * トークン発行者エンドポイント。
     */
    TOKEN_ISSUER_ENDPOINT("tokenIssuerEndpoint", "/sp/general"),

    /**
     * シングルサインアウト通知エンドポイント。
     */
    SINGLE_SIGN_OUT_ENDPOINT("singleSignOutNotificationEndpoint", "/sp/general"),

    /**
     * アサーションの署名を要求するかのフラグ。
     */
    WANT_ASSERTION_SIGNED("wantAssertionSigned", "/sp/assertionSigned"),

    /**
     * Attribute Mapper。
     */
    ATTR_MAPPER("spAttributeMapper", "/sp/attributeMapper"),

    /**
     * XMLとデータストア属性の対応表。
     */
    ATTR_MAP("attributeMap", "/sp/attributeMapper"),

    /**
     * アサーションの有効期限。
     */
    ASSERTION_EFFECT_TIME("assertionEffectiveTime", "/sp/assertionTime"),

    /**
     * アサーションの時刻のずれの許容値。
     */
    ASSERTION_TIME_SKEW("assertionTimeSkew", "/sp/assertionTime"),

    /**
     * サインイン後のデフォルトのリレーステート。
     */
    DEFAULT_RELAY_STATE("defaultRelayState", "/sp/defaultRelay"),

    /**
     * ホームレルム検出サービス。
     */
    HOME_REALM_DISCOVERY("HomeRealmDiscoveryService", "/sp/homeRealmDiscovery"),

    /**
     * アカウントレルムの選択方法（cookie または user-agent）。
     */
    ACCOUNT_REALM_SELECTION("AccountRealmSelection", "/sp/idpSelection"),

    /**
     * アカウントレルムを保持するCookie名。
     */
    ACCOUNT_REALM_COOKIE_NAME("AccountRealmCookieName", "/sp/idpSelection"),

    /**
     * アカウントレルムを選択するUser-Agentのキー。
     */
    USER_AGENT_KEY("UserAgentKey", "/sp/idpSelection");

    /**
     * フィールド名。
     */
    private String fieldName;

    /**
     * JSON Schema Pointer。
     */
    private String pointer;

    /**
     * xmlから取得するフラグ。
     */
    private boolean isMetadata;

    /**
     * リモートSPスキーマ Json と XML を変換するフィールド一覧のコンストラクタ。
     *
     * @param fieldName フィールド名。
     * @param sectionPointer セクション名のポインタ。
     */
    RemoteSPSchemaField(final String fieldName, final String sectionPointer) {
        // This list has no metaAlias or spAccountMapper. Names are classified with isRemoteConfig
        // here but with isHostedConfig in HostedSPSchemaField, so the two enums need not agree on
        // isMetadata for the same name.
        this.fieldName = fieldName;
        // Pointer is the section plus the field, for example "/sp/general" and "displayName" give
        // "/sp/general/displayName".
        this.pointer = sectionPointer + "/" + fieldName;
        // A field counts as metadata exactly when it is not a remote SP entity-config attribute.
        this.isMetadata = !(SPSSOConfig.isRemoteConfig(fieldName));
    }

    /**
     * フィールド名を取得する。
     *
     * @return フィールド名。
     */
    @Override
    public String getFieldName() {
        // The name is returned exactly as given, and its case matters, since "UserAgentKey" starts
        // upper-case unlike "displayName".
        return fieldName;
    }

    /**
     * Json Pointerを取得する。
     *
     * @return Json Pointer。
     */
    @Override
    public String getPointer() {
        // The pointer is fixed when the constant is built. ATTR_MAPPER and ATTR_MAP share
        // "/sp/attributeMapper" and differ only in the last segment.
        return pointer;
    }

    /**
     * SchemaのPointerを取得する。
     *
     * @return SchemaのPointer。
     */
    @Override
    public String getSchemaPointer() {
        // Turns the data pointer into the matching location in the JSON Schema document.
        return SchemaFieldUtils.convertToSchemaPointer(pointer);
    }

    /**
     * 値が XMLから取得するか一覧から選択するかを取得する。
     *
     * @return 値がXMLから取得する場合はtrue。
     */
    @Override
    public boolean isMetadata() {
        // This is computed once per constant in the constructor, so it is the same for every
        // request and realm.
        return this.isMetadata;
    }

    /**
     * 該当スキーマフィールドの値をStringで取得する。
     *
     * @param json Json表現。
     * @param metaSchemaConverters XMLから値を取得するためのMapコンバータ。
     * @return スキーマフィールドの値。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public String asString(final JsonValue json, final Map<String,
            MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException {
        // Every typed accessor below delegates to SchemaFieldUtils with this field, so per-field
        // behaviour is driven only by fieldName, pointer and isMetadata.
        return SchemaFieldUtils.asString(this, json, metaSchemaConverters);
    }

    /**
     * 該当スキーマフィールドの値をBooleanで取得する。
     *
     * @param json Json表現。
     * @param metaSchemaConverters XMLから値を取得するためのMapコンバータ。
     * @return スキーマフィールドの値。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public Boolean asBoolean(final JsonValue json, final Map<String,
            MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException {
        // Boolean conversion rules are defined in SchemaFieldUtils, not here.
        return SchemaFieldUtils.asBoolean(this, json, metaSchemaConverters);
    }

    /**
     * 該当スキーマフィールドの値をIntegerで取得する。
     *
     * @param json Json表現。
     * @param metaSchemaConverters XMLから値を取得するためのMapコンバータ。
     * @return スキーマフィールドの値。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public Integer asInteger(final JsonValue json, final Map<String,
            MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException {
        // Integer parsing and the resulting BadRequestException come from SchemaFieldUtils.
        return SchemaFieldUtils.asInteger(this, json, metaSchemaConverters);
    }

    /**
     * 該当スキーマフィールドの値をListで取得する。
     *
     * @param json Json表現。
     * @param metaSchemaConverters XMLから値を取得するためのMapコンバータ。
     * @return スキーマフィールドの値。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public List<String> asList(final JsonValue json, final Map<String,
            MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException {
        return SchemaFieldUtils.asList(this, json, metaSchemaConverters);
    }

    /**
     * 該当スキーマフィールドの値をList化する。
     *
     * @param realm レルム。
     * @param json Json表現。
     * @param exSchemaConverters コンバータのマップ。
     * @return Json表現をList化したもの。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public List<String> asAttributeValues(final String realm,
            final JsonValue json,
            final Map<String, EntityConfigSchemaConverter> exSchemaConverters)
            throws BadRequestException {
        // Unlike the accessors above, this one takes a realm and an EntityConfigSchemaConverter
        // map rather than metadata converters.
        return SchemaFieldUtils
                .asAttributeValues(this, realm, json, exSchemaConverters);
    }

    /**
     * 該当フィールドからJAXB Object に変換する。
     *
     * @param json Json表現。
     * @param metaSchemaConverters JAXB Object へのコンバータ。
     * @return JAXB Object。
     * @throws BadRequestException 不正なリクエスト。
     * @throws JAXBException Object への変換に失敗。
     */
    @Override
    public List<Object> asServices(final JsonValue json, final Map<String,
            MetadataSchemaConverter> metaSchemaConverters)
            throws BadRequestException, JAXBException {
        // Returns null when the field is absent and an empty list when it was cleared;
        // updateFederationFromJson relies on that difference.
        return SchemaFieldUtils.asServices(this, json, metaSchemaConverters);
    }

    /**
     * Metadata から値を取得し Json Schema に追加する。
     *
     * @param value メタデータ。
     * @param metaSchemaConverters JAXB Object から値を取得するためのMapコンバータ。
     * @param result スキーマフィールド追加先。
     */
    @Override
    public void addMetadata(final Object value,
            final Map<String, MetadataSchemaConverter> metaSchemaConverters,
            final Map<String, Object> result) {
        // Returns nothing. Its only output is what SchemaFieldUtils writes into the caller's
        // result map.
        SchemaFieldUtils
                .addMetadata(this, value, metaSchemaConverters, result);
    }

    /**
     * EntityConfig から値を取得し Json Schema に追加する。
     *
     * @param configMap 値を取得するEntityConfigのMap。
     * @param exSchemaConverters EntityConfig の値を取得するためのMapコンバータ。
     * @param result スキーマフィールド追加先。
     */
    @Override
    public void addConfig(final Map<String, List<String>> configMap,
            final Map<String, EntityConfigSchemaConverter> exSchemaConverters,
            final Map<String, Object> result) {
        // Entity-config counterpart of addMetadata. Values come from configMap, and output goes
        // into the same kind of result map.
        SchemaFieldUtils
                .addConfig(this, configMap, exSchemaConverters, result);
    }

    /**
     * JSONのスキーマをバリデーションする。
     *
     * @param realm レルム。
     * @param values 検証対象の値。
     * @param exSchemaConverters EntityConfigのマップ。
     * @throws BadRequestException 不正なリクエスト。
     * @throws InternalServerErrorException 値の取得に失敗。
     */
    @Override
    public void validate(final String realm, final List<String> values,
            final Map<String, EntityConfigSchemaConverter> exSchemaConverters)
                    throws BadRequestException, InternalServerErrorException {
        // Both declared exceptions are raised by SchemaFieldUtils. This method adds no checks of
        // its own.
        SchemaFieldUtils.validate(this, realm, values, exSchemaConverters);
    }

    /**
     * Fieldの名前からリモートSPスキーマのJson項目を取得する。
     *
     * @param fieldName Fieldの名前。
     * @return リモートSPスキーマのJson項目。
     */
    public static RemoteSPSchemaField getByFieldName(final String fieldName) {
        // Linear scan over the few constants; names are compared case-sensitively.
        for (final RemoteSPSchemaField field : values()) {
            // A null fieldName matches no constant and ends in null rather than an exception,
            // because equals is called on the constant's own non-null name.
            if (field.getFieldName().equals(fieldName)) {
                // The first match is returned, and every field name in this enum is distinct, so
                // the order of the constants does not change the result.
                return field;
            }
        }

        // Unknown names give null, so callers have to check for it.
        return null;
    }
}
