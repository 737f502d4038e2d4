package unnamed

/**
 * Holds one failed file and its error text as plain strings.
 */
final case class FileImportError(file: String, error: String)
