/*
 * Defines the messages a Pekko typed sync actor accepts and the immutable State it carries.
 * Boolean flags in State mark sync and refresh work in progress or queued, and the state holds the
 * callers still waiting for a refresh result.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorRef
import unnamed.HeftyConfig.{Platform as PlatformConfig}

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import scala.util.Try

object SyncProtocol {
  sealed trait SyncMessage
  case object RefreshCompleted extends SyncMessage
  case object SyncNow extends SyncMessage
  case object Tick extends SyncMessage
  /**
   * With None, a sender can request a refresh without asking for a reply.
   */
  case class RefreshInstruments(replyTo: Option[ActorRef[RefreshInstrumentsResult]]) extends SyncMessage
  case class RefreshInstrumentsResult(count: Int, errors: List[String])
  /**
   * Carries the sync outcome together with the config the sync was started with.
   */
  final case class SyncCompleted(result: Try[State],
                                 configAtDispatch: PlatformConfig) extends SyncMessage
  case class UpdateConfig(newConfig: PlatformConfig) extends SyncMessage

  /**
   * With the defaults, a new state needs a resync, has nothing in flight or pending, and no
   * waiting repliers.
   */
  case class State(config: PlatformConfig,
                   currentConfigRef: AtomicReference[PlatformConfig],
                   dataDir: Path,
                   agentId: String,
                   agentVersion: Option[String],
                   platformAgentDbId: Option[String],
                   lastSyncedStats: Map[String, (UsageStats, Int)],
                   needsResync: Boolean = true,
                   syncInFlight: Boolean = false,
                   pendingSync: Boolean = false,
                   refreshInFlight: Boolean = false,
                   pendingRefreshReplies: List[ActorRef[RefreshInstrumentsResult]] = List.empty,
                  )
}
