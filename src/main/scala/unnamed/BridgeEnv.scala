package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef

import java.nio.file.Path

/* ----------------------------------------------------------------------- */
/*  Bridge Environment                                                     */
/* ----------------------------------------------------------------------- */

/** Runtime environment shared by all bridge adapters.
  */
case class BridgeEnv(
    conversationManager: ActorRef[ConversationProtocol.ConversationCommand],
    sessionManager: ActorRef[SessionManager.Command],
    conversationStore: ConversationStore,
    dataDir: Path,
    externalBaseUrl: Option[String],
    initiativeManager: Option[ActorRef[InitiativeActor.Command]],
    managerRef: Option[ActorRef[BridgeProtocol.BridgeCommand]] = None,
    googleOAuthConfig: Option[HeftyConfig.GoogleOAuth],
)
