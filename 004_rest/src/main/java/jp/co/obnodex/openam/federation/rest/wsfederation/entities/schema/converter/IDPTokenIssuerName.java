/*
 * Maps a TokenIssuerName element of federation metadata to a JSON string and back, with getElement
 * as the hook that decides which element is read; the SP side overrides it.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter;

import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;
import com.sun.identity.wsfederation.jaxb.wsfederation.TokenIssuerNameElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.MetadataSchemaConverter;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;

import org.forgerock.json.JsonValue;

/**
 * IdPのTokenIssuerName（メタデータの最初のTokenIssuerName要素）とJSONの文字列を相互変換するコンバータ。
 */
public class IDPTokenIssuerName extends MetadataSchemaConverter {

    @Override
    public Object toJson(Object object) {
        TokenIssuerNameElement element = getElement((FederationElement) object);
        // A missing element reads as null; otherwise its text is returned as is.
        return element == null ? null : element.getValue();
    }

    /**
     * フィールドが無い場合はnull、nullまたは空文字の場合は空リスト（削除）、文字列の場合はその値の要素1つのリストを返す。
     */
    @Override
    public List<Object> asServices(JsonValue target) throws JAXBException {
        if (target == null) {
            return null;
        }
        List<Object> result = new ArrayList<>();
        // Null and the empty string both yield an empty list that removes the element.
        if (target.isNull() || (target.isString() && target.asString().isEmpty())) {
            return result;
        }
        // Numbers, booleans, lists and objects are refused.
        if (!target.isString()) {
            throw new IllegalArgumentException("Invalid field value syntax");
        }
        // Unlike the endpoint converter, the created element type is fixed here; only reading is
        // overridable.
        TokenIssuerNameElement element = new ObjectFactory().createTokenIssuerNameElement();
        element.setValue(target.asString());
        result.add(element);
        return result;
    }

    /**
     * 対象のTokenIssuerName要素を返す。
     */
    protected TokenIssuerNameElement getElement(FederationElement fedElement) {
        return WSFederationMetaUtils.getTokenIssuerNameElement(fedElement);
    }
}
