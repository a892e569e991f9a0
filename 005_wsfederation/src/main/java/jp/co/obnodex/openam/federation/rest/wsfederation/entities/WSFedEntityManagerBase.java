/*
 * Shared read, delete, import and existence logic for WS-Federation entities, split into a
 * standard descriptor (FederationElement) and optional extended config (FederationConfigElement),
 * both stored through WSFederationMetaManager. Reading asks which roles the entity has and lets
 * the IDP and SP schemas of entitySchema fill one JSON object. Importing parses and checks the
 * descriptor, checks for a conflict, then validates the extended config in a fixed order. Only
 * after every check passes does it store the descriptor and then the config. Subclasses supply the
 * hosted- or remote-specific checks, the attribute filtering and the schema object.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.iplanet.sso.SSOToken;
import com.sun.identity.wsfederation.jaxb.entityconfig.AttributeElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.BaseConfigType;
import com.sun.identity.wsfederation.jaxb.entityconfig.FederationConfigElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.IDPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.entityconfig.ObjectFactory;
import com.sun.identity.wsfederation.jaxb.entityconfig.SPSSOConfigElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.meta.WSFederationMetaException;
import com.sun.identity.wsfederation.meta.WSFederationMetaManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import jp.co.obnodex.openam.federation.rest.common.entities.SystemEntityManager;
import jp.co.obnodex.openam.federation.rest.common.entities.SystemEntityUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.SystemEntitySchema;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.WSFedRoleSchema;

import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.ConflictException;
import org.forgerock.json.resource.InternalServerErrorException;

/**
 * The base class for WSFed entity operations CRUD.
 */
public abstract class WSFedEntityManagerBase implements SystemEntityManager {

    /**
     * Not assigned in this class; readEntity and the import validation dereference it, so a
     * subclass must set it before those run.
     */
    protected SystemEntitySchema<WSFedRoleSchema> entitySchema;

    @Override
    public JsonValue readEntity(SSOToken token, String realm, String entityID)
            throws InternalServerErrorException {
        // The result starts with _id and entityID; each role schema's readJson then adds its
        // fields into this same object.
        JsonValue result = JsonValue.json(JsonValue.object());
        result.put("_id", SystemEntityUtils.getIdFromEntityId(entityID));
        result.put("entityID", entityID);

        try {
            WSFederationMetaManager metaManager = new WSFederationMetaManager(token);
            FederationElement entityDescriptor = metaManager.getEntityDescriptor(realm, entityID);
            // Roles come from the stored IDP/SP configs, or from the descriptor when neither
            // config exists; that lookup swallows metadata errors, so a failure gives no roles and
            // a result with only the two ID fields.
            List<String> roles = WSFedEntityUtils.getRoles(token, realm, entityID);

            //check if IdP role is configured
            if (roles.contains(WSFedEntityUtils.IDENTITY_PROVIDER)) {
                IDPSSOConfigElement idpSsoConfig = metaManager.getIDPSSOConfig(realm, entityID);
                if (idpSsoConfig != null) {
                    Map<String, List<String>> configMap
                            = WSFederationMetaUtils.getAttributes(idpSsoConfig);
                    entitySchema.getIdpSchema().readJson(entityDescriptor, idpSsoConfig.getMetaAlias(),
                            configMap, result);
                } else {
                    // An IDP role seen only in the descriptor still gets its descriptor fields
                    // read, with no metaAlias and an empty attribute map.
                    entitySchema.getIdpSchema().readJson(entityDescriptor, null, Collections.emptyMap(), result);
                }
            }

            //check if SP role is configured
            if (roles.contains(WSFedEntityUtils.SERVICE_PROVIDER)) {
                SPSSOConfigElement spSsoConfig = metaManager.getSPSSOConfig(realm, entityID);
                if (spSsoConfig != null) {
                    Map<String, List<String>> configMap
                            = WSFederationMetaUtils.getAttributes(spSsoConfig);
                    entitySchema.getSpSchema().readJson(entityDescriptor, spSsoConfig.getMetaAlias(),
                            configMap, result);
                } else {
                    // Same fallback for the SP role: descriptor fields only, no alias, no config
                    // attributes.
                    entitySchema.getSpSchema().readJson(entityDescriptor, null, Collections.emptyMap(), result);
                }
            }

            return result;
        } catch (WSFederationMetaException e) {
            throw new InternalServerErrorException("Internal Server Error", e);
        }
    }

    @Override
    public void deleteEntity(SSOToken token, String realm, String entityID)
            throws InternalServerErrorException {
        try {
            WSFederationMetaManager metaManager = new WSFederationMetaManager(token);
            // Deletion goes through deleteFederation; any metadata failure becomes a server error.
            metaManager.deleteFederation(realm, entityID);
        } catch (WSFederationMetaException e) {
            throw new InternalServerErrorException("Internal Server Error", e);
        }
    }

