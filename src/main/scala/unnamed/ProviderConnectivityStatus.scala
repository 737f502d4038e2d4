/*
 * Records one provider's connectivity check and serialises it to JSON through a derived circe
 * encoder.
 */
package unnamed

import io.circe.Encoder
import io.circe.generic.semiauto._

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

object ProviderConnectivityStatus:
  /**
   * The case class field names become the JSON keys unchanged.
   */
  given Encoder[ProviderConnectivityStatus] = deriveEncoder
