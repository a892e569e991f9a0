package jp.co.obnodex.openam.server;

import static jp.co.obnodex.openam.server.OpenAM.REALM;
import static jp.co.obnodex.openam.server.OpenAM.admin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The WS-Federation entities REST API through OpenAM, as amadmin.
 */
public class WSFedRestApiTest {

    private static final String WSFED = REALM + "/realm-config/federation/wsfed";
    private static final String RUN = Long.toString(System.currentTimeMillis());
    private static final String UPN = "http://schemas.xmlsoap.org/claims/UPN";

    private static String id(String entityID) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(entityID.getBytes(StandardCharsets.UTF_8));
    }

    private static String hosted(String entityID, String alias) {
        String endpoint = OpenAM.URL + "/WSFederationServlet/metaAlias/" + alias;
        return "{\"entityID\":\"" + entityID + "\","
                + "\"idp\":{\"general\":{\"metaAlias\":\"/" + alias + "idp\",\"tokenIssuerName\":\"" + entityID + "\","
                + "\"tokenIssuerEndpoint\":\"" + endpoint + "idp\"},\"claimTypes\":{\"claimTypeOffered\":[\"" + UPN + "\"]}},"
                + "\"sp\":{\"general\":{\"metaAlias\":\"/" + alias + "sp\",\"tokenIssuerName\":\"" + entityID + ":sp\","
                + "\"tokenIssuerEndpoint\":\"" + endpoint + "sp\",\"singleSignOutNotificationEndpoint\":\"" + endpoint
                + "sp\"}}}";
    }

    private static OpenAM.Reply update(String location, String entityID, String json) throws IOException {
        return admin("PUT", WSFED + "/" + location + "/" + id(entityID), json, "If-Match", "*");
    }

    @Test
    public void hostedEntityIsCreatedReadUpdatedAndDeleted() throws IOException {
        String entityID = "urn:it:hosted:" + RUN;
        OpenAM.Reply created = admin("POST", WSFED + "/hosted?_action=create", hosted(entityID, "h" + RUN));
        assertEquals(created.toString(), 201, created.status);
        assertEquals(409, admin("POST", WSFED + "/hosted?_action=create", hosted(entityID, "x" + RUN)).status);
        assertEquals(400, admin("POST", WSFED + "/hosted?_action=create",
                hosted("urn:it:noalias:" + RUN, "y" + RUN).replace("\"metaAlias\":\"/y" + RUN + "sp\",", "")).status);

        JsonNode read = admin("GET", WSFED + "/hosted/" + id(entityID), null).body;
        assertEquals("/h" + RUN + "idp", read.at("/idp/general/metaAlias").asText());
        assertEquals(entityID + ":sp", read.at("/sp/general/tokenIssuerName").asText());
        assertEquals(404, admin("GET", WSFED + "/remote/" + id(entityID), null).status);

        OpenAM.Reply changed = update("hosted", entityID,
                "{\"idp\":{\"general\":{\"metaAlias\":\"/h" + RUN + "idp\",\"displayName\":\"IT IdP\"}}}");
        assertEquals(changed.toString(), "IT IdP", changed.body.at("/idp/general/displayName").asText());
        OpenAM.Reply alias = update("hosted", entityID, "{\"idp\":{\"general\":{\"metaAlias\":\"/other" + RUN + "\"}}}");
        assertEquals(400, alias.status);
        assertEquals("metaAlias does not match current value", alias.body.get("message").asText());
        assertFalse(update("hosted", entityID, "{\"sp\":null}").body.has("sp"));
        assertEquals(400, update("hosted", entityID, "{\"idp\":null}").status);

        assertEquals(200, admin("DELETE", WSFED + "/hosted/" + id(entityID), null).status);
        assertEquals(404, admin("GET", WSFED + "/hosted/" + id(entityID), null).status);
    }

    @Test
    public void queryListsAllEntitiesOrThoseMatchingAPattern() throws IOException {
        String first = "urn:it:query:" + RUN + ":a";
        String second = "urn:it:query:" + RUN + ":b";
        admin("POST", WSFED + "/hosted?_action=create", hosted(first, "qa" + RUN));
        admin("POST", WSFED + "/hosted?_action=create", hosted(second, "qb" + RUN));

        JsonNode all = admin("GET", WSFED + "?_queryFilter=true", null).body.get("result");
        int found = 0;
        for (JsonNode entity : all) {
            if (entity.get("entityID").asText().startsWith("urn:it:query:" + RUN)) {
                found++;
                assertEquals("hosted", entity.get("location").asText());
                assertEquals("[\"IDP\",\"SP\"]", entity.get("type").toString());
                assertEquals(id(entity.get("entityID").asText()), entity.get("_id").asText());
            }
        }
        assertEquals(2, found);
        JsonNode matching = admin("GET", WSFED + "?_queryId=*" + RUN + ":b", null).body.get("result");
        assertEquals(1, matching.size());
        assertEquals(second, matching.get(0).get("entityID").asText());

        admin("DELETE", WSFED + "/hosted/" + id(first), null);
        admin("DELETE", WSFED + "/hosted/" + id(second), null);
    }

    @Test
    public void remoteSpIsImportedReadAndUpdated() throws IOException {
        String entityID = "urn:it:remote-sp:" + RUN;
        Map<String, String> imported = new LinkedHashMap<>();
        imported.put("standardMetadata", "<Federation FederationID=\"" + entityID + "\""
                + " xmlns=\"http://schemas.xmlsoap.org/ws/2006/12/federation\""
                + " xmlns:wsa=\"http://www.w3.org/2005/08/addressing\"><TokenIssuerName>" + entityID + "</TokenIssuerName>"
                + "<TokenIssuerEndpoint><wsa:Address>https://sp.example.test/wsfed</wsa:Address></TokenIssuerEndpoint>"
                + "<SingleSignOutNotificationEndpoint><wsa:Address>https://sp.example.test/out</wsa:Address>"
                + "</SingleSignOutNotificationEndpoint></Federation>");
        imported.put("extendedMetadata", "<FederationConfig xmlns=\"urn:sun:fm:wsfederation:1.0:federationconfig\""
                + " FederationID=\"" + entityID + "\" hosted=\"false\"><SPSSOConfig>"
                + "<Attribute name=\"displayName\"><Value>IT SP</Value></Attribute>"
                + "<Attribute name=\"assertionTimeSkew\"><Value>120</Value></Attribute></SPSSOConfig></FederationConfig>");
        OpenAM.Reply created = admin("POST", WSFED + "/remote?_action=create", imported);
        assertEquals(created.toString(), 201, created.status);
        assertEquals(409, admin("POST", WSFED + "/remote?_action=create", imported).status);

        JsonNode read = admin("GET", WSFED + "/remote/" + id(entityID), null).body;
        assertEquals("IT SP", read.at("/sp/general/displayName").asText());
        assertEquals(120, read.at("/sp/assertionTime/assertionTimeSkew").asInt());
        assertEquals("https://sp.example.test/out", read.at("/sp/general/singleSignOutNotificationEndpoint").asText());

        OpenAM.Reply changed = update("remote", entityID, "{\"sp\":{\"assertionTime\":{\"assertionTimeSkew\":60},"
                + "\"general\":{\"tokenIssuerEndpoint\":\"https://sp.example.test/new\"}}}");
        assertEquals(changed.toString(), 60, changed.body.at("/sp/assertionTime/assertionTimeSkew").asInt());
        assertEquals("https://sp.example.test/new", changed.body.at("/sp/general/tokenIssuerEndpoint").asText());

        String badExtended = imported.get("extendedMetadata").replace("hosted=\"false\"", "hosted=\"true\"");
        imported.put("standardMetadata", imported.get("standardMetadata").replace(entityID, entityID + ":2"));
        imported.put("extendedMetadata", badExtended.replace(entityID, entityID + ":2"));
        assertEquals(400, admin("POST", WSFED + "/remote?_action=create", imported).status);

        assertEquals(200, admin("DELETE", WSFED + "/remote/" + id(entityID), null).status);
    }

    @Test
    public void schemaIsLocalizedAndUnknownKeysAreRefused() throws IOException {
        JsonNode schema = admin("POST", WSFED + "/hosted?_action=schema", "{}", "Accept-Language", "ja").body;
        assertEquals("アイデンティティプロバイダ", schema.at("/properties/idp/title").asText());
        assertTrue(schema.toString(), schema.at("/properties/idp/properties/certificateAliases/properties/signingCertAlias/enum")
                .isArray());
        JsonNode english = admin("POST", WSFED + "/remote?_action=schema", "{}", "Accept-Language", "en").body;
        assertEquals("Cookie", english.at(
                "/properties/sp/properties/idpSelection/properties/AccountRealmSelection/options/enum_titles/0").asText());

        OpenAM.Reply unknown = admin("POST", WSFED + "/hosted?_action=create",
                "{\"entityID\":\"urn:it:unknown:" + RUN + "\",\"location\":\"hosted\"}");
        assertEquals(400, unknown.status);
        assertEquals("Invalid field is specified", unknown.body.get("message").asText());
    }
}
