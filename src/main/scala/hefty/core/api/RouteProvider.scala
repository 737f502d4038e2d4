package hefty.core.api

import org.apache.pekko.http.scaladsl.server.Route

/** Supplies routes that the server mounts under /api/v1 beside its own. */
trait RouteProvider:
  def routes(): Route
