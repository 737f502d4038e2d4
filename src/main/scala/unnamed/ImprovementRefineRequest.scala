package unnamed

import io.circe.*, io.circe.generic.semiauto.*

/**
 * Same shape as ImprovementEnrichRequest but a separate type, so each keeps its own codecs.
 */
case class ImprovementRefineRequest(
  itemIds: List[String]
)

object ImprovementRefineRequest:
  given Encoder[ImprovementRefineRequest] = deriveEncoder
  given Decoder[ImprovementRefineRequest] = deriveDecoder
