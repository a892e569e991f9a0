package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import static org.forgerock.json.JsonValue.field;
import static org.forgerock.json.JsonValue.json;
import static org.forgerock.json.JsonValue.object;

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
import org.forgerock.json.JsonValueException;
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

    private static final String ENTITY_ID = "entityID";

    private final Debug debug;
    private final SystemEntitySchema<?> entitySchema;
    private final SystemEntityManager entityManager;

    protected WSFedEntityResourceBase(Debug debug, SystemEntitySchema<?> entitySchema,
            SystemEntityManager entityManager) {
        this.debug = debug;
        this.entitySchema = entitySchema;
        this.entityManager = entityManager;
    }

    /**
     * Creates an entity from its JSON; the entityID is required and must not exist yet.
     */
    @Create(operationDescription = @Operation(description = "Creates a WS-Federation entity from JSON"))
    public Promise<ResourceResponse, ResourceException> createInstance(Context context, CreateRequest request) {
        try {
            JsonValue content = request.getContent();
            entitySchema.checkJsonKeys(content);
            if (!content.get(ENTITY_ID).isString() || content.get(ENTITY_ID).asString().isEmpty()) {
                throw new BadRequestException("entityID is not specified");
            }
            String entityID = content.get(ENTITY_ID).asString();
            String realm = getRealm(context);
            SSOToken token = SSOTokenUtils.getCallerToken(context);
            if (entityManager.entityExists(token, realm, entityID, false)) {
                throw new ConflictException("Resource already exists");
            }
            entityManager.createEntity(realm, entityID, content);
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
            ResourceResponse response = toResponse(entityManager.readEntity(token, realm, entityID));
            entityManager.deleteEntity(token, realm, entityID);
            return response.asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Imports an entity from {"standardMetadata": XML, "extendedMetadata": XML (optional)}.
     */
    @Action(operationDescription = @Operation(description = "Imports WS-Federation metadata and extended metadata"))
    public Promise<ActionResponse, ResourceException> importEntity(Context context, ActionRequest request) {
        try {
            JsonValue content = request.getContent();
            String metadata = content.get("standardMetadata").asString();
            String exMetadata = content.get("extendedMetadata").asString();
            if (metadata == null) {
                throw new BadRequestException("standardMetadata is not specified");
            }
            String entityID = entityManager.importEntity(SSOTokenUtils.getCallerToken(context), getRealm(context),
                    metadata, exMetadata);
            return Responses.newActionResponse(json(object(
                    field("_id", SystemEntityUtils.getIdFromEntityId(entityID)),
                    field(ENTITY_ID, entityID)))).asPromise();
        } catch (JsonValueException e) {
            return new BadRequestException("Invalid metadata is specified", e).asPromise();
        } catch (ResourceException e) {
            debug.message("WSFedEntityResourceBase.importEntity() :: {}", e.getMessage());
            return e.asPromise();
        }
    }

    /**
     * Returns the JSON schema of the entity, localized for the caller.
     */
    @Action(operationDescription = @Operation(description = "Returns the JSON schema of the entity"))
    public Promise<ActionResponse, ResourceException> schema(Context context, ActionRequest request) {
        try {
            return Responses.newActionResponse(entitySchema.getJsonSchema(getRealm(context),
                    request.getPreferredLocales().getPreferredLocale())).asPromise();
        } catch (ResourceException e) {
            return e.asPromise();
        }
    }

    /**
     * Returns the entityID of the id, when that entity exists and is of this resource's location.
     */
    private String getExistingEntityId(Context context, String resourceId) throws ResourceException {
        String entityID;
        try {
            entityID = SystemEntityUtils.getEntityIdFromId(resourceId);
        } catch (IllegalArgumentException e) {
            throw new NotFoundException("Resource not found");
        }
        if (!entityManager.entityExists(SSOTokenUtils.getCallerToken(context), getRealm(context), entityID, true)) {
            throw new NotFoundException("Resource not found");
        }
        return entityID;
    }

    private ResourceResponse toResponse(JsonValue entity) {
        return Responses.newResourceResponse(entity.get("_id").asString(), "0", entity);
    }

    private String getRealm(Context context) {
        return RealmContext.getRealm(context).asPath();
    }
}
