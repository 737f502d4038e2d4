package unnamed

import io.circe.Encoder

/**
 * The suggestions are serialized through the encoder given in the companion below.
 */
case class KnowledgeConsolidationSuggestionsResponse(
  suggestions:                                 List[DuplicateCluster]
)

object KnowledgeConsolidationSuggestionsResponse
{
import DuplicateCluster.given
given Encoder[KnowledgeConsolidationSuggestionsResponse] =
        io.circe.derivation.ConfiguredEncoder.derived(using io.circe.derivation.Configuration.default)
}
