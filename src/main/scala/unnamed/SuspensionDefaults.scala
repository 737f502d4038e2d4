package unnamed

/**
 * MisconfiguredSuspensionMs is 30 * 60 * 1000 = 1,800,000 ms, thirty minutes, computed as Long.
 */
private[unnamed] object SuspensionDefaults {
  /** Returns a clock function giving the current time in milliseconds. */
  def clock: () => Long = () => System.currentTimeMillis()

  /** Default suspension duration for a misconfigured setup, in milliseconds. */
  val MisconfiguredSuspensionMs: Long = 30 * 60 * 1000L
}
