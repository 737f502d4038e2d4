package unnamed

/**
 * Serialized through ActivityStatusCompanion.encoder, so renaming a case may change output.
 */
enum ActivityStatus:
  case Pending
  case Processing
  case Streaming
  case Completed
  case Failed
