package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef

/**
 * Because publicKey defaults to None, a sink built with only a session manager drops every write.
 */
object UsageSinks:

  /**
   * Where a user's usage is written: the caller's session manager and the public key the usage is
   * attributed to. Both must be present for a write to happen.
   */
  final case class UserUsageSink(
                                  sessionManager: Option[ActorRef[SessionManager.Command]],
                                  publicKey: Option[String] = None
                                )
