/*
 * Availability is either available or suspended until a deadline, with a reason and a consecutive
 * count.
 */
package unnamed

  sealed trait ProviderAvailability

  object ProviderAvailability:
    case object Available extends ProviderAvailability

    final case class Suspended(
      until: Long,
      reason: String,
      consecutive: Int
    ) extends ProviderAvailability:
      def isExpiredAt(now: Long): Boolean = now >= until
      /**
       * Clamps at zero, so with until 1000 and now 1500 the result is 0, not -500.
       */
      def remainingMillis(now: Long): Long = math.max(0L, until - now)
