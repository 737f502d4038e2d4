package unnamed

/**
 * Result of evaluating a single checklist criterion.
 */
final case class ChecklistResult(
  criterion: String,
  passed: Boolean,
  detail: String
)
