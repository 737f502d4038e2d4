package unnamed

/** Extracts the telemetry a provider failure carries.
  *
  * A [[ProviderChainException]] with a positive [[lostAttempts]] yields the
  * lost call count; all other exceptions carry no extra telemetry.
  */
object ProviderFailureClassifier:
  def describeLostAttempts(e: Throwable): Option[UsageStats] =
    e match
      // A zero or negative count yields None rather than stats with no lost calls.
      case f: ProviderChainException if f.lostAttempts > 0 =>
        Some(UsageStats.withLostLlmCallCount(f.lostAttempts))
      case _ =>
        None
