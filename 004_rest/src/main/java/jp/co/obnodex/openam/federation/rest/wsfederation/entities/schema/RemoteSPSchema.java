/*
 * Converts a remote WS-Federation service provider between its JSON form and its stored data. The
 * token issuer name, issuer endpoint and single sign-out notification endpoint come from
 * FederationElement metadata, and the other settings come from the entity config map. The
 * constructor fills the inherited converter maps, and every later method depends on them. readJson
 * builds seven sections under "sp". updateFederationFromJson overwrites existing metadata elements
 * in place, updateSSOConfigFromJson rebuilds the SSO attributes, and createFederationFromJson does
 * nothing. The getDefault methods give fallback boolean, choice and integer values for named keys.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;

import com.sun.identity.wsfederation.jaxb.entityconfig.AttributeElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.SPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;
import com.sun.identity.wsfederation.jaxb.wsfederation.SingleSignOutNotificationEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerNameElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.EnumSchemaField;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig.SPSSOConfig;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.SPTokenIssuerEndpoint;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.SPTokenIssuerName;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.SingleSignOutNotificationEndpoint;

import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;

/**
 * WS-Federation リモートSPスキーマ。
 */
public class RemoteSPSchema extends WSFedRoleSchema {
    /**
     * WS-Federation リモートSPを扱うためのクラスのコンストラクタ。
     *
     * @param jsonSchema リモートSP Json Schema。
     */
    public RemoteSPSchema(final JsonValue jsonSchema) {
        // メタデータ用のコンバータを登録する。
        metaSchemaConverters.put("tokenIssuerName", new SPTokenIssuerName());
        // The entries are registered before createConverterRecursive, which is passed this same
        // map, so they exist when it runs.
        metaSchemaConverters.put("tokenIssuerEndpoint", new SPTokenIssuerEndpoint());
        // This key is also the name used in the refusal message of updateFederationFromJson.
        metaSchemaConverters.put("singleSignOutNotificationEndpoint",
                new SingleSignOutNotificationEndpoint());

        // EntityConfig用のコンバータを登録する。
        createConverterRecursive(
                jsonSchema.get(new JsonPointer("/properties/sp/properties")),
                metaSchemaConverters, exSchemaConverters,
                SPSSOConfig.getRemoteConfigs());
    }

    /**
     * エンティティのJson表現を設定する。
     */
    @Override
    public void readJson(final Object entityDescriptor, final String metaAlias,
            final Map<String, List<String>> configMap, final JsonValue result) {
        // SPを格納するための領域を作成。
        JsonValue sp = json(object());

        // The cast throws ClassCastException for any descriptor other than a FederationElement.
        FederationElement fedElement = (FederationElement)entityDescriptor;

        // Insertion order is kept in each section. Here the display name comes from config, and
        // the other three values are read from metadata.
        Map<String, Object> general = new LinkedHashMap<>();
        RemoteSPSchemaField.DISPLAY_NAME.addConfig(configMap, exSchemaConverters, general);
        RemoteSPSchemaField.TOKEN_ISSUER_NAME.addMetadata(
                fedElement, metaSchemaConverters, general);
        RemoteSPSchemaField.TOKEN_ISSUER_ENDPOINT.addMetadata(
                fedElement, metaSchemaConverters, general);
        RemoteSPSchemaField.SINGLE_SIGN_OUT_ENDPOINT.addMetadata(
                fedElement, metaSchemaConverters, general);
        sp.put("general", general);

        // getDefaultBoolean below returns true for the key "wantAssertionSigned", which is the
        // only non-false boolean default in this class.
        Map<String, Object> assertionSigned = new LinkedHashMap<>();
        RemoteSPSchemaField.WANT_ASSERTION_SIGNED.addConfig(
                configMap, exSchemaConverters, assertionSigned);
        sp.put("assertionSigned", assertionSigned);

        Map<String, Object> attributeMapper = new LinkedHashMap<>();
        RemoteSPSchemaField.ATTR_MAPPER.addConfig(
                configMap, exSchemaConverters, attributeMapper);
        RemoteSPSchemaField.ATTR_MAP.addConfig(
                configMap, exSchemaConverters, attributeMapper);
        sp.put("attributeMapper", attributeMapper);

        // This section holds both time settings. getDefaultInt gives 600 for
        // "assertionEffectiveTime" and 300 for "assertionTimeSkew".
        Map<String, Object> assertionTime = new LinkedHashMap<>();
        RemoteSPSchemaField.ASSERTION_EFFECT_TIME.addConfig(
                configMap, exSchemaConverters, assertionTime);
        RemoteSPSchemaField.ASSERTION_TIME_SKEW.addConfig(
                configMap, exSchemaConverters, assertionTime);
        sp.put("assertionTime", assertionTime);

        Map<String, Object> defaultRelay = new LinkedHashMap<>();
        RemoteSPSchemaField.DEFAULT_RELAY_STATE.addConfig(
                configMap, exSchemaConverters, defaultRelay);
        sp.put("defaultRelay", defaultRelay);

        Map<String, Object> homeRealmDiscovery = new LinkedHashMap<>();
        RemoteSPSchemaField.HOME_REALM_DISCOVERY.addConfig(
                configMap, exSchemaConverters, homeRealmDiscovery);
        sp.put("homeRealmDiscovery", homeRealmDiscovery);

        // The JSON section is named "idpSelection", but it holds the account realm selection, its
        // cookie name and the user agent key.
        Map<String, Object> idpSelection = new LinkedHashMap<>();
        RemoteSPSchemaField.ACCOUNT_REALM_SELECTION.addConfig(
                configMap, exSchemaConverters, idpSelection);
        RemoteSPSchemaField.ACCOUNT_REALM_COOKIE_NAME.addConfig(
                configMap, exSchemaConverters, idpSelection);
        RemoteSPSchemaField.USER_AGENT_KEY.addConfig(
                configMap, exSchemaConverters, idpSelection);
        sp.put("idpSelection", idpSelection);

        // getObject puts the plain map under "sp" in the caller's result.
        result.put("sp", sp.getObject());
    }

