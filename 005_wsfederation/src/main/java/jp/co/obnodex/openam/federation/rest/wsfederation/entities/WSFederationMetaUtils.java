/*
 * Finds typed JAXB elements in WS-Federation metadata and extended metadata, and passes attribute
 * reading, XML parsing and realm lookup through to OpenAM's class of the same simple name. Every
 * lookup runs through the private list find, which returns the first instance of the requested
 * type or, when asked, the last one, and null when none is present. Metadata getters scan the
 * FederationElement's getAny() list; config getters scan the mixed IDP/SP config list of the
 * extended metadata.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.sun.identity.wsfederation.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.wsfederation.jaxb.entityconfig.FederationConfigElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.IDPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.SPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.SingleSignOutNotificationEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerNameElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenSigningKeyInfoElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenTypesOfferedElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.UriNamedClaimTypesOfferedElement;

import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

/**
 * WS-Federationのメタデータ・拡張メタデータから要素を取り出すユーティリティクラス。
 * OpenAMの{@link com.sun.identity.wsfederation.meta.WSFederationMetaUtils}に無い要素の検索を持ち、
 * その他はOpenAMのクラスに委譲する。
 */
public final class WSFederationMetaUtils {

    /**
     * Holds static methods only, so it is never instantiated.
     */
    private WSFederationMetaUtils() {
    }

    public static TokenIssuerNameElement getTokenIssuerNameElement(FederationElement fedElement) {
        return find(fedElement, TokenIssuerNameElement.class, false);
    }

    public static TokenIssuerEndpointElement getTokenIssuerEndpointElement(FederationElement fedElement) {
        return find(fedElement, TokenIssuerEndpointElement.class, false);
    }

    /**
     * Given getAny() of [nameA, endpoint, nameB], getTokenIssuerNameElement returns nameA and this
     * method returns nameB.
     */
    public static TokenIssuerNameElement getLastTokenIssuerNameElement(FederationElement fedElement) {
        return find(fedElement, TokenIssuerNameElement.class, true);
    }

    public static TokenIssuerEndpointElement getLastTokenIssuerEndpointElement(FederationElement fedElement) {
        return find(fedElement, TokenIssuerEndpointElement.class, true);
    }

    public static TokenTypesOfferedElement getTokenTypesOfferedElement(FederationElement fedElement) {
        return find(fedElement, TokenTypesOfferedElement.class, false);
    }

    public static TokenSigningKeyInfoElement getTokenSigningKeyInfoElement(FederationElement fedElement) {
        return find(fedElement, TokenSigningKeyInfoElement.class, false);
    }

    public static UriNamedClaimTypesOfferedElement getUriNamedClaimTypesOfferedElement(
            FederationElement fedElement) {
        return find(fedElement, UriNamedClaimTypesOfferedElement.class, false);
    }

    public static SingleSignOutNotificationEndpointElement getSingleSignOutNotificationEndpointElement(
            FederationElement fedElement) {
        return find(fedElement, SingleSignOutNotificationEndpointElement.class, false);
    }

    /**
     * 拡張メタデータの最初のIDP設定を返す。無い場合はnull。
     */
    public static IDPSSOConfigElement getIDPSSOConfig(FederationConfigElement fedConfig) {
        return find(fedConfig.getIDPSSOConfigOrSPSSOConfig(), IDPSSOConfigElement.class, false);
    }

    /**
     * 拡張メタデータの最初のSP設定を返す。無い場合はnull。
     */
    public static SPSSOConfigElement getSPSSOConfig(FederationConfigElement fedConfig) {
        return find(fedConfig.getIDPSSOConfigOrSPSSOConfig(), SPSSOConfigElement.class, false);
    }

    /**
     * This and the next two methods delegate with fully qualified names, because this class's
     * simple name hides the OpenAM class.
     */
    public static Map<String, List<String>> getAttributes(BaseConfigType config) {
        return com.sun.identity.wsfederation.meta.WSFederationMetaUtils.getAttributes(config);
    }

    public static Object convertStringToJAXB(String xml) throws JAXBException {
        return com.sun.identity.wsfederation.meta.WSFederationMetaUtils.convertStringToJAXB(xml);
    }

    public static String getRealmByMetaAlias(String metaAlias) {
        return com.sun.identity.wsfederation.meta.WSFederationMetaUtils.getRealmByMetaAlias(metaAlias);
    }

    /**
     * Reads the untyped getAny() list of the metadata element; fedElement must not be null.
     */
    private static <T> T find(FederationElement fedElement, Class<T> type, boolean last) {
        return find(fedElement.getAny(), type, last);
    }

    /**
     * Without last, the loop breaks at the first match; with last it keeps overwriting result, so
     * the final match wins. Elements of other types are skipped, and an empty list or no match
     * leaves null.
     */
    private static <T> T find(List<?> elements, Class<T> type, boolean last) {
        T result = null;
        for (Object element : elements) {
            if (type.isInstance(element)) {
                result = type.cast(element);
                if (!last) {
                    break;
                }
            }
        }
        return result;
    }
}
