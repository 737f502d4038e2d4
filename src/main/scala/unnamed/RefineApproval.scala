/*
 * Pairs an id with a list of fix strings, with circe JSON codecs derived from the field names.
 */
package unnamed

import io.circe.*, io.circe.generic.semiauto.*

case class RefineApproval(
    id: String,
    fixes: List[String]
)

object RefineApproval {
  given Encoder[RefineApproval] = deriveEncoder

  given Decoder[RefineApproval] = deriveDecoder
}
