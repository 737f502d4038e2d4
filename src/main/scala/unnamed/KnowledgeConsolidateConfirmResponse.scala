/*
 * Pairs a new item id with the list of ids it supersedes, with circe JSON codecs using the field
 * names as keys.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class KnowledgeConsolidateConfirmResponse(newItemId: String, supersededIds: List[String])

object KnowledgeConsolidateConfirmResponse:
  given Encoder[KnowledgeConsolidateConfirmResponse] = ConfiguredEncoder.derived(using Configuration.default)

  given Decoder[KnowledgeConsolidateConfirmResponse] = ConfiguredDecoder.derived(using Configuration.default)
