/*
 * Converts the claim types offered in federation metadata to a JSON list of URIs and back. Reading
 * collects each ClaimType Uri, while writing builds one new element holding a ClaimType per URI.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.converter;

import com.sun.identity.wsfederation.common.WSFederationConstants;
import com.sun.identity.wsfederation.jaxb.wsfederation.ClaimType;
import com.sun.identity.wsfederation.jaxb.wsfederation.DisplayNameType;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;
import com.sun.identity.wsfederation.jaxb.wsfederation.UriNamedClaimTypesOfferedElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.schema.converter.MetadataSchemaConverter;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFederationMetaUtils;

import org.forgerock.json.JsonValue;

/**
 * IdPが提供するクレームタイプ（UriNamedClaimTypesOffered要素）とJSONのURIのリストを相互変換するコンバータ。
 */
public class UriNamedClaimTypesOffered extends MetadataSchemaConverter {

    @Override
    public Object toJson(Object object) {
        UriNamedClaimTypesOfferedElement element =
                WSFederationMetaUtils.getUriNamedClaimTypesOfferedElement((FederationElement) object);
        // Without the element the result is an empty list, never null.
        List<String> result = new ArrayList<>();
        if (element != null) {
            for (Object claimType : element.getClaimType()) {
                result.add(((ClaimType) claimType).getUri());
            }
        }
        return result;
    }

    /**
     * フィールドが無い場合はnull、nullまたは空のリストの場合は空リスト（削除）、URIのリストの場合は
     * それらのクレームタイプを持つ要素1つのリストを返す。既知のクレームタイプには表示名を付ける。
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<Object> asServices(JsonValue target) throws JAXBException {
        if (target == null) {
            return null;
        }
        List<Object> result = new ArrayList<>();
        // Null and an empty list both clear the element.
        if (target.isNull() || (target.isList() && target.asList().isEmpty())) {
            return result;
        }
        if (!target.isList()) {
            throw new IllegalArgumentException("Invalid field value syntax");
        }
        ObjectFactory metaFactory = new ObjectFactory();
        UriNamedClaimTypesOfferedElement element = metaFactory.createUriNamedClaimTypesOfferedElement();
        for (Object uri : target.asList()) {
            // One non-string entry refuses the whole list, so no partial element is returned.
            if (!(uri instanceof String)) {
                throw new IllegalArgumentException("Invalid field value syntax");
            }
            ClaimType claimType = metaFactory.createClaimType();
            claimType.setUri((String) uri);
            // NAMED_CLAIM_TYPES and NAMED_CLAIM_DISPLAY_NAMES are read as parallel arrays: a URI
            // found at index k gets display name k, while unknown URIs get no DisplayName.
            int known = Arrays.asList(WSFederationConstants.NAMED_CLAIM_TYPES).indexOf(uri);
            if (known >= 0) {
                DisplayNameType displayName = metaFactory.createDisplayNameType();
                displayName.setValue(WSFederationConstants.NAMED_CLAIM_DISPLAY_NAMES[known]);
                claimType.setDisplayName(displayName);
            }
            // Duplicate URIs are not merged; each occurrence adds its own ClaimType.
            element.getClaimType().add(claimType);
        }
        // All claim types go into a single element, so the list holds exactly one entry.
        result.add(element);
        return result;
    }
}
