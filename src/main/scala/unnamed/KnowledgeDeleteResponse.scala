/*
 * Carries a deleted count and a list of error strings as JSON; circe codecs use the default
 * configuration, so JSON keys are the field names.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class KnowledgeDeleteResponse(deleted: Int, errors: List[String])

object KnowledgeDeleteResponse {
  given Encoder[KnowledgeDeleteResponse] =
    ConfiguredEncoder.derived[KnowledgeDeleteResponse](using Configuration.default)

  given Decoder[KnowledgeDeleteResponse] =
    ConfiguredDecoder.derived[KnowledgeDeleteResponse](using Configuration.default)
}
