package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.Path

/** The SQLite pool in the data directory and the stores built on it. */
trait StorageModule extends LazyLogging:

  def getDataDir: Path
  def getCfg: HeftyConfig

  /** One pool for the whole agent; extension loading is enabled when sqlite-vec was found. */
  private lazy val dbPool: DatabasePool =
    DatabasePool(
      getDataDir.resolve("hefty.db"),
      "hefty-db",
      getCfg.dbPoolSize,
      enableLoadExtension = getCfg.vecExtensionPath.isDefined
    )

  private lazy val conversationStore: ConversationStore =
    ConversationStore(getDbPool, getCfg.vecExtensionPath)

  private lazy val personaStore: PersonaStore = PersonaStore(getDbPool)

  private lazy val initiativeStore: InitiativeStore = InitiativeStore(getDbPool)

  private lazy val sessionStore: SessionStore = SessionStore(getDbPool)

  def getDbPool: DatabasePool = dbPool
  def getConversationStore: ConversationStore = conversationStore
  def getPersonaStore: PersonaStore = personaStore
  def getInitiativeStore: InitiativeStore = initiativeStore
  def getSessionStore: SessionStore = sessionStore

end StorageModule
