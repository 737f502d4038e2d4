package hefty.core.api

import org.apache.pekko.http.scaladsl.server.Route

/**
 * A module found on the classpath through java.util.ServiceLoader. It is initialised once with its
 * context, mounts its routes under /modules/<id>, and is shut down in reverse load order.
 */
trait HeftyModule:
  /** Unique id; it names the module's data directory and its route prefix. */
  def id: String

  /** Called once at startup; an exception drops the module. */
  def initialize(context: ModuleContext): Unit

  /** The module's HTTP routes, mounted under modules/<id>. */
  def routes(): Route

  /** Called at shutdown. */
  def shutdown(): Unit
