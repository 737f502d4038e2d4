/*
 * Audit item record made of five strings, with derived JSON codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/** Value object representing an audit item */
case class AuditItem(
    id: String,
    name: String,
    knowledgeType: String,
    category: String,
    reason: String
)

object AuditItem:
  given Encoder[AuditItem] = ConfiguredEncoder.derived(using Configuration.default)

  /**
   * Decoding fails unless all five fields are present as strings under their own names.
   */
  given Decoder[AuditItem] = ConfiguredDecoder.derived(using Configuration.default)
