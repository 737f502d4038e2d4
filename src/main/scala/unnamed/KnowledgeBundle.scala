package unnamed

import io.circe.{Decoder, Encoder, Json}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * A portable knowledge transfer bundle: the exported items as JSON objects, each carrying its
 * knowledgeType. Keys match the field names; exportedAt may be absent.
 */
case class KnowledgeBundle(
    format: String,
    version: Int,
    exportedAt: Option[String],
    items: List[Json]
)

object KnowledgeBundle {

  /** Format version written by this exporter. */
  val bundleVersion: Int = 1

  /** Format marker written into every bundle. */
  val bundleFormat: String = "lumen-knowledge-bundle"

  given Encoder[KnowledgeBundle] =
    ConfiguredEncoder.derived[KnowledgeBundle](using Configuration.default).mapJson(_.dropNullValues)

  given Decoder[KnowledgeBundle] =
    ConfiguredDecoder.derived[KnowledgeBundle](using Configuration.default)
}
