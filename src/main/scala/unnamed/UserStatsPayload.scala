package unnamed

/**
 * Pairs one user's stats with their key; the display name may be absent.
 */
final case class UserStatsPayload(userKey: String, displayName: Option[String], stats: UserStatsData)
