/*
 * Determines which WS-Federation roles, identity provider and/or service provider, an entity has,
 * as a list of "IDP"/"SP" tags. Two overloads look up the stored extended configs, with and
 * without the caller's token. They fall back to the descriptor when neither config is stored and
 * return whatever they collected if a metadata error occurs. The descriptor overload detects roles
 * from marker elements, then checks that each detected role has its required elements. For a
 * dual-role descriptor, it also checks that the IDP and SP do not share issuer elements. That
 * overload throws on invalid descriptors, which the import and query paths rely on.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.iplanet.sso.SSOToken;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.SingleSignOutNotificationEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerEndpointElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerNameElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenTypesOfferedElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.UriNamedClaimTypesOfferedElement;
import com.sun.identity.wsfederation.meta.WSFederationMetaException;
import com.sun.identity.wsfederation.meta.WSFederationMetaManager;

import java.util.ArrayList;
import java.util.List;

/**
 * モデル操作のためのUtilityクラス
 */
public class WSFedEntityUtils {
    /**
     * Role tags stored in the lists, in the order IDP then SP.
     */
    public static final String IDENTITY_PROVIDER = "IDP";
    public static final String SERVICE_PROVIDER = "SP";

    /**
     * WSFedEntityのroleを取得する
     *
     * @param token token
     * @param realm realm
     * @param entityID entityID
     * @return roles
     */
    public static List<String> getRoles(SSOToken token, String realm, String entityID) {
        List<String> roles = new ArrayList<>();
        try {
            WSFederationMetaManager metaManager = new WSFederationMetaManager(token);
            if (metaManager.getIDPSSOConfig(realm, entityID) != null) {
                roles.add(IDENTITY_PROVIDER);
            }
            if (metaManager.getSPSSOConfig(realm, entityID) != null) {
                roles.add(SERVICE_PROVIDER);
            }

            // With neither config, the roles come from the descriptor. If that descriptor is
            // invalid, the exception is swallowed and the empty list is returned.
            if (roles.isEmpty()) {
                FederationElement fedElem = metaManager.getEntityDescriptor(realm, entityID);
                roles = getRoles(fedElem);
            }
        } catch (WSFederationMetaException e) {
        }

        return roles;
    }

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

            if (roles.isEmpty()) {
                FederationElement fedElem = metaManager.getEntityDescriptor(realm, entityID);
                roles = WSFedEntityUtils.getRoles(fedElem);
            }
        } catch (WSFederationMetaException e) {
            ;
        }

        return roles;
    }

    /**
     * WSFedEntityのroleを取得する
     * IDP/SPそれぞれのTokenIssuerName/TokenIssuerEndpoint、TokenTypesOffered、
     * NamedClaimTypesOffered、SingleSignOutNotificationEndpointの有無で判定する
     *
     * @param fedElement FederationElement
     * @return roles
     * @throws WSFederationMetaException if an error occurs.
     */
    public static List<String> getRoles(FederationElement fedElement)
            throws WSFederationMetaException{
        List<String> roles = new ArrayList<>();
        if (fedElement != null) {
            // Get role specific elements
            for (Object o : fedElement.getAny()) {
                if (o instanceof UriNamedClaimTypesOfferedElement) {
                    roles.add(WSFedEntityUtils.IDENTITY_PROVIDER);
                } else if (o instanceof SingleSignOutNotificationEndpointElement) {
                    roles.add(WSFedEntityUtils.SERVICE_PROVIDER);
                }
            }

            TokenIssuerNameElement idpTokenIssuerName = null;
            TokenIssuerNameElement spTokenIssuerName = null;
            TokenIssuerEndpointElement idpTokenIssuerEndpoint = null;
            TokenIssuerEndpointElement spTokenIssuerEndpoint = null;

            // check that each role (IDP/SP) contains all required elements
            if (roles.contains(WSFedEntityUtils.IDENTITY_PROVIDER)) {
                // The IDP role takes the first token issuer name and endpoint and also needs token
                // types offered; any of them missing makes the descriptor invalid.
                idpTokenIssuerName = WSFederationMetaUtils.getTokenIssuerNameElement(fedElement);
                idpTokenIssuerEndpoint = WSFederationMetaUtils.getTokenIssuerEndpointElement(fedElement);
                TokenTypesOfferedElement tokenTypesOffered = WSFederationMetaUtils.getTokenTypesOfferedElement(fedElement);
                if (idpTokenIssuerName == null
                        || idpTokenIssuerEndpoint == null
                        || tokenTypesOffered == null) {
                    throw new WSFederationMetaException(
                            "Invalid IDP role configuration in WSFederation metadata.");
                }
            }

            if (roles.contains(WSFedEntityUtils.SERVICE_PROVIDER)) {
                // The SP role takes the last token issuer name and endpoint, so a single-role SP
                // can use its only pair.
                spTokenIssuerName = WSFederationMetaUtils.getLastTokenIssuerNameElement(fedElement);
                spTokenIssuerEndpoint = WSFederationMetaUtils.getLastTokenIssuerEndpointElement(fedElement);
                if (spTokenIssuerName == null
                        || spTokenIssuerEndpoint == null){
                    throw new WSFederationMetaException(
                            "Invalid SP role configuration in WSFederation metadata.");
                }
            }

            // for dual roles, IDP and SP must not share the same element
            if (roles.contains(WSFedEntityUtils.IDENTITY_PROVIDER)
                    && roles.contains(WSFedEntityUtils.SERVICE_PROVIDER)) {
                // This is an identity comparison. With just one token issuer name in a dual-role
                // descriptor, first and last are the same object and the descriptor is rejected;
                // the IDP and SP each need their own name and endpoint.
                if (idpTokenIssuerName == spTokenIssuerName ||
                        idpTokenIssuerEndpoint == spTokenIssuerEndpoint) {
                    throw new WSFederationMetaException(
                            "Invalid dual role configuration in WSFederation metadata.");
                }
            }
        }
        return roles;
    }
}
