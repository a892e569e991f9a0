/*
 * Serves REST create, read, update, delete and a schema action for WS-Federation entities of a
 * realm, with subclasses supplying the schema and the entity manager. Each handler resolves the
 * realm from the request context and the caller's SSO token, hands storage to the manager, and
 * builds the response from JSON read back from the manager, keyed by that JSON's "_id". Create
 * chooses between JSON creation and metadata import by whether standardMetadata is present. Read,
 * update and delete first decode the path id to an entityID and check that it exists. Each handler
 * catches ResourceException and returns it as a failed promise.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.debug.Debug;

import jp.co.obnodex.openam.core.rest.common.SSOTokenUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.SystemEntityManager;
import jp.co.obnodex.openam.federation.rest.common.entities.SystemEntityUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.schema.SystemEntitySchema;

import org.forgerock.api.annotations.Action;
import org.forgerock.api.annotations.Create;
import org.forgerock.api.annotations.Delete;
import org.forgerock.api.annotations.Operation;
import org.forgerock.api.annotations.Read;
import org.forgerock.api.annotations.Update;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.ActionRequest;
import org.forgerock.json.resource.ActionResponse;
import org.forgerock.json.resource.BadRequestException;
import org.forgerock.json.resource.ConflictException;
import org.forgerock.json.resource.CreateRequest;
import org.forgerock.json.resource.DeleteRequest;
import org.forgerock.json.resource.NotFoundException;
import org.forgerock.json.resource.ReadRequest;
import org.forgerock.json.resource.ResourceException;
import org.forgerock.json.resource.ResourceResponse;
import org.forgerock.json.resource.Responses;
import org.forgerock.json.resource.UpdateRequest;
import org.forgerock.openam.rest.RealmContext;
import org.forgerock.services.context.Context;
import org.forgerock.util.promise.Promise;

/**
 * The base of the collection resources of hosted or remote WSFed entities in a realm.
 * The resource id is made from the entityID ({@link SystemEntityUtils#getIdFromEntityId(String)}).
 */
public abstract class WSFedEntityResourceBase {

    /**
     * Keys of request bodies; the presence of standardMetadata alone switches create to import,
     * and extendedMetadata is read only by the import path.
     */
    private static final String ENTITY_ID = "entityID";
    private static final String STANDARD_METADATA = "standardMetadata";
    private static final String EXTENDED_METADATA = "extendedMetadata";

    private final Debug debug;
    private final SystemEntitySchema<?> entitySchema;
    /**
     * Performs all storage calls for every handler; the schema only validates keys and describes
     * the JSON.
     */
    private final SystemEntityManager entityManager;

    protected WSFedEntityResourceBase(Debug debug, SystemEntitySchema<?> entitySchema,
            SystemEntityManager entityManager) {
        this.debug = debug;
        this.entitySchema = entitySchema;
        this.entityManager = entityManager;
    }

