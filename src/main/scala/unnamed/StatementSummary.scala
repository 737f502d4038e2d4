package unnamed

/**
 * Same fields as StatementInput, but a distinct type.
 */
case class StatementSummary(
    predicate: String,
    value: String
)
