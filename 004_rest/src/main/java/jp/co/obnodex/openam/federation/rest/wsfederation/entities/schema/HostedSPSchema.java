/*
 * Maps the "/sp" part of a hosted entity's JSON to and from WS-Federation storage. The token
 * issuer name, the token issuer endpoint and the single sign-out endpoint live in the federation
 * metadata, metaAlias lives on the SP config element, and the remaining fields are extended-config
 * attributes. readJson builds the response sections from the stored objects.
 * createFederationFromJson and updateFederationFromJson write the three metadata elements, and
 * updateSSOConfigFromJson writes metaAlias and the attributes. Every path looks up its converters
 * by field name in the maps the constructor fills.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;

import com.sun.identity.wsfederation.common.WSFederationConstants;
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

import jp.co.obnodex.openam.federation.rest.common.entities.schema.EnumSchemaField;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.entityconfig.SPSSOConfig;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.SPTokenIssuerEndpoint;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.SPTokenIssuerName;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter.SingleSignOutNotificationEndpoint;

import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.openam.utils.StringUtils;

/**
 * {@link WSFedRoleSchema}の実装であり、hosted SPの"/sp"配下を扱う。
 * SPのTokenIssuerName、TokenIssuerEndpointはメタデータの最後の要素を使う。
 */
public class HostedSPSchema extends WSFedRoleSchema {

    /**
     * WS-Federation hosted SPを扱うためのクラスのコンストラクタ。
     *
     * @param jsonSchema hosted エンティティの Json Schema。
     */
    public HostedSPSchema(JsonValue jsonSchema) {
        // The three metadata fields get dedicated converters under their field names before the
        // schema walk. That walk receives the schema's /sp properties and the hosted SP attribute
        // names from SPSSOConfig.
        metaSchemaConverters.put("tokenIssuerName", new SPTokenIssuerName());
        metaSchemaConverters.put("tokenIssuerEndpoint", new SPTokenIssuerEndpoint());
        metaSchemaConverters.put("singleSignOutNotificationEndpoint", new SingleSignOutNotificationEndpoint());
        createConverterRecursive(jsonSchema.get(new JsonPointer("/properties/sp/properties")), metaSchemaConverters,
                exSchemaConverters, SPSSOConfig.getHostedConfigs());
    }

