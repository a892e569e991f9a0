/*
 * Binds the base collection resource to hosted WS-Federation entities. The injected constructor
 * builds one hosted schema and gives that same instance to the base class and to the hosted entity
 * manager, so key checks, the returned schema and storage all work from one object. An IOException
 * from building the schema propagates out of injection.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation.entities;

import com.sun.identity.shared.debug.Debug;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.schema.WSFedHostedEntitySchema;

import org.forgerock.api.annotations.CollectionProvider;
import org.forgerock.api.annotations.Handler;
import org.forgerock.api.annotations.Parameter;
import org.forgerock.api.annotations.Schema;

/**
 * The collection resource for hosted WSFed entities in a realm.
 */
@CollectionProvider(details = @Handler(mvccSupported = false, title = "Hosted WS-Federation entities",
        description = "Hosted WS-Federation entities of a realm",
        resourceSchema = @Schema(schemaResource = "schema/WSFedHostedEntitySchema.json")),
        pathParam = @Parameter(name = "entityId", type = "string",
                description = "The entityID, Base64URL-encoded without padding"))
public class WSFedHostedEntityResource extends WSFedEntityResourceBase {

    @Inject
    public WSFedHostedEntityResource(@Named("frRest") Debug debug) throws IOException {
        this(debug, new WSFedHostedEntitySchema());
    }

    // A separate constructor is needed to pass one schema object twice, since the argument list of
    // a this or super call cannot declare a local variable.
    private WSFedHostedEntityResource(Debug debug, WSFedHostedEntitySchema schema) {
        super(debug, schema, new WSFedHostedEntityManager(schema));
    }
}
