package unnamed

/**
 * Nothing here ties creditsUsed to creditsCap; either may be any Int.
 */
case class PlatformServiceUsage(creditsUsed: Int, creditsCap: Int)
