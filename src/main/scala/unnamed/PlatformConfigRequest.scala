package unnamed

import io.circe.Decoder

/**
 * Body of PUT /api/v1/platform/config. Every field is optional: an absent field keeps the current
 * value, so an empty object changes nothing.
 */
final case class PlatformConfigRequest(
    enabled: Option[Boolean] = None,
    url: Option[String] = None,
    apiKey: Option[String] = None,
    syncIntervalMinutes: Option[Int] = None,
    submitErrorLogs: Option[Boolean] = None
)

object PlatformConfigRequest:
  given Decoder[PlatformConfigRequest] = Decoder.derived
