/*
 * Asks the session manager actor for a user's roles by public key and reduces the reply to an
 * optional custom role config, so callers get None rather than a failed future.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import unnamed.ServiceDefinitions.Services as AppContext

import scala.concurrent.ExecutionContext
import scala.concurrent.Future

object UserRolesLookup extends LazyLogging {
  def fetchUserRoles(
      appContext: AppContext,
      publicKey: String
  )(implicit
      system: ActorSystem[_],
      context: ExecutionContext,
      timeout: Timeout
  ): Future[Option[CustomRoleConfig]] = {
    import org.apache.pekko.actor.typed.scaladsl.AskPattern._

    // If no reply arrives within the timeout, the ask fails its future, and the recover below
    // turns that failure into None.
    appContext.sessionManager
      .ask[SessionManager.GetUserRolesResult](replyTo => SessionManager.GetUserRoles(publicKey, replyTo))(timeout, system.scheduler)
      .map {
        case SessionManager.GetUserRolesSuccess(_, customRoleConfig, _) =>
          // TODO: see if enrich requests to fetch more user info, or cache roles along with other user info
          customRoleConfig
        // Any reply other than a success yields None.
        case _ =>
          None
      }
      .recover { case e =>
        // Only the first 8 characters of the key are logged, and only at debug level, so the warn
        // line names no user.
        logger.debug(
          s"Failed to resolve custom role config for user [publicKeyPrefix=${publicKey.take(8)}, error=${e.getMessage}]"
        )
        logger.warn(s"Failed to resolve custom role config for user")
        None
      }
  }
}
