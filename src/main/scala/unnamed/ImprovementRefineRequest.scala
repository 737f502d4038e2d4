/*
 * Wraps a list of item id strings, with circe codecs built by configured derivation.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class ImprovementRefineRequest(
  itemIds: List[String]
)

object ImprovementRefineRequest:
  /**
   * Configuration.default leaves member names unchanged, so the JSON key stays itemIds.
   */
  given Encoder[ImprovementRefineRequest] = ConfiguredEncoder.derived(using Configuration.default)

  given Decoder[ImprovementRefineRequest] = ConfiguredDecoder.derived(using Configuration.default)
