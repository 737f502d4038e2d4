package unnamed

/** A secret identified by its key, with an optional description. */
case class SecretInfo(key: String, description: Option[String])

object SecretInfo {
  /**
   * Key is stored unchecked; pass None, not null, when there is no description.
   */
  def create(key: String, description: Option[String]): SecretInfo = SecretInfo(key, description)
}
