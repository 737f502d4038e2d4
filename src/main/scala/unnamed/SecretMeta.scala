package unnamed

/**
 * Holds no secret value; listSecretInfos keeps just key and description.
 */
final case class SecretMeta(key: String, description: Option[String], createdAt: Long, updatedAt: Long)
