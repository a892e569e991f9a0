/*
 * Converts a remote WS-Federation identity provider between its JSON form and its stored data. The
 * token issuer name, issuer endpoint and offered claim types come from the FederationElement
 * metadata, and the other settings come from the entity config map. The constructor fills the
 * inherited converter maps, and every later method reads them, so construction must finish before
 * any read or update. readJson groups the fields into sections under "idp".
 * updateFederationFromJson overwrites existing metadata elements in place, updateSSOConfigFromJson
 * rebuilds the SSO config attributes from JSON, and createFederationFromJson does nothing for this
 * role.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;

import com.sun.identity.wsfederation.jaxb.entityconfig.AttributeElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.IDPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerNameElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.UriNamedClaimTypesOfferedElement;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.EnumSchemaField;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig.IDPSSOConfig;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.IDPTokenIssuerEndpoint;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.IDPTokenIssuerName;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.UriNamedClaimTypesOffered;

import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;

/**
 * WS-Federation リモートIDP Schema。
 */
public class RemoteIDPSchema extends WSFedRoleSchema {
    /**
     * WS-Federation リモートIDPを扱うためのクラスのコンストラクタ。
     *
     * @param jsonSchema リモートIDP Json Schema。
     */
    public RemoteIDPSchema(final JsonValue jsonSchema) {
        // メタデータ用のコンバータを登録する。
        metaSchemaConverters.put("tokenIssuerName", new IDPTokenIssuerName());
        // The keys equal the fieldName values of the matching RemoteIDPSchemaField constants.
        // These entries are put in before createConverterRecursive, which also receives this map,
        // so they are present when it runs.
        metaSchemaConverters.put("tokenIssuerEndpoint", new IDPTokenIssuerEndpoint());
        metaSchemaConverters.put("claimTypeOffered", new UriNamedClaimTypesOffered());

        // EntityConfig用のコンバータを登録する。
        createConverterRecursive(
                jsonSchema.get(new JsonPointer("/properties/idp/properties")),
                metaSchemaConverters, exSchemaConverters,
                IDPSSOConfig.getRemoteConfigs());
    }

    /**
     * エンティティのJson表現を設定する。
     */
    @Override
    public void readJson(final Object entityDescriptor,
            final String metaAlias, final Map<String, List<String>> configMap,
            final JsonValue result) {
        // IDPを格納するための領域を作成。
        JsonValue idp = json(object());

        // The cast throws ClassCastException if the caller passes any descriptor other than a
        // FederationElement.
        FederationElement fedElement = (FederationElement)entityDescriptor;

        // A LinkedHashMap keeps insertion order, so the JSON keys in each section appear in the
        // order the fields are added below. In this section the display name comes from config,
        // and the issuer name and endpoint come from metadata.
        Map<String, Object> general = new LinkedHashMap<>();
        RemoteIDPSchemaField.DISPLAY_NAME.addConfig(
                configMap, exSchemaConverters, general);
        RemoteIDPSchemaField.TOKEN_ISSUER_NAME.addMetadata(
                fedElement, metaSchemaConverters, general);
        RemoteIDPSchemaField.TOKEN_ISSUER_ENDPOINT.addMetadata(
                fedElement, metaSchemaConverters, general);
        // Each section key matches the last part of the section pointer given to the field
        // constants, for example "general" in "/idp/general".
        idp.put("general", general);

        // The offered claim types are read only from the federation metadata, not from the config
        // map.
        Map<String, Object> claimTypes = new LinkedHashMap<>();
        RemoteIDPSchemaField.CLAIM_TYPE_OFFERED.addMetadata(
                fedElement, metaSchemaConverters, claimTypes);
        idp.put("claimTypes", claimTypes);

        // These three settings are read from configMap through the entity-config converters.
        Map<String, Object> nameIdentifierAndMappings = new LinkedHashMap<>();
        RemoteIDPSchemaField.NAMEID_ATTR.addConfig(
                configMap, exSchemaConverters, nameIdentifierAndMappings);
        RemoteIDPSchemaField.NAME_INCLUDES_DOMAIN.addConfig(
                configMap, exSchemaConverters, nameIdentifierAndMappings);
        RemoteIDPSchemaField.DOMAIN_ATTR.addConfig(
                configMap, exSchemaConverters, nameIdentifierAndMappings);
        idp.put("nameIdentifierAndMappings", nameIdentifierAndMappings);

        Map<String, Object> attributeMapper = new LinkedHashMap<>();
        RemoteIDPSchemaField.ATTR_MAPPER.addConfig(
                configMap, exSchemaConverters, attributeMapper);
        RemoteIDPSchemaField.ATTR_MAP.addConfig(
                configMap, exSchemaConverters, attributeMapper);
        idp.put("attributeMapper", attributeMapper);

        Map<String, Object> assertionTime = new LinkedHashMap<>();
        RemoteIDPSchemaField.ASSERTION_EFFECT_TIME.addConfig(
                configMap, exSchemaConverters, assertionTime);
        idp.put("assertionTime", assertionTime);

        // getObject stores the plain map, not the JsonValue wrapper, under "idp".
        result.put("idp", idp.getObject());
    }

