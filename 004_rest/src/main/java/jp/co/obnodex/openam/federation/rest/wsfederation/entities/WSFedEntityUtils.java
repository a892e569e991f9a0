package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.SingleSignOutNotificationEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerNameElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenTypesOfferedElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.UriNamedClaimTypesOfferedElement;
import com.sun.identity.wsfederation.meta.WSFederationMetaException;
import com.sun.identity.wsfederation.meta.WSFederationMetaManager;
import com.sun.identity.wsfederation.meta.WSFederationMetaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * WSFederation SystemEntity のユーティリティメソッドを集約したユーティリティ クラス.
 *
 */
public class WSFedEntityUtils {
    /**
     * Role labels returned by both getRoles methods and tested with contains by callers.
     */
    public static final String IDENTITY_PROVIDER = "IDP";
    public static final String SERVICE_PROVIDER = "SP";

    /**
     * 指定したエンティティIDのSystenEntityの役割リストを返す.
     *
     * @param realm   realm.
     * @param entityID エンティティID.
     * @return SystemEntity の役割リスト.
     */
    public static List<String> getRoles(String realm, String entityID) {
        List<String> roles = new ArrayList<String>();

        try {
            WSFederationMetaManager metaManager = new WSFederationMetaManager();
            if (null != metaManager.getIDPSSOConfig(realm, entityID)) {
                roles.add(IDENTITY_PROVIDER);
            }
            if (null != metaManager.getSPSSOConfig(realm, entityID)) {
                roles.add(SERVICE_PROVIDER);
            }

            // Only when neither an IDP nor an SP config is stored are the roles worked out from
            // the metadata elements instead.
            if (roles.isEmpty()) {
                FederationElement fedElem = metaManager.getEntityDescriptor(realm, entityID);
                roles = WSFedEntityUtils.getRoles(fedElem);
            }
        } catch (WSFederationMetaException e) {
            // A metadata lookup failure is swallowed, so the caller gets the roles collected so
            // far, which may be an empty list.
            ;
        }

        return roles;
    }

    /**
     * 指定したFesderationElementのSystenEntityの役割リストを返す.
     * 
     * @param fedElement FesderationElement.
     * @return SystemEntity の役割リスト.
     * @throws WSFederationMetaException メタデータに不正な形式が含まれる場合.
     */
    public static List<String> getRoles(FederationElement fedElement)
            throws WSFederationMetaException {
        List<String> roles = new ArrayList<String>();
        // A null element yields an empty list rather than an exception.
        if (fedElement != null) {

            // FederationElementの子要素anyに、IDP設定があるかSP設定があるかで役割を判断する
            for (Object o : fedElement.getAny()) {
                // A role is added once per matching element, so the list can hold the same label
                // twice; later code only uses contains.
                if (o instanceof UriNamedClaimTypesOfferedElement) {
                    // IDP
                    roles.add(IDENTITY_PROVIDER);
                } else if (o instanceof SingleSignOutNotificationEndpointElement) {
                    roles.add(SERVICE_PROVIDER);
                }
            }

            // 双方の場合は、TokenIssuerNameElement, TokenIssuerEndpointElementが
            // IDP, SPで異なっていることを確認する
            TokenIssuerNameElement idpTokenIssuerName = null;
            TokenIssuerNameElement spTokenIssuerName = null;
            TokenIssuerEndpointElement idpTokenIssuerEndpoint = null;
            TokenIssuerEndpointElement spTokenIssuerEndpoint = null;

            if (roles.contains(IDENTITY_PROVIDER)) {
                idpTokenIssuerName = WSFederationMetaUtils
                        .getTokenIssuerNameElement(fedElement);
                idpTokenIssuerEndpoint = WSFederationMetaUtils
                        .getTokenIssuerEndpointElement(fedElement);
                TokenTypesOfferedElement tokenTypesOffered = WSFederationMetaUtils
                        .getTokenTypesOfferedElement(fedElement);
                // An IDP role needs a token issuer name, an endpoint and offered token types; any
                // one missing rejects the whole entity.
                if ((null == idpTokenIssuerName)
                        || (null == idpTokenIssuerEndpoint)
                        || (null == tokenTypesOffered)) {
                    throw new WSFederationMetaException(
                            "Invalid IDP role configuration in WSFederation metadata.");
                }
            }

            if (roles.contains(SERVICE_PROVIDER)) {
                // The SP values come from the last matching elements, while the IDP values above
                // come from the first ones.
                spTokenIssuerName = WSFederationMetaUtils
                        .getLastTokenIssuerNameElement(fedElement);
                spTokenIssuerEndpoint = WSFederationMetaUtils
                        .getLastTokenIssuerEndpointElement(fedElement);
                if ((null == spTokenIssuerName)
                        || (null == spTokenIssuerEndpoint)) {
                    throw new WSFederationMetaException(
                            "Invalid SP role configuration in WSFederation metadata.");
                }
            }

            if (roles.contains(IDENTITY_PROVIDER)
                    && roles.contains(SERVICE_PROVIDER)) {
                // Compared by reference, not by value: a dual-role entity is rejected when both
                // roles resolve to the very same name or endpoint element object.
                if ((idpTokenIssuerName == spTokenIssuerName)
                        || (idpTokenIssuerEndpoint == spTokenIssuerEndpoint)) {
                    throw new WSFederationMetaException(
                            "Invalid dual role configuration in WSFederation metadata.");
                }
            }
        }

        return roles;
    }
}
