package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.file.Path

/** The secret store chosen by the secrets configuration (OS keyring or encrypted file). */
trait SecretsModule extends LazyLogging:

  def getDataDir: Path
  def getCfg: HeftyConfig

  private lazy val secretStore: SecretStore =
    SecretStoreResolver.resolveBackend(getCfg.secrets, getDataDir)

  def getSecretStore: SecretStore = secretStore

  /** Resolves the backend once at startup, so its probe and log happen before any secret is read. */
  def initSecrets(): Unit =
    val store = getSecretStore
    logger.info("Secret store ready: {}", store.getClass.getSimpleName)

end SecretsModule
