/*
 * Tests how WSFedEntityUtils.getRoles derives the IDP and SP roles from the child elements of a
 * parsed Federation element, and which combinations it refuses with WSFederationMetaException.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.meta.WSFederationMetaException;
import com.sun.identity.wsfederation.meta.WSFederationMetaUtils;

import java.util.Collections;

import org.junit.Test;

public class WSFedEntityUtilsTest {

    /**
     * Default namespace for the federation elements, plus the wsa prefix used by the Address
     * children.
     */
    static final String NS = "xmlns=\"http://schemas.xmlsoap.org/ws/2006/12/federation\" "
            + "xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"";
    static final String ISSUER = "<TokenIssuerName>https://idp.example.test</TokenIssuerName>"
            + "<TokenIssuerEndpoint><wsa:Address>https://idp.example.test/sts</wsa:Address></TokenIssuerEndpoint>";
    static final String TOKEN_TYPES = "<TokenTypesOffered><TokenType Uri=\"urn:oasis:names:tc:SAML:1.1\"/></TokenTypesOffered>";
    static final String CLAIMS = "<UriNamedClaimTypesOffered><ClaimType Uri=\"http://schemas.xmlsoap.org/claims/UPN\">"
            + "<DisplayName>UPN</DisplayName></ClaimType></UriNamedClaimTypesOffered>";
    static final String SP = "<TokenIssuerName>urn:sp</TokenIssuerName>"
            + "<TokenIssuerEndpoint><wsa:Address>https://sp.example.test/</wsa:Address></TokenIssuerEndpoint>"
            + "<SingleSignOutNotificationEndpoint><wsa:Address>https://sp.example.test/out</wsa:Address>"
            + "</SingleSignOutNotificationEndpoint>";

    /**
     * Wraps the children in a Federation element and parses it through the library's
     * string-to-JAXB conversion.
     */
    static FederationElement federation(String entityID, String children) throws Exception {
        return (FederationElement) WSFederationMetaUtils.convertStringToJAXB(
                "<Federation FederationID=\"" + entityID + "\" " + NS + ">" + children + "</Federation>");
    }

    /**
     * Expects getRoles to throw WSFederationMetaException for these children.
     */
    private static void invalid(String children) throws Exception {
        try {
            WSFedEntityUtils.getRoles(federation("e", children));
            fail("invalid role configuration accepted: " + children);
        } catch (WSFederationMetaException expected) {
            // refused
        }
    }

    @Test
    public void rolesComeFromTheRoleElements() throws Exception {
        // An IdP needs issuer name, issuer endpoint, token types and claim types; roles are listed
        // IDP before SP.
        assertEquals(asList("IDP"), WSFedEntityUtils.getRoles(federation("e", ISSUER + TOKEN_TYPES + CLAIMS)));
        assertEquals(asList("SP"), WSFedEntityUtils.getRoles(federation("e", SP)));
        assertEquals(asList("IDP", "SP"), WSFedEntityUtils.getRoles(federation("e", ISSUER + TOKEN_TYPES + CLAIMS + SP)));
        // Issuer name and endpoint alone give no role at all, rather than an error.
        assertTrue(WSFedEntityUtils.getRoles(federation("e", ISSUER)).isEmpty());
        // A null federation yields an empty list.
        assertEquals(Collections.emptyList(), WSFedEntityUtils.getRoles((FederationElement) null));
    }

    @Test
    public void eachRoleNeedsItsElements() throws Exception {
        // IdP parts without token types are refused.
        invalid(ISSUER + CLAIMS);
        // Token and claim types without the issuer elements are refused.
        invalid(TOKEN_TYPES + CLAIMS);
        // A notification endpoint needs the SP issuer name and endpoint.
        invalid("<SingleSignOutNotificationEndpoint><wsa:Address>x</wsa:Address></SingleSignOutNotificationEndpoint>");
        // A dual role with one issuer name and endpoint shares them between IdP and SP.
        invalid(ISSUER + TOKEN_TYPES + CLAIMS
                + "<SingleSignOutNotificationEndpoint><wsa:Address>x</wsa:Address></SingleSignOutNotificationEndpoint>");
    }
}
