/*
 * Wraps one ConsolidationProposal for JSON; derivation compiles only if that type has circe codecs
 * in scope.
 */
package unnamed

import io.circe.{Decoder, Encoder}

final case class KnowledgeConsolidateResponse(proposal: ConsolidationProposal)

object KnowledgeConsolidateResponse {
  given Encoder[KnowledgeConsolidateResponse] = Encoder.AsObject.derived
  given Decoder[KnowledgeConsolidateResponse] = Decoder.derived
}
