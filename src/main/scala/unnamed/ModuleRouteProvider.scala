/*
 * Mounts a module's routes under modules/<id>, so module "notes" serving path "list" answers at
 * /modules/notes/list.
 */
package unnamed

import hefty.core.api.{HeftyModule, RouteProvider}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route

class ModuleRouteProvider(module: HeftyModule) extends RouteProvider:
  private val pathRoutes: Route = pathPrefix("modules" / module.id) { module.routes() }

  final def routes(): Route = pathRoutes
