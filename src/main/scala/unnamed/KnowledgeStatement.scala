package unnamed

import io.circe.{Decoder, Encoder}

object KnowledgeStatement {
  /**
   * Derivation needs KnowledgeStatement to be a case class or enum; field names become JSON keys.
   */
  given Encoder[KnowledgeStatement] = Encoder.AsObject.derived
  given Decoder[KnowledgeStatement] = Decoder.derived
}
