/*
 * Holds one vector search hit: its id, knowledge type and float score.
 */
package unnamed

case class VectorSearchResult(
                               id: String,
                               knowledgeType: KnowledgeType,
                               score: Float
                             )
