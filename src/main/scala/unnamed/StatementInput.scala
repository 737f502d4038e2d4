package unnamed

/**
 * A predicate and value pair, decoded by StatementInputCodec.
 */
case class StatementInput(
    predicate: String,
    value: String
)
