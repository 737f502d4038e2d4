/*
 * JSON request body listing ids to delete; circe codecs are derived with the default
 * configuration, so JSON keys are the field names.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class KnowledgeDeleteRequest(ids: List[String])

object KnowledgeDeleteRequest {
  given Encoder[KnowledgeDeleteRequest] =
    ConfiguredEncoder.derived[KnowledgeDeleteRequest](using Configuration.default)

  given Decoder[KnowledgeDeleteRequest] =
    ConfiguredDecoder.derived[KnowledgeDeleteRequest](using Configuration.default)
}
