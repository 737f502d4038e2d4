package unnamed

import scala.util.Try

/**
 * Operations report failure as a failed Try instead of throwing.
 */
trait SecretStore:
  def loadSecrets(userId: String): Try[UserSecrets]
  def saveSecret(
    userId: String,
    key: String,
    value: String,
    description: Option[String],
  ): Try[Unit]
  /**
   * Success(false) means no such secret existed; a Failure means the delete itself could not run.
   */
  def deleteSecret(userId: String, key: String): Try[Boolean]
  def listSecrets(userId: String): Try[List[SecretMeta]]