    /**
     * Json表現にリモートIDPのフィールドがあるかチェックする。
     *
     * @param content Json表現。
     * @return フィールドが存在したらtrue。
     */
    @Override
    public boolean hasField(final JsonValue content) {
        // isDefined is true even when "idp" is an explicit JSON null, so {"idp": null} has the
        // field but, by hasTarget, no target.
        return content.isDefined("idp");
    }

    /**
     * Json表現にリモートIDPがあるかチェックする。
     *
     * @param content Json表現。
     * @return リモートIDPが存在したらtrue。
     */
    @Override
    public boolean hasTarget(final JsonValue content) {
        JsonValue idpJson = content.get("idp");
        // The result is false both when "idp" is missing and when it is null.
        return idpJson.isNotNull();
    }

    /**
     * リモートIDPを含んだメタデータを作成する。
     *
     * @param metaFactory WSFederationのRootElementを作成するためのFactory。
     * @param realm Realm名。
     * @param content Json表現。
     * @param element リモートIDPとして登録するElement。
     * @throws JAXBException 変換に失敗。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public void createFederationFromJson(final ObjectFactory metaFactory,
            final String realm, final JsonValue content, final Object element)
            throws JAXBException, BadRequestException {
        // リモートIDPでは何も行わない。
    }

    /**
     * メタデータを更新する。
     *
     * @param metaFactory WSFederationのRootElementを作成するためのFactory。
     * @param realm Realm名。
     * @param content Json表現。
     * @param element リモートIDPの更新に使用するElement。
     * @throws JAXBException 変換に失敗。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public void updateFederationFromJson(final ObjectFactory metaFactory,
            final String realm, final JsonValue content, final Object element)
            throws JAXBException, BadRequestException {
        // The cast throws ClassCastException for any element other than a FederationElement.
        FederationElement fedElement = (FederationElement)element;

        // A null list means the field was not supplied, and the element is left unchanged. An
        // empty list is refused, because this role's metadata must keep the element.
        List<Object> tokenIssuerNames =
                RemoteIDPSchemaField.TOKEN_ISSUER_NAME
                        .asServices(content, metaSchemaConverters);
        if (tokenIssuerNames != null) {
            if (tokenIssuerNames.isEmpty()) {
                throw new BadRequestException(
                        "tokenIssuerName cannot be deleted");
            }

            // Only the value of the existing element is replaced. Only the first converted entry
            // is used, so a list of two names keeps only the first.
            TokenIssuerNameElement current = WSFederationMetaUtils
                    .getTokenIssuerNameElement(fedElement);
            TokenIssuerNameElement newElement =
                    (TokenIssuerNameElement)tokenIssuerNames.get(0);
            current.setValue(newElement.getValue());
        }

        List<Object> tokenIssuerEndpoints =
                RemoteIDPSchemaField.TOKEN_ISSUER_ENDPOINT
                        .asServices(content, metaSchemaConverters);
        if (tokenIssuerEndpoints != null) {
            if (tokenIssuerEndpoints.isEmpty()) {
                throw new BadRequestException(
                        "tokenIssuerEndpoint cannot be deleted");
            }

            // As with the issuer name, only the address is copied onto the endpoint already in the
            // metadata.
            TokenIssuerEndpointElement current = WSFederationMetaUtils
                    .getTokenIssuerEndpointElement(fedElement);
            TokenIssuerEndpointElement newElement =
                    (TokenIssuerEndpointElement)tokenIssuerEndpoints.get(0);
            current.setAddress(newElement.getAddress());
        }

        List<Object> claimTypes =
                RemoteIDPSchemaField.CLAIM_TYPE_OFFERED
                .asServices(content, metaSchemaConverters);
        if (claimTypes != null) {
            if (claimTypes.isEmpty()) {
                throw new BadRequestException(
                        "claimTypeOffered cannot be deleted");
            }

            UriNamedClaimTypesOfferedElement current = WSFederationMetaUtils
                    .getUriNamedClaimTypesOfferedElement(fedElement);
            UriNamedClaimTypesOfferedElement newElement =
                    (UriNamedClaimTypesOfferedElement)claimTypes.get(0);
            // Clearing before addAll replaces the list instead of merging it. For example,
            // existing claim types [a, b] with new [c] become [c].
            current.getClaimType().clear();
            current.getClaimType().addAll(newElement.getClaimType());
        }
    }

    /**
     * リモートIDPのSSO要素を更新する。
     *
     * @param configFactory WSFederationの要素を作成するためのFactory。
     * @param realm Realm名。
     * @param content Json表現。
     * @param ssoConfig リモートIDPのSSO要素。
     * @throws JAXBException 変換に失敗。
     * @throws BadRequestException 不正なリクエスト。
     */
    @Override
    public void updateSSOConfigFromJson(
            final com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory
            configFactory, final String realm, final JsonValue content,
            final Object ssoConfig) throws JAXBException, BadRequestException {
        // The cast throws ClassCastException if the config is not an IDPSSOConfigElement.
        IDPSSOConfigElement idpssoConfig = (IDPSSOConfigElement)ssoConfig;

        // The attribute elements are built from the JSON content for this realm. They are then
        // applied to the live list that getAttribute returns.
        List<AttributeElement> attributes =
                createAttributeElements(configFactory, realm, content);

        updateAttributes(idpssoConfig.getAttribute(), attributes);
    }

