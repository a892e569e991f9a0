/*
 * Exercises the hosted and remote WS-Federation schemas end to end. It covers building metadata
 * and SSO config from JSON, reading them back as JSON with defaults, partial updates and
 * required-field errors, merging and validating config attributes, localized JSON Schema output,
 * and refusal of unknown JSON keys. Each test builds its own schema and JAXB objects, so tests
 * share nothing beyond the two factories.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema;

import static java.util.Arrays.asList;
import static org.forgerock.json.JsonValue.field;
import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.identity.wsfederation.jaxb.entityconfig.IDPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.SPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.ObjectFactory;
import com.sun.identity.wsfederation.meta.WSFederationMetaUtils;

import java.util.Collections;
import java.util.Locale;

import jp.co.obnodex.openam.federation.rest.common.entities.SystemEntityUtils;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFedEntityUtils;

import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.junit.Test;

public class WSFedSchemaTest {

    /**
     * Claim type URI used both as the offered claim and as the expected default name ID format.
     */
    private static final String UPN = "http://schemas.xmlsoap.org/claims/UPN";

    private final ObjectFactory metaFactory = new ObjectFactory();
    private final com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory configFactory =
            new com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory();

    /**
     * Hosted request body: the entity ID plus idp and sp objects whose fields are grouped in
     * sections such as general, claimTypes and idpSelection; fields not given here are expected to
     * read back as defaults.
     */
    private static JsonValue hostedContent() {
        return json(object(field("entityID", "urn:hosted"),
                field("idp", object(
                        field("general", object(field("metaAlias", "/idp1"), field("displayName", "IdP"),
                                field("tokenIssuerName", "urn:hosted"),
                                field("tokenIssuerEndpoint", "https://am.example.test/sts"))),
                        field("claimTypes", object(field("claimTypeOffered", asList(UPN)))),
                        field("assertionTime", object(field("assertionEffectiveTime", 300))))),
                field("sp", object(
                        field("general", object(field("metaAlias", "/sp1"), field("tokenIssuerName", "urn:hosted:sp"),
                                field("tokenIssuerEndpoint", "https://am.example.test/sp"),
                                field("singleSignOutNotificationEndpoint", "https://am.example.test/out"))),
                        field("idpSelection", object(field("AccountRealmSelection", "user-agent")))))));
    }

    @Test
    public void hostedEntityFromJsonAndBack() throws Exception {
        WSFedHostedEntitySchema schema = new WSFedHostedEntitySchema();
        JsonValue content = hostedContent();
        FederationElement fed = metaFactory.createFederationElement();
        fed.setFederationID("urn:hosted");
        // Both roles write into one FederationElement, IdP first, so the IdP issuer name and
        // endpoint come first and the SP ones last, as the IdP and SP converters expect.
        schema.getIdpSchema().createFederationFromJson(metaFactory, "/", content, fed);
        schema.getSpSchema().createFederationFromJson(metaFactory, "/", content, fed);
        IDPSSOConfigElement idpConfig = configFactory.createIDPSSOConfigElement();
        // Config fields such as metaAlias go into separate IdP and SP SSO config elements, not
        // into the metadata.
        schema.getIdpSchema().updateSSOConfigFromJson(configFactory, "/", content, idpConfig);
        SPSSOConfigElement spConfig = configFactory.createSPSSOConfigElement();
        schema.getSpSchema().updateSSOConfigFromJson(configFactory, "/", content, spConfig);

        // The XML round trip is what OpenAM stores.
        fed = (FederationElement) SystemEntityUtils.cloneWSFedJAXBObject(fed);
        // Roles are derived again from the cloned metadata, so both must survive serialization.
        assertEquals(asList("IDP", "SP"), WSFedEntityUtils.getRoles(fed));
        assertEquals("/idp1", idpConfig.getMetaAlias());

        JsonValue result = json(object());
        // Each role writes its own branch into the shared result object, reading metadata and
        // config attributes together.
        schema.getIdpSchema().readJson(fed, idpConfig.getMetaAlias(), WSFederationMetaUtils.getAttributes(idpConfig), result);
        schema.getSpSchema().readJson(fed, spConfig.getMetaAlias(), WSFederationMetaUtils.getAttributes(spConfig), result);
        // The IdP and SP issuer names differ, showing that each converter read its own element.
        assertEquals("urn:hosted", result.get(new JsonPointer("/idp/general/tokenIssuerName")).asString());
        assertEquals("urn:hosted:sp", result.get(new JsonPointer("/sp/general/tokenIssuerName")).asString());
        assertEquals("https://am.example.test/out",
                result.get(new JsonPointer("/sp/general/singleSignOutNotificationEndpoint")).asString());
        assertEquals(asList(UPN), result.get(new JsonPointer("/idp/claimTypes/claimTypeOffered")).asList());
        // The integer given in the request reads back unchanged.
        assertEquals(300, result.get(new JsonPointer("/idp/assertionTime/assertionEffectiveTime")).asInteger().intValue());
        // Fields that were not given read as the schema defaults.
        assertEquals(600, result.get(new JsonPointer("/idp/assertionTime/assertionNotBeforeTimeSkew")).asInteger().intValue());
        // The name ID format default equals the UPN claim URI.
        assertEquals(UPN, result.get(new JsonPointer("/idp/nameIdentifierAndMappings/nameIdFormat")).asString());
        assertTrue(result.get(new JsonPointer("/sp/assertionSigned/wantAssertionSigned")).asBoolean());
        // An explicitly chosen enum value is returned instead of the default.
        assertEquals("user-agent", result.get(new JsonPointer("/sp/idpSelection/AccountRealmSelection")).asString());
        // No signing alias was set, so the field reads as JSON null.
        assertNull(result.get(new JsonPointer("/idp/certificateAliases/signingCertAlias")).getObject());
    }

    @Test
    public void updatesChangeGivenFieldsAndRefuseDeletingRequiredOnes() throws Exception {
        WSFedHostedEntitySchema schema = new WSFedHostedEntitySchema();
        // No entity ID is set here; only role elements are compared.
        FederationElement fed = metaFactory.createFederationElement();
        schema.getIdpSchema().createFederationFromJson(metaFactory, "/", hostedContent(), fed);
        schema.getSpSchema().createFederationFromJson(metaFactory, "/", hostedContent(), fed);

        JsonValue update = json(object(field("sp", object(field("general", object(
                field("tokenIssuerEndpoint", "https://new.example.test/sp")))))));
        // The update names only the SP endpoint; every other field is left as created.
        schema.getSpSchema().updateFederationFromJson(metaFactory, "/", update, fed);
        JsonValue result = json(object());
        // An empty attribute map suffices because only metadata fields are checked.
        schema.getSpSchema().readJson(fed, "/sp1", Collections.emptyMap(), result);
        schema.getIdpSchema().readJson(fed, "/idp1", Collections.emptyMap(), result);
        assertEquals("https://new.example.test/sp", result.get(new JsonPointer("/sp/general/tokenIssuerEndpoint")).asString());
        // The IdP endpoint, the first TokenIssuerEndpoint, is untouched by the SP update.
        assertEquals("https://am.example.test/sts", result.get(new JsonPointer("/idp/general/tokenIssuerEndpoint")).asString());

        // Null for the required issuer name would delete it, so it is refused.
        refused(schema.getIdpSchema(), json(object(field("idp", object(field("general", object(
                field("tokenIssuerName", null))))))), fed);
        // An empty claim list clears the element, so it is refused the same way.
        refused(schema.getIdpSchema(), json(object(field("idp", object(field("claimTypes", object(
                field("claimTypeOffered", Collections.emptyList()))))))), fed);
        try {
            // Creating an SP role without a general section fails with a message naming the
            // missing field.
            schema.getSpSchema().createFederationFromJson(metaFactory, "/", json(object(field("sp", object()))),
                    metaFactory.createFederationElement());
            fail("tokenIssuerName is required");
        } catch (BadRequestException expected) {
            assertEquals("tokenIssuerName is not specified", expected.getMessage());
        }
        try {
            JsonValue noAlias = hostedContent();
            // Removing metaAlias makes the config update fail, since the SSO config requires it.
            noAlias.remove(new JsonPointer("/idp/general/metaAlias"));
            schema.getIdpSchema().updateSSOConfigFromJson(configFactory, "/", noAlias,
                    configFactory.createIDPSSOConfigElement());
            fail("metaAlias is required");
        } catch (BadRequestException expected) {
            assertEquals("metaAlias is not specified", expected.getMessage());
        }
        try {
            // A string for an integer config field becomes a BadRequestException whose message
            // adds the quoted field name to the converter's syntax message.
            schema.getIdpSchema().updateSSOConfigFromJson(configFactory, "/", json(object(field("idp", object(
                    field("general", object(field("metaAlias", "/x"))),
                    field("assertionTime", object(field("assertionEffectiveTime", "soon"))))))),
                    configFactory.createIDPSSOConfigElement());
            fail("a string is not an integer");
        } catch (BadRequestException expected) {
            assertEquals("Invalid field value syntax: 'assertionEffectiveTime'", expected.getMessage());
        }
    }

    /**
     * Expects the update to be refused with a message ending in cannot be deleted.
     */
    private void refused(WSFedRoleSchema role, JsonValue update, FederationElement fed) throws Exception {
        try {
            role.updateFederationFromJson(metaFactory, "/", update, fed);
            fail("deleting a required element");
        } catch (BadRequestException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().endsWith("cannot be deleted"));
        }
    }

    @Test
    public void remoteConfigUpdatesMergeAttributesAndValidateImports() throws Exception {
        WSFedRemoteEntitySchema schema = new WSFedRemoteEntitySchema();
        SPSSOConfigElement config = configFactory.createSPSSOConfigElement();
        // The first update stores two config attributes, displayName and attributeMap.
        schema.getSpSchema().updateSSOConfigFromJson(configFactory, "/", json(object(field("sp", object(
                field("general", object(field("displayName", "SP"))),
                field("attributeMapper", object(field("attributeMap", asList("mail=mail")))))))), config);
        // The second update sends only displayName as null. That attribute stays but loses its
        // values, while attributeMap is kept because it was absent from the JSON.
        schema.getSpSchema().updateSSOConfigFromJson(configFactory, "/", json(object(field("sp", object(
                field("general", object(field("displayName", null))))))), config);
        assertEquals(Collections.emptyList(), WSFederationMetaUtils.getAttributes(config, "displayName"));
        assertEquals(asList("mail=mail"), WSFederationMetaUtils.getAttributes(config, "attributeMap"));
        // Merging by name leaves exactly two attributes, not three.
        assertEquals(2, config.getAttribute().size());

        // Attributes written by the schema pass its own validation.
        schema.getSpSchema().validateAttributeElements("/", config.getAttribute());
        com.sun.identity.wsfederation.jaxb.entityconfig.AttributeElement bad = configFactory.createAttributeElement();
        bad.setName("AccountRealmSelection");
        bad.getValue().add("header");
        try {
            // A value outside the enum choices is refused, with the attribute name in the message.
            schema.getSpSchema().validateAttributeElements("/", asList(bad));
            fail("not one of the choices");
        } catch (BadRequestException expected) {
            assertEquals("Invalid attribute value: 'AccountRealmSelection'", expected.getMessage());
        }
        bad.setName("unknownAttribute");
        // The same bad value under an unknown name passes, since only schema config fields are
        // validated.
        schema.getSpSchema().validateAttributeElements("/", asList(bad));
    }

    @Test
    public void jsonSchemaIsLocalizedWithEnumTitles() throws Exception {
        WSFedRemoteEntitySchema schema = new WSFedRemoteEntitySchema();
        // Titles and enum_titles of the JSON Schema follow the requested locale.
        JsonValue ja = schema.getJsonSchema("/", Locale.JAPANESE);
        assertEquals("サービスプロバイダ", ja.get(new JsonPointer("/properties/sp/title")).asString());
        assertEquals("表示名",
                ja.get(new JsonPointer("/properties/sp/properties/general/properties/displayName/title")).asString());
        assertEquals(asList("Cookie", "User-Agent"), ja.get(new JsonPointer(
                "/properties/sp/properties/idpSelection/properties/AccountRealmSelection/options/enum_titles")).asList());
        // Claim type titles differ by locale, except UPN.
        assertEquals(asList("UPN", "メールアドレス", "共通名"), ja.get(new JsonPointer(
                "/properties/idp/properties/claimTypes/properties/claimTypeOffered/items/options/enum_titles")).asList());

        JsonValue en = schema.getJsonSchema("/", Locale.ENGLISH);
        assertEquals("Service Provider", en.get(new JsonPointer("/properties/sp/title")).asString());
        assertEquals(asList("UPN", "Email Address", "Common Name"), en.get(new JsonPointer(
                "/properties/idp/properties/claimTypes/properties/claimTypeOffered/items/options/enum_titles")).asList());
    }

    @Test
    public void unknownJsonKeysAreRefused() throws Exception {
        WSFedHostedEntitySchema schema = new WSFedHostedEntitySchema();
        // A full hosted body passes the key check.
        schema.checkJsonKeys(hostedContent());
        // The _id key is allowed, and a role may be null.
        schema.checkJsonKeys(json(object(field("_id", "x"), field("idp", null))));
        // Refused bodies: an unknown top-level key, a role or section that is not an object, an
        // IdP-only field under sp, and a field placed in the wrong section.
        for (JsonValue bad : asList(
                json(object(field("location", "hosted"))),
                json(object(field("idp", "x"))),
                json(object(field("idp", object(field("general", "x"))))),
                json(object(field("sp", object(field("general", object(field("claimTypeOffered", asList(UPN)))))))),
                json(object(field("idp", object(field("claimTypes", object(field("metaAlias", "/a"))))))))) {
            try {
                schema.checkJsonKeys(bad);
                fail("accepted " + bad);
            } catch (BadRequestException expected) {
                // Only a non-empty message is required, not specific text.
                assertFalse(expected.getMessage().isEmpty());
            }
        }
    }
}