    /**
     * Creates an entity from its JSON, where the entityID is required and must not exist yet, or
     * imports it from {"standardMetadata": XML, "extendedMetadata": XML (optional)}.
     */
    @Create(operationDescription = @Operation(
            description = "Creates a WS-Federation entity from JSON, or imports its metadata and extended metadata"))
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        try {
            JsonValue content = request.getContent();
            // The import check comes before checkJsonKeys, so an import body is never checked
            // against the entity schema, and importEntity reads only its two metadata keys.
            if (content.isDefined(STANDARD_METADATA)) {
                return importEntity(context, content);
            }
            entitySchema.checkJsonKeys(content);
            // A missing entityID, a non-string one such as 42, or an empty one all give 400 before
            // any realm or token lookup.
            if (!content.get(ENTITY_ID).isString() || content.get(ENTITY_ID).asString().isEmpty()) {
                throw new BadRequestException("entityID is not specified");
            }
            String entityID = content.get(ENTITY_ID).asString();
            String realm = getRealm(context);
            SSOToken token = SSOTokenUtils.getCallerToken(context);
            // The conflict check happens before createEntity, so an existing entityID gets 409 and
            // nothing is written.
            if (entityManager.entityExists(token, realm, entityID, false)) {
                throw new ConflictException("Resource already exists");
            }
            entityManager.createEntity(realm, entityID, content);
            // The response is read back from the manager rather than echoing the request, so it
            // shows the stored state and carries the "_id" that toResponse needs.
            return toResponse(entityManager.readEntity(token, realm, entityID)).asPromise();
        } catch (ResourceException e) {
            debug.message("WSFedEntityResourceBase.createInstance() :: {}", e.getMessage());
            return e.asPromise();
        }
    }

    @Read(operationDescription = @Operation(description = "Reads a WS-Federation entity as JSON"))
    public Promise<ResourceResponse, ResourceException> readInstance(Context context, String resourceId,
            ReadRequest request) {
        try {
            String realm = getRealm(context);
            SSOToken token = SSOTokenUtils.getCallerToken(context);
            // An id that cannot be decoded and an entity that does not exist both end as 404
            // through getExistingEntityId.
            return toResponse(entityManager.readEntity(token, realm, getExistingEntityId(context, resourceId)))
                    .asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Changes the fields in the JSON; a role given as null is removed and a new role is added.
     */
    @Update(operationDescription = @Operation(description = "Updates a WS-Federation entity from JSON"))
    public Promise<ResourceResponse, ResourceException> updateInstance(Context context, String resourceId,
            UpdateRequest request) {
        try {
            JsonValue content = request.getContent();
            // Keys are checked before existence, so a body with unknown keys gets 400 even when
            // the id names no entity.
            entitySchema.checkJsonKeys(content);
            String entityID = getExistingEntityId(context, resourceId);
            String realm = getRealm(context);
            entityManager.updateEntity(realm, entityID, content);
            return toResponse(entityManager.readEntity(SSOTokenUtils.getCallerToken(context), realm, entityID))
                    .asPromise();
        } catch (ResourceException e) {
            debug.message("WSFedEntityResourceBase.updateInstance() :: {}", e.getMessage());
            return e.asPromise();
        }
    }

    @Delete(operationDescription = @Operation(description = "Deletes a WS-Federation entity"))
    public Promise<ResourceResponse, ResourceException> deleteInstance(Context context, String resourceId,
            DeleteRequest request) {
        try {
            String entityID = getExistingEntityId(context, resourceId);
            String realm = getRealm(context);
            SSOToken token = SSOTokenUtils.getCallerToken(context);
            // The entity is read before deleteEntity so the response can carry its last state.
            ResourceResponse response = toResponse(entityManager.readEntity(token, realm, entityID));
            entityManager.deleteEntity(token, realm, entityID);
            return response.asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Returns the JSON schema of the entity, localized for the caller.
     */
    @Action(operationDescription = @Operation(description = "Returns the JSON schema of the entity"))
    public Promise<ActionResponse, ResourceException> schema(Context context, ActionRequest request) {
        try {
            // The schema is built per realm and in the caller's preferred locale.
            return Responses.newActionResponse(entitySchema.getJsonSchema(getRealm(context),
                    request.getPreferredLocales().getPreferredLocale())).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    private Promise<ResourceResponse, ResourceException> importEntity(Context context, JsonValue content)
            throws ResourceException {
        // standardMetadata must be a string; extendedMetadata may be absent, null or a string. For
        // example {"standardMetadata": "<xml>"} passes, but {"standardMetadata": "<xml>",
        // "extendedMetadata": 5} gives 400.
        if (!content.get(STANDARD_METADATA).isString()
                || !(content.get(EXTENDED_METADATA).isNull() || content.get(EXTENDED_METADATA).isString())) {
            throw new BadRequestException("Invalid metadata is specified");
        }
        String realm = getRealm(context);
        SSOToken token = SSOTokenUtils.getCallerToken(context);
        // The entityID comes from the manager's reading of the metadata, not from the request;
        // when extendedMetadata is absent, asString passes null.
        String entityID = entityManager.importEntity(token, realm, content.get(STANDARD_METADATA).asString(),
                content.get(EXTENDED_METADATA).asString());
        return toResponse(entityManager.readEntity(token, realm, entityID)).asPromise();
    }

    /**
     * Returns the entityID of the id, when that entity exists and is of this resource's location.
     */
    private String getExistingEntityId(Context context, String resourceId) throws ResourceException {
        String entityID;
        try {
            // An id that fails to decode is reported as 404, the same as a missing entity, rather
            // than as 400.
            entityID = SystemEntityUtils.getEntityIdFromId(resourceId);
        } catch (IllegalArgumentException e) {
            throw new NotFoundException("Resource not found");
        }
        // Every read, update and delete passes this check before the manager touches the entity.
        if (!entityManager.entityExists(SSOTokenUtils.getCallerToken(context), getRealm(context), entityID, true)) {
            throw new NotFoundException("Resource not found");
        }
        return entityID;
    }

    private ResourceResponse toResponse(JsonValue entity) {
        // The revision is a constant "0", which matches the mvccSupported = false declared by the
        // subclasses.
        return Responses.newResourceResponse(entity.get("_id").asString(), "0", entity);
    }

    private String getRealm(Context context) {
        return RealmContext.getRealm(context).asPath();
    }
}