    @Override
    public String importEntity(SSOToken token, String realm,
                             String metadata, String exMetadata)
            throws BadRequestException, InternalServerErrorException, ConflictException {
        // Import runs in three phases: parse and check the descriptor, optionally parse and check
        // the extended config, then store both.
        FederationElement fedElement;
        List<String> roles;
        try {
            Object obj = WSFederationMetaUtils.convertStringToJAXB(metadata);
            // Well-formed XML of another type, such as an extended config passed as metadata, is
            // rejected here.
            if (!(obj instanceof FederationElement)) {
                throw new BadRequestException("Invalid metadata is specified");
            }

            fedElement = (FederationElement)obj;

            //check if an IdP or SP role configuration exists in WSFederation metadata
            roles = WSFedEntityUtils.getRoles(fedElement);

            if (roles.isEmpty()) {
                throw new BadRequestException("Invalid metadata is specified");
            }

            //conflict if the same entityID already exists
            if (entityExists(token, realm, fedElement.getFederationID(), false)) {
                throw new ConflictException("Resource already exists");
            }
        } catch (JAXBException e) {
            throw new BadRequestException("Invalid metadata is specified", e);
        } catch (WSFederationMetaException e) {
            throw new BadRequestException("Invalid metadata is specified", e);
        }

        // Check extended metadata
        FederationConfigElement fedConfig = null;
        try {
            // With no extended metadata, fedConfig stays null and only the descriptor is stored.
            if (exMetadata != null) {
                Object obj = WSFederationMetaUtils.convertStringToJAXB(exMetadata);
                if (!(obj instanceof FederationConfigElement)) {
                    throw new BadRequestException("Invalid entityconfig is specified");
                }

                fedConfig = (FederationConfigElement)obj;

                // entityID of metadata and extended metadata should match
                if(!fedElement.getFederationID().equals(fedConfig.getFederationID())) {
                    throw new BadRequestException("entityIDs do not match.");
                }

                // the same 'hosted' attribute value in extended metadata is mandatory
                if (!sameLocation(fedConfig)) {
                    throw new BadRequestException(
                            "The 'hosted' attribute in FederationConfig is invalid");
                }

                // do not specify new metaAlias in extended metadata
                validateNewMetaAlias(realm, fedConfig);

                // realm uri in metaAlias should match the realm parameter
                validateRealm(realm, fedConfig);

                //check if both roles and the same roles are configured in entityconfig
                validateRoles(roles, fedConfig);

                //filter out the attributes with invalid value format and check mandatory attributes
                filterAndValidateConfigAttributes(realm, fedConfig);

                //check if cert aliases are configured in entityconfig
                validateCertAlias(roles, fedElement, fedConfig);
            }
        } catch (JAXBException e) {
            throw new BadRequestException("Invalid entityconfig is specified", e);
        }

        try {
            WSFederationMetaManager metaManager = new WSFederationMetaManager(token);
            // The descriptor is created before the config; a failure in either is reported as a
            // bad request.
            metaManager.createFederation(realm, fedElement);
            if (fedConfig != null) {
                metaManager.createEntityConfig(realm, fedConfig);
            }
            // The federation ID of the stored descriptor is returned as the new entity's ID.
            return fedElement.getFederationID();
        } catch (WSFederationMetaException e) {
            throw new BadRequestException("Invalid metadata is specified", e);
        }
    }

    @Override
    public boolean entityExists(SSOToken token, String realm, String entityID, boolean validateLocation)
            throws InternalServerErrorException {
        try {
            WSFederationMetaManager metaManager = new WSFederationMetaManager(token);

            // A missing descriptor means the entity does not exist.
            FederationElement fedElem = metaManager.getEntityDescriptor(realm, entityID);
            if (fedElem == null) {
                return false;
            }

            // A descriptor returned under a different federation ID also counts as not existing.
            if (!entityID.equals(fedElem.getFederationID())) {
                return false;
            }

            // Callers that only need the ID, such as the import conflict check, stop here
            // regardless of location.
            if (!validateLocation) {
                return true;
            }

            // The config may be null here; sameLocation decides how a missing config is treated.
            FederationConfigElement fedConfig = metaManager.getEntityConfig(realm, entityID);

            // the same 'hosted' attribute value in extended metadata is mandatory
            if (sameLocation(fedConfig)) {
                return true;
            } else {
                return false;
            }
        } catch (WSFederationMetaException e) {
            throw new InternalServerErrorException("Internal Server Error", e);
        }
    }

    /**
     * Tells whether the config's hosted flag (or its absence) matches the hosted or remote
     * variant.
     */
    protected abstract boolean sameLocation(FederationConfigElement fedConfig);

    /**
     * Subclass check on the metaAlias values in an imported config; it may raise a conflict as
     * well as a bad request.
     */
    protected abstract void validateNewMetaAlias(
            String realm,
            FederationConfigElement fedConfig)
            throws BadRequestException, ConflictException;

    /**
     * Subclass check that the config supplies the certificate aliases the metadata's roles need.
     */
    protected abstract void validateCertAlias(
            List<String> roles, FederationElement fedElement,
            FederationConfigElement fedConfig)
            throws BadRequestException;

