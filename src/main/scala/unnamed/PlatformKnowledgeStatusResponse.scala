/*
 * Reports connection state as three flags and an optional plan slug, with circe JSON codecs
 * derived under default configuration.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * With circe's derived codecs, a missing or null planSlug decodes to None, and None encodes as a
 * JSON null.
 */
case class PlatformKnowledgeStatusResponse(connected: Boolean, hasApiKey: Boolean, enabled: Boolean, planSlug: Option[String])

object PlatformKnowledgeStatusResponse {
  given Encoder[PlatformKnowledgeStatusResponse] =
    ConfiguredEncoder.derived[PlatformKnowledgeStatusResponse](using Configuration.default)

  given Decoder[PlatformKnowledgeStatusResponse] =
    ConfiguredDecoder.derived[PlatformKnowledgeStatusResponse](using Configuration.default)
}
