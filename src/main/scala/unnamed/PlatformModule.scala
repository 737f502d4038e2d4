/*
 * Keeps the platform configuration and the last fetched account information in shared atomic
 * holders, and starts the platform sync actor on them. All three are built lazily on first use,
 * and the actor receives the same account holder that the getter hands out.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Props}

import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference

/**
 * The platform sync actor and the shared holders of the platform configuration and of the account
 * information it fetches.
 */
trait PlatformModule extends LazyLogging:
  self: InstrumentModule & StorageModule =>

  def getDataDir: Path
  def getCfg: HeftyConfig
  def getActorSystem: ActorSystem[?]

  private lazy val platformConfigRef: AtomicReference[HeftyConfig.Platform] =
    AtomicReference(getCfg.platform)

  private lazy val accountInfoRef: AtomicReference[Option[AccountInfo]] =
    AtomicReference(Option.empty[AccountInfo])

  /**
   * The actor gets the holder's value at first access, not the holder itself, so a later set
   * reaches it only through a message such as UpdateConfig.
   */
  private lazy val platformSyncActor: ActorRef[SyncProtocol.SyncMessage] =
    getActorSystem.systemActorOf(
      PlatformSyncActor(getPlatformConfigRef.get(), getSessionStore, getDataDir, Some(BuildInfo.getVersion),
        getCfg.http.publicUrl, getInstrumentManager, getAccountInfoRef),
      "platform-sync",
      Props.empty
    )

  def getPlatformConfigRef: AtomicReference[HeftyConfig.Platform] = platformConfigRef
  def getAccountInfoRef: AtomicReference[Option[AccountInfo]] = accountInfoRef
  def getPlatformSyncActor: ActorRef[SyncProtocol.SyncMessage] = platformSyncActor

end PlatformModule