    /**
     * Subclass hook that edits an IDP config's attribute list in place; the shared ObjectFactory
     * is passed in.
     */
    protected abstract void filterIDPAttributeElements(
            ObjectFactory configFactory,
            List<AttributeElement> attributes);

    /**
     * SP counterpart of the IDP attribute filter, editing the list in place.
     */
    protected abstract void filterSPAttributeElements(
            ObjectFactory configFactory,
            List<AttributeElement> attributes);

    /**
     * Only hosted configs are checked, and each config's metaAlias realm must equal the realm
     * parameter exactly; for example, realm "/" with a metaAlias in realm "/sub" is rejected.
     */
    protected void validateRealm(String realm, FederationConfigElement fedConfig)
            throws BadRequestException {
        // the prefix of metaAlias should match the realm
        if (fedConfig.isHosted()) {
            List<BaseConfigType> configs = fedConfig.getIDPSSOConfigOrSPSSOConfig();
            for (BaseConfigType config : configs) {
                String configRealm = WSFederationMetaUtils.getRealmByMetaAlias(config.getMetaAlias());
                if (!realm.equals(configRealm)) {
                    throw new BadRequestException("The realm in metaAlias is invalid");
                }
            }
        }
    }

    /**
     * Strips the IDP elements from the descriptor's element list. The token issuer name and
     * endpoint removed here are the first ones, while removeSPElement takes the last ones, so the
     * two methods can split a dual-role descriptor.
     */
    protected void removeIDPElement(FederationElement fedElement) {
        // remove idp elements from WSFederation metadata
        fedElement.getAny().remove(WSFederationMetaUtils.getTokenSigningKeyInfoElement(fedElement));
        fedElement.getAny().remove(WSFederationMetaUtils.getTokenIssuerNameElement(fedElement));
        fedElement.getAny().remove(WSFederationMetaUtils.getTokenIssuerEndpointElement(fedElement));
        fedElement.getAny().remove(WSFederationMetaUtils.getTokenTypesOfferedElement(fedElement));
        fedElement.getAny().remove(WSFederationMetaUtils.getUriNamedClaimTypesOfferedElement(fedElement));
    }

    /**
     * Strips the SP elements: the last token issuer name and endpoint plus the sign-out endpoint.
     */
    protected void removeSPElement(FederationElement fedElement) {
        // remove sp elements from WSFederation metadata
        fedElement.getAny().remove(WSFederationMetaUtils.getLastTokenIssuerNameElement(fedElement));
        fedElement.getAny().remove(WSFederationMetaUtils.getLastTokenIssuerEndpointElement(fedElement));
        fedElement.getAny().remove(WSFederationMetaUtils.getSingleSignOutNotificationEndpointElement(fedElement));
    }

    /**
     * The config must match the descriptor's roles in both directions. For example, roles [IDP]
     * with a config containing an SPSSOConfig is rejected, and so is roles [IDP, SP] with only an
     * IDPSSOConfig.
     */
    private void validateRoles(List<String> roles, FederationConfigElement fedConfig)
            throws BadRequestException {
        // check that extended metadata has IDP role configuration
        if (roles.contains(WSFedEntityUtils.IDENTITY_PROVIDER)) {
            if (WSFederationMetaUtils.getIDPSSOConfig(fedConfig) == null) {
                throw new BadRequestException("IDPSSOConfig is not included in entityconfig");
            }
        } else {
            if (WSFederationMetaUtils.getIDPSSOConfig(fedConfig) != null) {
                throw new BadRequestException("IDPSSOConfig is included in entityconfig");
            }
        }

        // check that extended metadata has SP role configuration
        if (roles.contains(WSFedEntityUtils.SERVICE_PROVIDER)) {
            if (WSFederationMetaUtils.getSPSSOConfig(fedConfig) == null) {
                throw new BadRequestException("SPSSOConfig is not included in entityconfig");
            }
        } else {
            if (WSFederationMetaUtils.getSPSSOConfig(fedConfig) != null) {
                throw new BadRequestException("SPSSOConfig is included in entityconfig");
            }
        }
    }

    private void filterAndValidateConfigAttributes(
            String realm, FederationConfigElement fedConfig)
            throws BadRequestException, InternalServerErrorException {
        // One ObjectFactory is shared by every filter call in this pass.
        ObjectFactory configFactory = new ObjectFactory();

        List<BaseConfigType> configs = fedConfig.getIDPSSOConfigOrSPSSOConfig();
        // Configs that are neither IDP nor SP are left untouched and unvalidated.
        for (BaseConfigType config : configs) {
            if (config instanceof IDPSSOConfigElement){
                filterIDPAttributeElements(configFactory,
                        config.getAttribute());
                entitySchema.getIdpSchema().validateAttributeElements(
                        realm, config.getAttribute());
            } else if (config instanceof SPSSOConfigElement){
                filterSPAttributeElements(configFactory,
                        config.getAttribute());
                entitySchema.getSpSchema().validateAttributeElements(
                        realm, config.getAttribute());
            }
        }
    }
}
