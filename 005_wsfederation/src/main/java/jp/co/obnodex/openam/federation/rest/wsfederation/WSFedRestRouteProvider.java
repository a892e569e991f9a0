/*
 * Registers three realm-scoped REST routes for managing WS-Federation entities. The first route
 * serves hosted and remote entities together, and the other two serve hosted-only and remote-only
 * entities. Each route is backed by an annotated collection resource class. All three routes use
 * the same chain: the caller is authenticated from an SSO token, then CrestPrivilegeAuthzModule
 * checks privileges, then the request reaches the resource class.
 */
package jp.co.obnodex.openam.federation.rest.wsfederation;

import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFedCollectionResource;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFedHostedEntityResource;
import jp.co.obnodex.openam.federation.rest.wsfederation.entities.WSFedRemoteEntityResource;

import org.forgerock.openam.rest.AbstractRestRouteProvider;
import org.forgerock.openam.rest.ResourceRouter;
import org.forgerock.openam.rest.Routers;
import org.forgerock.openam.rest.authz.CrestPrivilegeAuthzModule;

/**
 * WS-Federation Entitiesの管理用REST routeを追加
 */
public class WSFedRestRouteProvider extends AbstractRestRouteProvider {
    /**
     * {@inheritDoc}
     */
    public void addResourceRoutes(ResourceRouter rootRouter,
            ResourceRouter realmRouter) {

        // Every WS-Federation route requires a caller SSO token and passes through
        // CrestPrivilegeAuthzModule. This base path lists hosted and remote entities together.
        realmRouter.route("realm-config/federation/wsfed")
                .authenticateWith(Routers.ssoToken())
                .authorizeWith(CrestPrivilegeAuthzModule.class)
                .toAnnotatedCollection(WSFedCollectionResource.class);

        // Hosted entities get their own sub-path, handled by WSFedHostedEntityResource with the
        // same authentication and authorization as the combined route.
        realmRouter.route("realm-config/federation/wsfed/hosted")
                .authenticateWith(Routers.ssoToken())
                .authorizeWith(CrestPrivilegeAuthzModule.class)
                .toAnnotatedCollection(WSFedHostedEntityResource.class);

        // Remote entities use the matching sub-path and WSFedRemoteEntityResource, with the same
        // checks as the hosted route.
        realmRouter.route("realm-config/federation/wsfed/remote")
                .authenticateWith(Routers.ssoToken())
                .authorizeWith(CrestPrivilegeAuthzModule.class)
                .toAnnotatedCollection(WSFedRemoteEntityResource.class);
    }
}
