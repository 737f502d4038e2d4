/*
 * Models a predicate-value statement with its source and an optional validation instant, using
 * derived circe codecs.
 */
package unnamed

import io.circe.{Decoder, Encoder}

import java.time.Instant

case class KnowledgeStatement(
  id: String,
  predicate: String,
  value: String,
  source: StatementSource,
  validatedAt: Option[Instant]
)

object KnowledgeStatement {
  /**
   * Derived codecs also need codecs for StatementSource; None encodes as null.
   */
  given Encoder[KnowledgeStatement] = Encoder.AsObject.derived
  given Decoder[KnowledgeStatement] = Decoder.derived
}