    /**
     * Json表現にリモートSPのフィールドがあるかチェックする。
     *
     * @param content Json表現。
     * @return フィールドが存在したらtrue。
     */
    @Override
    public boolean hasField(final JsonValue content) {
        // This is true even for {"sp": null}, which hasTarget then rejects.
        return content.isDefined("sp");
    }

    /**
     * Json表現にリモートSPがあるかチェックする。
     *
     * @param content Json表現。
     * @return リモートSPが存在したらtrue。
     */
    @Override
    public boolean hasTarget(final JsonValue content) {
        JsonValue spJson = content.get("sp");
        // The result is false both when "sp" is absent and when it is null.
        return spJson.isNotNull();
    }

    /**
     * リモートSPを含んだメタデータを作成する。
     *
     * @param metaFactory WSFederationのRootElementを作成するためのFactory。
     * @param realm Realm名。
     * @param content Json表現。
     * @param element リモートSPとして登録するElement。
     * @throws JAXBException 変換に失敗。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public void createFederationFromJson(final ObjectFactory metaFactory,
            final String realm, final JsonValue content, final Object element)
                    throws JAXBException, BadRequestException {
        // リモートSPでは何も行わない。
    }

    /**
     * メタデータを更新する。
     *
     * @param metaFactory WSFederationのRootElementを作成するためのFactory。
     * @param realm Realm名。
     * @param content Json表現。
     * @param element リモートSPの更新に使用するElement。
     * @throws JAXBException 変換に失敗。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public void updateFederationFromJson(final ObjectFactory metaFactory,
            final String realm, final JsonValue content, final Object element)
                    throws JAXBException, BadRequestException {
        // The cast throws ClassCastException if the element is not a FederationElement.
        FederationElement fedElement = (FederationElement)element;

        // A null list leaves the element unchanged, and an empty list is refused so that the
        // issuer name cannot be removed.
        List<Object> tokenIssuerNames =
                RemoteSPSchemaField.TOKEN_ISSUER_NAME
                .asServices(content, metaSchemaConverters);
        if (tokenIssuerNames != null) {
            if (tokenIssuerNames.isEmpty()) {
                throw new BadRequestException(
                        "tokenIssuerName cannot be deleted");
            }

            // The last token issuer name element is looked up here, not the one the IDP schema
            // uses. Only its value changes, and only the first entry of the list is applied.
            TokenIssuerNameElement current = WSFederationMetaUtils
                    .getLastTokenIssuerNameElement(fedElement);
            TokenIssuerNameElement newElement =
                    (TokenIssuerNameElement)tokenIssuerNames.get(0);
            current.setValue(newElement.getValue());
        }

        List<Object> tokenIssuerEndpoints =
                RemoteSPSchemaField.TOKEN_ISSUER_ENDPOINT
                .asServices(content, metaSchemaConverters);
        if (tokenIssuerEndpoints != null) {
            if (tokenIssuerEndpoints.isEmpty()) {
                throw new BadRequestException(
                        "tokenIssuerEndpoint cannot be deleted");
            }

            // Only the address of the last existing endpoint element is overwritten, and any later
            // list entries are ignored.
            TokenIssuerEndpointElement current = WSFederationMetaUtils
                    .getLastTokenIssuerEndpointElement(fedElement);
            TokenIssuerEndpointElement newElement =
                    (TokenIssuerEndpointElement)tokenIssuerEndpoints.get(0);
            current.setAddress(newElement.getAddress());
        }

        List<Object> signOutEndpoints =
                RemoteSPSchemaField.SINGLE_SIGN_OUT_ENDPOINT
                .asServices(content, metaSchemaConverters);
        if (signOutEndpoints != null) {
            if (signOutEndpoints.isEmpty()) {
                throw new BadRequestException(
                        "singleSignOutNotificationEndpoint cannot be deleted");
            }

            // The existing notification endpoint keeps its identity, and only its address is
            // replaced with the first converted one.
            SingleSignOutNotificationEndpointElement current =
                    WSFederationMetaUtils
                            .getSingleSignOutNotificationEndpointElement(
                                    fedElement);
            SingleSignOutNotificationEndpointElement newElement =
                    (SingleSignOutNotificationEndpointElement)
                    signOutEndpoints.get(0);
            current.setAddress(newElement.getAddress());
        }
    }

    /**
     * リモートSPのSSO要素を更新する。
     *
     * @param configFactory WSFederationの要素を作成するためのFactory。
     * @param realm Realm名。
     * @param content Json表現。
     * @param ssoConfig リモートSPのSSO要素。
     * @throws JAXBException 変換に失敗。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public void updateSSOConfigFromJson(
            final com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory
            configFactory,
            final String realm, final JsonValue content,
            final Object ssoConfig) throws JAXBException, BadRequestException {
        // The cast throws ClassCastException if the config is not an SPSSOConfigElement.
        SPSSOConfigElement spssoConfig = (SPSSOConfigElement)ssoConfig;

        // The attributes are built from the JSON and applied to the list that getAttribute returns
        // on the SP config.
        List<AttributeElement> attributes =
                createAttributeElements(configFactory, realm, content);

        updateAttributes(spssoConfig.getAttribute(), attributes);
    }

    /**
     * 各項目のデフォルト値を返す。
     *
     * boolean が返り値である項目について、デフォルト値が必要な場合は
     * 派生クラスでこの関数をoverrideすること。
     *
     * @param key 項目名。
     * @return 指定した項目名に対する先頭のデフォルト値。デフォルト値はoverrideすること。
     */
    @Override
    protected boolean getDefaultBoolean(final String key) {
        // Every key other than "wantAssertionSigned" defaults to false. The switch uses equals, so
        // the match is case-sensitive.
        boolean value = false;

        switch (key) {
        case "wantAssertionSigned":
            value = true;
            break;
        default:
            break;
        }

        return value;
    }

