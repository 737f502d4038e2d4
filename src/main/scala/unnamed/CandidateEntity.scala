/*
 * Describes one candidate entity with its aliases and the indices of related actions; the two
 * optional trailing fields are private to the class.
 */
package unnamed

final case class CandidateEntity(
  name: String,
  description: String,
  entityType: String,
  aliases: List[String],
  relatedActionIndices: List[Int],
  private val sourceLanguage: Option[String] = None,
  private val nerEntityType: Option[String] = None
)
