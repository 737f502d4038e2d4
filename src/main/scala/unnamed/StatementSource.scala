package unnamed

/**
 * How a statement was obtained; string forms are in StatementSourceCodec.
 */
enum StatementSource:
  case UserProvided
  case UserValidated
  case Extracted
  case Inferred
