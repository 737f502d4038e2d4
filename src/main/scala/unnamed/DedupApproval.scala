/*
 * Gives the approval record, one primary id with its secondary ids, circe JSON encoding and
 * decoding whose keys match the field names exactly.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class DedupApproval(
  primaryId: String,
  secondaryIds: List[String])

object DedupApproval {
  given Encoder[DedupApproval] = ConfiguredEncoder.derived[DedupApproval](using Configuration.default)

  given Decoder[DedupApproval] = ConfiguredDecoder.derived[DedupApproval](using Configuration.default)
}
