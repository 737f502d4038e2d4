import io.circe.Encoder
object KnowledgeConsolidationSuggestionsResponseCompanion
{
import DuplicateClusterCodecs.given
given Encoder[KnowledgeConsolidationSuggestionsResponse] =
        io.circe.derivation.ConfiguredEncoder.derived
}
