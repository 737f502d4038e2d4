package unnamed

/**
 * A new StatementSource case needs an entry here, or sourceToString(source) throws.
 */
object StatementSourceCodec:
  // String form of each source
  val sourceToString: Map[StatementSource, String] = Map(
    StatementSource.UserProvided -> "user_provided",
    StatementSource.UserValidated -> "user_validated",
    StatementSource.Extracted -> "extracted",
    StatementSource.Inferred -> "inferred"
  )
