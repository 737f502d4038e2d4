/**
 * The suggestions are serialized through the encoder given in
 * KnowledgeConsolidationSuggestionsResponseCompanion.
 */
case class KnowledgeConsolidationSuggestionsResponse(
  suggestions:                                 List[DuplicateCluster]
)
