package unnamed

/**
 * Carries the files to import with an optional import session id.
 */
final case class FileImportRequest(
    files: List[IncomingFile],
    importSessionId: Option[String]
)
