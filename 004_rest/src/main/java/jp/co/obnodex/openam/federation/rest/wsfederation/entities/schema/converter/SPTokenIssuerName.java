/*
 * Subclass of the IdP issuer name converter that changes only which element is read.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter;

import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerNameElement;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;

/**
 * SPのTokenIssuerName（メタデータの最後のTokenIssuerName要素）とJSONの文字列を相互変換するコンバータ。
 */
public class SPTokenIssuerName extends IDPTokenIssuerName {

    /**
     * Reading the last element keeps the SP value apart from the IdP's first one in dual-role
     * metadata.
     */
    @Override
    protected TokenIssuerNameElement getElement(FederationElement fedElement) {
        return WSFederationMetaUtils.getLastTokenIssuerNameElement(fedElement);
    }
}
