/*
 * Reuses the endpoint conversion of the IdP converter for the SP's single sign-out notification
 * endpoint by overriding both hooks.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter;

import com.sun.identity.wsfederation.jaxb.wsaddr.EndpointReferenceType;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;

/**
 * SPのSingleSignOutNotificationEndpoint要素のアドレスとJSONの文字列を相互変換するコンバータ。
 */
public class SingleSignOutNotificationEndpoint extends IDPTokenIssuerEndpoint {

    @Override
    protected EndpointReferenceType getElement(FederationElement fedElement) {
        return WSFederationMetaUtils.getSingleSignOutNotificationEndpointElement(fedElement);
    }

    /**
     * Creation is redirected too, so asServices builds this element type rather than a
     * TokenIssuerEndpoint.
     */
    @Override
    protected EndpointReferenceType createElement(ObjectFactory metaFactory) throws JAXBException {
        return metaFactory.createSingleSignOutNotificationEndpointElement();
    }
}
