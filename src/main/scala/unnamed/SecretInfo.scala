package unnamed

/** A secret identified by its key, with an optional description. */
case class SecretInfo(key: String, description: Option[String])