    /**
     * 各項目のデフォルト値を返す。
     *
     * Choice が返り値である項目について、デフォルト値が必要な場合は
     * 派生クラスでこの関数をoverrideすること。
     *
     * @param key 項目名。
     * @return 指定した項目名に対する先頭のデフォルト値。デフォルト値はoverrideすること。
     */
    @Override
    protected String getDefaultChoice(final String key) {
        // Unmatched keys give null, meaning there is no default choice.
        String value = null;

        switch (key) {
        // This case matches only the exact spelling "AccountRealmSelection", with a capital A.
        case "AccountRealmSelection":
            value = "cookie";
            break;
        default:
            break;
        }

        return value;
    }

    /**
     * 各項目のデフォルト値を返す。
     *
     * Integer が返り値である項目について、デフォルト値が必要な場合は
     * 派生クラスでこの関数をoverrideすること。
     *
     * @param key 項目名。
     * @return 指定した項目名に対する先頭のデフォルト値。デフォルト値はoverrideすること。
     */
    @Override
    protected int getDefaultInt(final String key) {
        // Any key not listed falls back to 0. A null key throws NullPointerException in the
        // switch.
        int value = 0;

        switch (key) {
        case "assertionEffectiveTime":
            value = 600;
            break;
        // Only these two keys have non-zero integer defaults.
        case "assertionTimeSkew":
            value = 300;
            break;
        default:
            break;
        }

        return value;
    }

    /**
     * リモートSPの各スキーマ要素を返す。
     *
     * 派生クラスではSchemaFieldの型一覧を返す様に実装すること。
     *
     * @return 各スキーマ要素。
     */
    @Override
    protected EnumSchemaField[] getSchemaFields() {
        // The base class receives every RemoteSPSchemaField constant.
        return RemoteSPSchemaField.values();
    }

    /**
     * 派生クラスSchema用のフィールドを取得する。
     *
     * @param fieldName フィールド名。
     * @return フィールド名に対応する派生クラスSchemaフィールド。
     */
    @Override
    protected EnumSchemaField getSchemaField(final String fieldName) {
        // The lookup is delegated to the enum, whose result for an unknown name is passed through
        // unchanged.
        return RemoteSPSchemaField.getByFieldName(fieldName);
    }
}
