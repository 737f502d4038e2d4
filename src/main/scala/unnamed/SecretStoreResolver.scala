/*
 * Picks the secret store backend from the keyring settings and a storage path. A disabled keyring,
 * or auto-detect running inside a container, goes straight to the encrypted file store at that
 * path. Otherwise a read-only keyring probe decides: success returns a KeyringStore, and failure
 * falls back to the file store.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import unnamed.CliSupport.defaultCliRunner
import unnamed.HeftyConfig.Secrets

import java.nio.file.Path
import scala.util.{Failure, Success, Try}

/**
 * Chooses between the OS keyring and encrypted file store.
 */
object SecretStoreResolver extends LazyLogging {

  def resolveBackend(secrets: Secrets, path: Path): SecretStore =
    if (!secrets.keyring.enabled) {
      fileStoreBackend(path)
    } else if (secrets.keyring.autoDetect && ContainerDetector.cached) {
      logger.info("Keyring disabled: container environment detected")
      fileStoreBackend(path)
    } else {
      val keyringStore = KeyringStore(secrets.keyring.serviceName, defaultCliRunner)
      // The probe runs on a second KeyringStore built with the same service name and runner. On
      // success, the store built on the line above is the one returned.
      probeKeyring(secrets) match {
        case Success(_) =>
          logger.info(
            "Secret store backend: OS keyring (service={}, read-only probe)",
            secrets.keyring.serviceName
          )
          keyringStore
        case Failure(e) =>
          // Both failure paths end in the file store. Only the log level differs: info when
          // auto-detect is on, warn when it is off.
          if (secrets.keyring.autoDetect) {
            logger.info(
              "OS keyring unavailable (auto-detect, read-only probe): {}. Using encrypted file store.",
              e.getMessage
            )
          } else {
            logger.warn(
              "OS keyring read-only probe failed: {}. Falling back to encrypted file store.",
              e.getMessage
            )
          }
          fileStoreBackend(path)
      }
    }

  private def fileStoreBackend(path: Path): EncryptedSecretStore = {
    logger.info("Secret store backend: encrypted file store")
    EncryptedSecretStore(path)
  }

  /** Read-only probe of the OS keyring. */
  private def probeKeyring(secrets: Secrets): Try[Unit] =
    KeyringStore(secrets.keyring.serviceName, defaultCliRunner).probeKeyring()
}
