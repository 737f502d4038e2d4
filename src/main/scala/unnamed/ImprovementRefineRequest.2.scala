package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class ImprovementRefineRequest(itemIds: List[String])

object ImprovementRefineRequest:
  /**
   * Configuration.default keeps field names unchanged, so the JSON key is exactly "itemIds".
   */
  given Encoder[ImprovementRefineRequest] = ConfiguredEncoder.derived(using Configuration.default)

  given Decoder[ImprovementRefineRequest] = ConfiguredDecoder.derived(using Configuration.default)
