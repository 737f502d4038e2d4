/*
 * Wraps a DuplicateCluster list for JSON; deriving these codecs needs circe codecs for
 * DuplicateCluster in scope.
 */
package unnamed

import io.circe.*, io.circe.generic.semiauto.*

case class ImprovementDedupRequest(
  clusters: List[DuplicateCluster]
)

object ImprovementDedupRequest:
  given Encoder[ImprovementDedupRequest] = deriveEncoder
  given Decoder[ImprovementDedupRequest] = deriveDecoder
