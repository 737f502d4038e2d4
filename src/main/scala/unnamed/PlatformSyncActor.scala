package unnamed

import hefty.core.instrument.InstrumentManager
import org.apache.pekko.actor.typed.Behavior
import unnamed.HeftyConfig.{Platform as PlatformConfig}

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/** The platform sync actor: its behaviour is built by [[PlatformSync.create]] and it speaks the
  * [[SyncProtocol]] messages.
  */
object PlatformSyncActor:

  /** Hot-reloads the actor with a new platform configuration. */
  val UpdateConfigCommand = SyncProtocol.UpdateConfig

  /** The actor's behaviour; see [[PlatformSync.create]] for the parameters. */
  def apply(
      initialConfig: PlatformConfig,
      sessions: SessionStore,
      agentDir: Path,
      agentVersionOpt: Option[String],
      publicUrl: Option[String],
      instrumentManager: InstrumentManager,
      latestAccountRef: AtomicReference[Option[AccountInfo]]
  ): Behavior[SyncProtocol.SyncMessage] =
    PlatformSync.create(initialConfig, sessions, agentDir, agentVersionOpt, publicUrl, instrumentManager, latestAccountRef)
