package unnamed

object SecretInfoCompanion {
  /**
   * Key is stored unchecked; pass None, not null, when there is no description.
   */
  def create(key: String, description: Option[String]): SecretInfo = SecretInfo(key, description)
}
