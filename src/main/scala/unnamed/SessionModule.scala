package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Props}

/** The session manager actor: identities, tokens, users and roles on the session store. */
trait SessionModule extends LazyLogging:
  self: StorageModule =>

  def getCfg: HeftyConfig
  def getActorSystem: ActorSystem[?]

  private lazy val sessionManager: ActorRef[SessionManager.Command] =
    getActorSystem.systemActorOf(SessionManager(getSessionStore, getCfg), "session-manager", Props.empty)

  def getSessionManager: ActorRef[SessionManager.Command] = sessionManager

end SessionModule
