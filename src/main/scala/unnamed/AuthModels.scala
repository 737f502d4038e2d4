/*
 * Holds auth data: a session paired with an identity, an agent's token, and a Pekko HTTP rejection
 * carrying an error string.
 */
package unnamed

import org.apache.pekko.http.scaladsl.server.Rejection
import unnamed.AgentModels.AgentToken

object AuthModels {

  final case class AuthContext(
    session: Session,
    identity: Identity
  )

  final case class AgentAuthContext(
    token: AgentToken
  )

  case class UnauthorizedRejection(error: String) extends Rejection
}
