package unnamed

/** Identity field types. Each is stored as plain text or an integer in the identities table. */
type PublicKey    = String
type Username     = String
type DisplayName  = String
type PasswordHash = String

/** A feature identifier as listed in [[FeatureRegistry.KnownFeatures]]. */
type FeatureId = String

/** A user's access priority; it also caps the priority of the initiatives the user owns. */
type AccessPriority = Int

object AccessPriority:
  /** Matches the priority column default in the identities table. */
  val Default: AccessPriority = 1
