package unnamed

case class PlatformSharedKnowledgeDownloadRequest(
  knowledgeType: Option[String] = None
)

object PlatformSharedKnowledgeDownloadRequest:
  /**
   * An empty JSON object decodes, since a missing Option field becomes None. The documented field
   * is `type`; `knowledgeType` is read too.
   */
  given io.circe.Decoder[PlatformSharedKnowledgeDownloadRequest] = io.circe.Decoder.instance { c =>
    for
      documentedType <- c.downField("type").as[Option[String]]
      knowledgeType <- c.downField("knowledgeType").as[Option[String]]
    yield PlatformSharedKnowledgeDownloadRequest(documentedType.orElse(knowledgeType))
  }
