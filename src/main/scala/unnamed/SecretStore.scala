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
    password: String,
    description: Option[String],
  ): Try[Unit]
  /**
   * Success(false) is a non-match; a Failure means the check itself could not run.
   */
  def checkSecret(userId: String, password: String): Try[Boolean]
  def listSecrets(userId: String): Try[List[SecretMeta]]
