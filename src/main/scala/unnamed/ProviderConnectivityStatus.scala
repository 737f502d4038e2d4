package unnamed

/**
 * Snapshot of a provider's connectivity status.
 */
case class ProviderConnectivityStatus(
  provider: String,
  backend: String,
  baseUrl: String,
  available: Boolean,
  lastCheckedAtMillis: Long,
  source: String,
  lastError: Option[String],
)
