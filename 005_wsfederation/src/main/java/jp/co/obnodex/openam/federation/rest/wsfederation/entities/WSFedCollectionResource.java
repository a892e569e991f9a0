/*
 * Answers query requests on the combined WS-Federation path by listing every entity in the
 * request's realm, hosted or remote. The only filter accepted is match-all. Otherwise, a query ID
 * is treated as a wildcard pattern on entity IDs. Each matching entity is loaded through a
 * WSFederationMetaManager built from the caller's SSO token. It becomes a small JSON summary
 * holding its ID, entity ID, location and roles. The summaries are gathered into a list and handed
 * to QueryResponsePresentation to produce the response. Metadata failures end the whole query with
 * a server error rather than skipping the entity.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.iplanet.sso.SSOToken;
import com.sun.identity.shared.debug.Debug;
import com.sun.identity.wsfederation.jaxb.entityconfig.FederationConfigElement;
import com.sun.identity.wsfederation.jaxb.wsfederation.FederationElement;
import com.sun.identity.wsfederation.meta.WSFederationMetaException;
import com.sun.identity.wsfederation.meta.WSFederationMetaManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Named;

import jp.co.obnodex.openam.core.rest.common.SSOTokenUtils;
import jp.co.obnodex.openam.federation.rest.common.entities.SystemEntityUtils;

import org.forgerock.api.annotations.Handler;
import org.forgerock.api.annotations.Operation;
import org.forgerock.api.annotations.Query;
import org.forgerock.api.annotations.RequestHandler;
import org.forgerock.api.annotations.Schema;
import org.forgerock.api.enums.QueryType;
import org.forgerock.json.JsonPointer;
import org.forgerock.json.JsonValue;
import org.forgerock.json.resource.InternalServerErrorException;
import org.forgerock.json.resource.NotSupportedException;
import org.forgerock.json.resource.QueryRequest;
import org.forgerock.json.resource.QueryResourceHandler;
import org.forgerock.json.resource.QueryResponse;
import org.forgerock.json.resource.ResourceException;
import org.forgerock.json.resource.ResourceResponse;
import org.forgerock.json.resource.Responses;
import org.forgerock.openam.rest.RealmContext;
import org.forgerock.openam.rest.query.QueryResponsePresentation;
import org.forgerock.services.context.Context;
import org.forgerock.util.promise.Promise;
import org.forgerock.util.query.QueryFilter;

/**
 * The collection resource for all WSFed entities in a realm
 * All hosted and remote entities are managed in the same endpoint.
 */
@RequestHandler(@Handler(mvccSupported = false, title = "WS-Federation entities",
        description = "All hosted and remote WS-Federation entities of a realm",
        resourceSchema = @Schema(schemaResource = "WSFedCollectionResource.schema.json")))
public class WSFedCollectionResource {
    // JSON keys for the role list and the hosted/remote marker in each summary.
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_LOCATION = "location";

    // The two values written under the location key, chosen by getLocation.
    private static final String LOCATION_HOSTED = "hosted";
    private static final String LOCATION_REMOTE = "remote";

    // Logger injected under the "frRest" name; it is used only to record query failures.
    private Debug debug;

    @Inject
    public WSFedCollectionResource(@Named("frRest") Debug debug) {
        this.debug = debug;
    }

