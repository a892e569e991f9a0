/*
 * Binds the base collection resource to remote WS-Federation entities. The injected constructor
 * creates a single remote schema and passes it both to the base class and to the remote entity
 * manager, so request validation, the schema action and storage share the same instance. Building
 * the schema may throw IOException, which propagates to the injector.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.sun.identity.shared.debug.Debug;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.WSFedRemoteEntitySchema;

import org.forgerock.api.annotations.CollectionProvider;
import org.forgerock.api.annotations.Handler;
import org.forgerock.api.annotations.Parameter;
import org.forgerock.api.annotations.Schema;

/**
 * The collection resource for remote WSFed entities in a realm. A remote entity is created by
 * importing its metadata.
 */
@CollectionProvider(details = @Handler(mvccSupported = false, title = "Remote WS-Federation entities",
        description = "Remote WS-Federation entities of a realm",
        resourceSchema = @Schema(schemaResource = "schema/WSFedRemoteEntitySchema.json")),
        pathParam = @Parameter(name = "entityId", type = "string",
                description = "The entityID, Base64URL-encoded without padding"))
public class WSFedRemoteEntityResource extends WSFedEntityResourceBase {

    @Inject
    public WSFedRemoteEntityResource(@Named("frRest") Debug debug) throws IOException {
        this(debug, new WSFedRemoteEntitySchema());
    }

    // The private constructor lets one schema instance be both a super argument and the manager's
    // argument, which a single super call with a local variable could not do.
    private WSFedRemoteEntityResource(Debug debug, WSFedRemoteEntitySchema schema) {
        super(debug, schema, new WSFedRemoteEntityManager(schema));
    }
}
