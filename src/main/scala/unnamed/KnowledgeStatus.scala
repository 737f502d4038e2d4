/*
 * Two-state marker whose derived codecs write each case as an object keyed by its name, not as a
 * string.
 */
package unnamed

import io.circe.{Decoder, Encoder}

enum KnowledgeStatus { case Active, Superseded }

object KnowledgeStatus {
  given Encoder[KnowledgeStatus] = Encoder.AsObject.derived
  given Decoder[KnowledgeStatus] = Decoder.derived
}
