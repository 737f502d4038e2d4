/*
 * Holds a download request with an optional knowledge type and optional id list. Encoding writes
 * "knowledgeType". Decoding reads "type" or "knowledgeType" and prefers "type" when both are
 * present.
 */
package unnamed
import io.circe.{Decoder, Encoder}

case class PlatformKnowledgeDownloadRequest(
    knowledgeType: Option[String] = None,
    ids: Option[List[String]] = None
)

object PlatformKnowledgeDownloadRequest:
  given Encoder[PlatformKnowledgeDownloadRequest] = Encoder.AsObject.derived
  /**
   * An absent or null field decodes to None. A field of the wrong JSON type fails the whole
   * decode.
   */
  given Decoder[PlatformKnowledgeDownloadRequest] = Decoder.instance { c =>
    for
      documentedType <- c.downField("type").as[Option[String]]
      knowledgeType <- c.downField("knowledgeType").as[Option[String]]
      ids <- c.downField("ids").as[Option[List[String]]]
    yield PlatformKnowledgeDownloadRequest(documentedType.orElse(knowledgeType), ids)
  }
