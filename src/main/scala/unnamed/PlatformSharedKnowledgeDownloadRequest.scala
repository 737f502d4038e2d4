package unnamed

case class PlatformSharedKnowledgeDownloadRequest(
  knowledgeType: Option[String] = None
)

object PlatformSharedKnowledgeDownloadRequest:
  /**
   * An empty JSON object decodes, since a missing Option field becomes None.
   */
  given io.circe.Decoder[PlatformSharedKnowledgeDownloadRequest] =
    io.circe.derivation.ConfiguredDecoder.derived[PlatformSharedKnowledgeDownloadRequest](using io.circe.derivation.Configuration.default)
