/*
 * Holds a learned item's name, description and knowledge type as strings.
 */
package unnamed

final case class LearnedItemSummary(
  name: String,
  description: String,
  knowledgeType: String
)
