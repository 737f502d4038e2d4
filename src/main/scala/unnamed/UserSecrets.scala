package unnamed

/**
 * Holds one user's secrets, as returned by SecretStore.loadSecrets.
 */
final case class UserSecrets(secrets: Map[String, SecretEntry])