    @Override
    public void readJson(Object entityDescriptor, String metaAlias, Map<String, List<String>> configMap,
            JsonValue content) {
        // Built as a separate object and put under "sp" at the end as a plain map, replacing any
        // earlier "sp" in content.
        JsonValue sp = json(object());
        FederationElement fedElement = (FederationElement) entityDescriptor;

        // Each section is a LinkedHashMap, so fields appear in the response in the order they are
        // added here.
        Map<String, Object> general = new LinkedHashMap<>();
        // metaAlias comes from the argument, not from configMap, and may be null.
        HostedSPSchemaField.META_ALIAS.addMetadata(metaAlias, metaSchemaConverters, general);
        HostedSPSchemaField.DISPLAY_NAME.addConfig(configMap, exSchemaConverters, general);
        // The metadata fields receive the whole FederationElement rather than a single value.
        HostedSPSchemaField.TOKEN_ISSUER_NAME.addMetadata(fedElement, metaSchemaConverters, general);
        HostedSPSchemaField.TOKEN_ISSUER_ENDPOINT.addMetadata(fedElement, metaSchemaConverters, general);
        HostedSPSchemaField.SINGLE_SIGN_OUT_ENDPOINT.addMetadata(fedElement, metaSchemaConverters, general);
        sp.put("general", general);

        // A config attribute missing from configMap still yields a key, holding whatever its
        // converter returns for null.
        Map<String, Object> assertionSigned = new LinkedHashMap<>();
        HostedSPSchemaField.WANT_ASSERTION_SIGNED.addConfig(configMap, exSchemaConverters, assertionSigned);
        sp.put("assertionSigned", assertionSigned);

        Map<String, Object> accountMapper = new LinkedHashMap<>();
        HostedSPSchemaField.ACCOUNT_MAPPER.addConfig(configMap, exSchemaConverters, accountMapper);
        sp.put("accountMapper", accountMapper);

        Map<String, Object> attributeMapper = new LinkedHashMap<>();
        HostedSPSchemaField.ATTR_MAPPER.addConfig(configMap, exSchemaConverters, attributeMapper);
        HostedSPSchemaField.ATTR_MAP.addConfig(configMap, exSchemaConverters, attributeMapper);
        sp.put("attributeMapper", attributeMapper);

        Map<String, Object> assertionTime = new LinkedHashMap<>();
        HostedSPSchemaField.ASSERTION_EFFECT_TIME.addConfig(configMap, exSchemaConverters, assertionTime);
        HostedSPSchemaField.ASSERTION_TIME_SKEW.addConfig(configMap, exSchemaConverters, assertionTime);
        sp.put("assertionTime", assertionTime);

        Map<String, Object> defaultRelay = new LinkedHashMap<>();
        HostedSPSchemaField.DEFAULT_RELAY_STATE.addConfig(configMap, exSchemaConverters, defaultRelay);
        sp.put("defaultRelay", defaultRelay);

        Map<String, Object> homeRealmDiscovery = new LinkedHashMap<>();
        HostedSPSchemaField.HOME_REALM_DISCOVERY.addConfig(configMap, exSchemaConverters, homeRealmDiscovery);
        sp.put("homeRealmDiscovery", homeRealmDiscovery);

        Map<String, Object> idpSelection = new LinkedHashMap<>();
        HostedSPSchemaField.ACCOUNT_REALM_SELECTION.addConfig(configMap, exSchemaConverters, idpSelection);
        HostedSPSchemaField.ACCOUNT_REALM_COOKIE_NAME.addConfig(configMap, exSchemaConverters, idpSelection);
        HostedSPSchemaField.USER_AGENT_KEY.addConfig(configMap, exSchemaConverters, idpSelection);
        sp.put("idpSelection", idpSelection);

        content.put("sp", sp.getObject());
    }

    @Override
    public boolean hasField(JsonValue content) {
        // isDefined is true even for {"sp": null}, which lets callers detect an attempt to remove
        // the role.
        return content.isDefined("sp");
    }

    @Override
    public boolean hasTarget(JsonValue content) {
        // get on a missing key yields a null JsonValue, so both an absent and a null "sp" give
        // false. Example: {"sp": null} gives hasField true and hasTarget false.
        return content.get("sp").isNotNull();
    }

    /**
     * tokenIssuerName、tokenIssuerEndpoint、singleSignOutNotificationEndpointは必須。
     * SPの要素はgetAny()の末尾に追加するので、IdPと両方のロールを持つ場合もSPの要素が最後になる。
     */
    @Override
    public void createFederationFromJson(ObjectFactory metaFactory, String realm, JsonValue content, Object element)
            throws JAXBException, BadRequestException {
        FederationElement fedElement = (FederationElement) element;
        // The elements are appended in a fixed order: name, endpoint, sign-out. Each field must
        // convert to at least one element.
        fedElement.getAny().add(required(HostedSPSchemaField.TOKEN_ISSUER_NAME, content));
        fedElement.getAny().add(required(HostedSPSchemaField.TOKEN_ISSUER_ENDPOINT, content));
        fedElement.getAny().add(required(HostedSPSchemaField.SINGLE_SIGN_OUT_ENDPOINT, content));
    }

