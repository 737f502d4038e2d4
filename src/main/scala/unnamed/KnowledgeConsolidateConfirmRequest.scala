/*
 * Pairs a list of ids with a ConsolidationProposal, with circe JSON codecs keyed by the field
 * names.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class KnowledgeConsolidateConfirmRequest(ids: List[String], proposal: ConsolidationProposal)

object KnowledgeConsolidateConfirmRequest:
  given Encoder[KnowledgeConsolidateConfirmRequest] = ConfiguredEncoder.derived(using Configuration.default)

  /**
   * Decoding needs a Decoder for ConsolidationProposal in scope.
   */
  given Decoder[KnowledgeConsolidateConfirmRequest] = ConfiguredDecoder.derived(using Configuration.default)