    /**
     * 各項目のデフォルト値を返す。
     *
     * Integer が返り値である項目について、デフォルト値が必要な場合は
     * 派生クラスでこの関数をoverrideすること。
     *
     * @param key 項目名。
     * @return 指定した項目名に対するデフォルト値。デフォルト値はoverrideすること。
     */
    @Override
    protected int getDefaultInt(final String key) {
        // Any key not matched below falls back to 0. A null key would throw NullPointerException
        // in the string switch.
        int value = 0;

        switch (key) {
        case "assertionEffectiveTime":
            // The key equals the field name of ASSERTION_EFFECT_TIME, so that field gets 600 when
            // no value is set.
            value = 600;
            break;
        default:
            break;
        }

        return value;
    }

    /**
     * リモートIDPの各スキーマ要素を返す。
     *
     * 派生クラスではSchemaFieldの型一覧を返す様に実装すること。
     *
     * @return 各スキーマ要素。
     */
    @Override
    protected EnumSchemaField[] getSchemaFields() {
        // Every RemoteIDPSchemaField constant is returned, in declaration order.
        return RemoteIDPSchemaField.values();
    }

    /**
     * 派生クラスSchema用のフィールドを取得する。
     *
     * @param fieldName フィールド名。
     * @return フィールド名に対応する派生クラスSchemaフィールド。
     */
    @Override
    protected EnumSchemaField getSchemaField(final String fieldName) {
        // This returns null for any name that no constant has, because getByFieldName falls
        // through its loop.
        return RemoteIDPSchemaField.getByFieldName(fieldName);
    }
}
