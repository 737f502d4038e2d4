package unnamed

/**
 * How a statement was obtained; string forms are in StatementSource.
 */
enum StatementSource:
  case UserProvided
  case UserValidated
  case Extracted
  case Inferred

/**
 * A new StatementSource case needs an entry here, or sourceToString(source) throws.
 */
object StatementSource:
  // String form of each source
  val sourceToString: Map[StatementSource, String] = Map(
    StatementSource.UserProvided -> "user_provided",
    StatementSource.UserValidated -> "user_validated",
    StatementSource.Extracted -> "extracted",
    StatementSource.Inferred -> "inferred"
  )

  /** JSON carries the string form above. */
  given io.circe.Encoder[StatementSource] = io.circe.Encoder.encodeString.contramap(sourceToString)

  given io.circe.Decoder[StatementSource] = io.circe.Decoder.decodeString.emap { s =>
    sourceToString.collectFirst { case (source, form) if form == s => source }.toRight(s"Unknown statement source: $s")
  }
