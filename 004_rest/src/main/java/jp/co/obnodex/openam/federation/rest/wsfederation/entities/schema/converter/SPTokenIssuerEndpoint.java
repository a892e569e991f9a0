/*
 * Subclass of the IdP endpoint converter that changes only which element is read.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter;

import com.sun.identity.wsfederation.jaxb.wsaddr.EndpointReferenceType;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;

/**
 * SPのTokenIssuerEndpoint（メタデータの最後のTokenIssuerEndpoint要素）のアドレスとJSONの文字列を相互変換するコンバータ。
 */
public class SPTokenIssuerEndpoint extends IDPTokenIssuerEndpoint {

    /**
     * Reading the last element keeps the SP endpoint apart from the IdP's first one when one
     * metadata holds both roles.
     */
    @Override
    protected EndpointReferenceType getElement(FederationElement fedElement) {
        return WSFederationMetaUtils.getLastTokenIssuerEndpointElement(fedElement);
    }
}
