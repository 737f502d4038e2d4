/*
 * Holds one merged knowledge proposal built from several items, with circe JSON encoding and
 * decoding derived under the default configuration, so the JSON keys match the field names.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class ConsolidationProposal(
  name: String,
  description: String,
  category: String,
  guidance: String,
  knowledgeType: Option[String] = None
)

object ConsolidationProposal {

  /** JSON encoder for ConsolidationProposal */
  given Encoder[ConsolidationProposal] = ConfiguredEncoder.derived[ConsolidationProposal](using Configuration.default)

  /** JSON decoder for ConsolidationProposal */
  given Decoder[ConsolidationProposal] = ConfiguredDecoder.derived[ConsolidationProposal](using Configuration.default)
}
