package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

/**
 * The suggestions are serialized through the encoder given in the companion.
 */
case class KnowledgeConsolidationSuggestionsResponse(
  suggestions:                                 List[DuplicateCluster]
)

object KnowledgeConsolidationSuggestionsResponse
{
given Encoder[KnowledgeConsolidationSuggestionsResponse] =
        ConfiguredEncoder.derived(using Configuration.default)
}