    /**
     * Queries the collection of WSFederation entities in the specified realm.
     *
     * @param context The Rest Context.
     * @param request The QueryRequest.
     * @param handler The QueryResourceHandler
     * @return The query response.
     */
    @Query(operationDescription = @Operation(description = "Lists the WS-Federation entities of the realm"),
            type = QueryType.FILTER)
    public Promise<QueryResponse, ResourceException> queryCollection(
            Context context, QueryRequest request,
            QueryResourceHandler handler) {
        // Summaries are collected first and handed over together at the end, so a failure partway
        // through returns an error and no partial list.
        List<ResourceResponse> results = new ArrayList<>();

        String realm = RealmContext.getRealm(context).asPath();
        QueryFilter<JsonPointer> queryFilter = request.getQueryFilter();

        // QUERY can only occur with query-all or query-all-ids.
        // therefore no filters should ever be sent in a query
        // other than the match-all filter
        if (queryFilter != null && !"true".equals(queryFilter.toString())) {
            // Any filter whose string form is not exactly "true" is rejected before any metadata
            // is read; for example, an equality test on entityID gets a not-supported error.
            return new NotSupportedException("Query filter not supported")
                    .asPromise();
        }

        // A match-all filter means every entity; without a filter, the query ID supplies the
        // pattern.
        String pattern = null;
        if (queryFilter != null) {
            // This is the query-all case
            pattern = "*";
        } else {
            // This is the query-all-ids case
            // The pattern is present in the queryId
            pattern = request.getQueryId();
            if (pattern == null || pattern.isEmpty()) {
                // A missing or empty query ID falls back to "*", so it lists everything instead of
                // nothing.
                pattern = "*";
            }
        }

        try {
            // Metadata is read with the caller's own token, so what is visible depends on that
            // caller.
            SSOToken token = SSOTokenUtils.getCallerToken(context);
            WSFederationMetaManager metaManager
                = new WSFederationMetaManager(token);
            Set<String> wsfedEntities = metaManager.getAllEntities(realm);

            for (String entityID : wsfedEntities) {
                // uses entityID as the filter
                if (SystemEntityUtils.wildcardMatch(entityID, pattern)) {
                    FederationElement fedElement
                        = metaManager.getEntityDescriptor(realm, entityID);
                    // The extended config may be absent, in which case getLocation reports the
                    // entity as remote.
                    FederationConfigElement fedConfig
                        = metaManager.getEntityConfig(realm, entityID);

                    JsonValue result = entityToJsonValue(entityID,
                            fedElement, fedConfig);
                    // The resource ID is derived from the entity ID by
                    // SystemEntityUtils.getIdFromEntityId, and the revision is a fixed "0" because
                    // the handler declares no MVCC support.
                    results.add(Responses
                            .newResourceResponse(SystemEntityUtils.getIdFromEntityId(entityID),
                                                 "0", result));
                }
            }
        } catch (WSFederationMetaException e) {
            debug.error("WSFedCollectionResource.queryCollection() :: "
                    + "Cannot QUERY resources", e);
            // The metadata exception is logged but not passed on, so the client gets a bare server
            // error.
            return new InternalServerErrorException().asPromise();
        } catch (InternalServerErrorException e) {
            debug.error("WSFedCollectionResource.queryCollection() :: "
                    + "Cannot QUERY resources", e);
            // A server error raised inside the loop is logged and returned as it is, keeping its
            // message.
            return e.asPromise();
        }

        return QueryResponsePresentation.perform(handler, request, results);
    }

    // Builds the summary object with _id, entityID, location and type. The role list comes from
    // the descriptor's elements, and if they describe an incomplete role the exception aborts the
    // whole query.
    private JsonValue entityToJsonValue(String entityID,
            FederationElement fedElement, FederationConfigElement fedConfig)
            throws WSFederationMetaException {

        JsonValue result = JsonValue.json(JsonValue.object());
        result.add("_id",
                SystemEntityUtils.getIdFromEntityId(entityID));
        result.add("entityID", entityID);
        result.add(FIELD_LOCATION, getLocation(fedConfig));
        result.add(FIELD_TYPE, WSFedEntityUtils.getRoles(fedElement));
        return result;
    }

    // Only a config that exists and is flagged hosted counts as hosted; a null config or
    // hosted=false gives "remote".
    private Object getLocation(FederationConfigElement fedConfig) {
        if (fedConfig != null && fedConfig.isHosted()) {
            return LOCATION_HOSTED;
        } else {
            return LOCATION_REMOTE;
        }
    }
}
