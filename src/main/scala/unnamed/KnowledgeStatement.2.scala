package unnamed

import java.time.Instant

/**
 * validatedAt is a java.time.Instant, a point on the UTC timeline.
 */
case class KnowledgeStatement(
  id: String,
  predicate: String,
  value: String,
  source: StatementSource,
  validatedAt: Option[Instant]
)