    /**
     * フィールドが無い要素はそのまま、空の値は削除できないので拒否、その他は既存の要素の値を置き換える。
     */
    @Override
    public void updateFederationFromJson(ObjectFactory metaFactory, String realm, JsonValue content, Object element)
            throws JAXBException, BadRequestException {
        FederationElement fedElement = (FederationElement) element;

        // updated returns null when the field is absent, and the stored element is then left
        // alone. Otherwise only the value is copied onto the existing element, which stays in
        // place.
        TokenIssuerNameElement name = (TokenIssuerNameElement) updated(HostedSPSchemaField.TOKEN_ISSUER_NAME, content);
        if (name != null) {
            WSFederationMetaUtils.getLastTokenIssuerNameElement(fedElement).setValue(name.getValue());
        }
        TokenIssuerEndpointElement endpoint =
                (TokenIssuerEndpointElement) updated(HostedSPSchemaField.TOKEN_ISSUER_ENDPOINT, content);
        if (endpoint != null) {
            // Only the address of the last TokenIssuerEndpoint is replaced, so an earlier
            // endpoint, such as one added first by the IdP role, keeps its address.
            WSFederationMetaUtils.getLastTokenIssuerEndpointElement(fedElement).setAddress(endpoint.getAddress());
        }
        SingleSignOutNotificationEndpointElement signOut =
                (SingleSignOutNotificationEndpointElement) updated(HostedSPSchemaField.SINGLE_SIGN_OUT_ENDPOINT, content);
        if (signOut != null) {
            // The sign-out endpoint is looked up without the last-element rule, and only its
            // address is changed.
            WSFederationMetaUtils.getSingleSignOutNotificationEndpointElement(fedElement)
                    .setAddress(signOut.getAddress());
        }
    }

    @Override
    public void updateSSOConfigFromJson(com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory,
            String realm, JsonValue content, Object ssoConfig) throws JAXBException, BadRequestException {
        SPSSOConfigElement spssoConfig = (SPSSOConfigElement) ssoConfig;

        // metaAlias is required on every SSO config update; null and "" both fail.
        String metaAlias = HostedSPSchemaField.META_ALIAS.asString(content, metaSchemaConverters);
        if (StringUtils.isEmpty(metaAlias)) {
            throw new BadRequestException("metaAlias is not specified");
        }
        spssoConfig.setMetaAlias(metaAlias);

        // The new elements are built from the JSON fields and passed to updateAttributes together
        // with the element's live attribute list.
        List<AttributeElement> attributes = createAttributeElements(configFactory, realm, content);
        updateAttributes(spssoConfig.getAttribute(), attributes);
    }

    @Override
    protected boolean getDefaultBoolean(String key) {
        // Only wantAssertionSigned defaults to true; every other boolean field defaults to false.
        return "wantAssertionSigned".equals(key);
    }

    @Override
    protected String getDefaultChoice(String key) {
        // AccountRealmSelection falls back to the library's default constant; other choice fields
        // have no default.
        return "AccountRealmSelection".equals(key) ? WSFederationConstants.ACCOUNT_REALM_SELECTION_DEFAULT : null;
    }

    @Override
    protected int getDefaultInt(String key) {
        // assertionEffectiveTime defaults to 600 and assertionTimeSkew to 300; any other integer
        // field defaults to 0.
        switch (key) {
        case "assertionEffectiveTime":
            return 600;
        case "assertionTimeSkew":
            return 300;
        default:
            return 0;
        }
    }

    @Override
    protected EnumSchemaField[] getSchemaFields() {
        // checkJsonKeys validates every key under "/sp" against this list.
        return HostedSPSchemaField.values();
    }

    @Override
    protected EnumSchemaField getSchemaField(String fieldName) {
        return HostedSPSchemaField.getByFieldName(fieldName);
    }

    private Object required(HostedSPSchemaField field, JsonValue content) throws JAXBException, BadRequestException {
        // null and an empty list both count as not specified. Elements after the first are
        // ignored.
        List<Object> elements = field.asServices(content, metaSchemaConverters);
        if (elements == null || elements.isEmpty()) {
            throw new BadRequestException(field.getFieldName() + " is not specified");
        }
        return elements.get(0);
    }

    private Object updated(HostedSPSchemaField field, JsonValue content) throws JAXBException, BadRequestException {
        List<Object> elements = field.asServices(content, metaSchemaConverters);
        // null means no change was requested. An empty list would mean deleting the element, which
        // this update does not allow, so it is refused.
        if (elements == null) {
            return null;
        }
        if (elements.isEmpty()) {
            throw new BadRequestException(field.getFieldName() + " cannot be deleted");
        }
        return elements.get(0);
    }
}
