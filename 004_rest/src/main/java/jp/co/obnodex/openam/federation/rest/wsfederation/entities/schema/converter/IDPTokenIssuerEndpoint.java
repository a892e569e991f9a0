/*
 * Maps the address of an endpoint element in federation metadata to a JSON string and back.
 * getElement picks which element to read and createElement which element to build, so subclasses
 * reuse toJson and asServices by overriding only those two hooks; here both target
 * TokenIssuerEndpoint.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter;

import com.sun.identity.wsfederation.jaxb.wsaddr.AttributedURIType;
import com.sun.identity.wsfederation.jaxb.wsaddr.EndpointReferenceType;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.MetadataSchemaConverter;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;

import org.forgerock.json.JsonValue;

/**
 * IdPのTokenIssuerEndpoint（メタデータの最初のTokenIssuerEndpoint要素）のアドレスとJSONの文字列を相互変換するコンバータ。
 */
public class IDPTokenIssuerEndpoint extends MetadataSchemaConverter {

    @Override
    public Object toJson(Object object) {
        // The argument must be a FederationElement, otherwise the cast fails.
        EndpointReferenceType element = getElement((FederationElement) object);
        // A missing element, or one without an address, reads as null.
        return element == null || element.getAddress() == null ? null : element.getAddress().getValue();
    }

    /**
     * フィールドが無い場合はnull、nullまたは空文字の場合は空リスト（削除）、文字列の場合はそのアドレスの要素1つのリストを返す。
     */
    @Override
    public List<Object> asServices(JsonValue target) throws JAXBException {
        if (target == null) {
            return null;
        }
        List<Object> result = new ArrayList<>();
        // An empty string is handled like null, giving an empty list that removes the element.
        if (target.isNull() || (target.isString() && target.asString().isEmpty())) {
            return result;
        }
        if (!target.isString()) {
            throw new IllegalArgumentException("Invalid field value syntax");
        }
        // The endpoint element comes from the metadata factory through the hook, while its address
        // comes from the WS-Addressing factory.
        EndpointReferenceType element = createElement(new ObjectFactory());
        AttributedURIType address = new com.sun.identity.wsfederation.jaxb.wsaddr.ObjectFactory()
                .createAttributedURIType();
        address.setValue(target.asString());
        element.setAddress(address);
        result.add(element);
        return result;
    }

    /**
     * 対象のエンドポイント要素を返す。
     */
    protected EndpointReferenceType getElement(FederationElement fedElement) {
        return WSFederationMetaUtils.getTokenIssuerEndpointElement(fedElement);
    }

    /**
     * 対象のエンドポイント要素を新しく作成する。
     */
    protected EndpointReferenceType createElement(ObjectFactory metaFactory) throws JAXBException {
        return metaFactory.createTokenIssuerEndpointElement();
    }
}
