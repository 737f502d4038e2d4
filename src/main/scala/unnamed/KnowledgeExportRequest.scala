package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

/**
 * Filters of a knowledge bundle export; both are optional, so an empty object exports every
 * known type.
 */
case class KnowledgeExportRequest(
    knowledgeTypes: Option[List[String]] = None,
    ids: Option[List[String]] = None
)

object KnowledgeExportRequest {
  given Decoder[KnowledgeExportRequest] =
    ConfiguredDecoder.derived[KnowledgeExportRequest](using Configuration.default)
}
