/*
 * Wraps item id strings as a JSON object whose one itemIds field holds an array.
 */
package unnamed

import io.circe.*, io.circe.generic.semiauto.*

case class ImprovementEnrichRequest(
  itemIds: List[String]
)

object ImprovementEnrichRequest:
  given Encoder[ImprovementEnrichRequest] = deriveEncoder
  given Decoder[ImprovementEnrichRequest] = deriveDecoder
