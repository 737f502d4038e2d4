/*
 * Holds one source-type string and gives it circe JSON encoding and decoding.
 */
package unnamed

case class KnowledgeSourceSummary(sourceType: String)

object KnowledgeSourceSummary:
  given io.circe.Encoder[KnowledgeSourceSummary] =
    // The default configuration keeps the field name, so the JSON key is `sourceType`.
    io.circe.derivation.ConfiguredEncoder.derived[KnowledgeSourceSummary](using io.circe.derivation.Configuration.default)
  given io.circe.Decoder[KnowledgeSourceSummary] =
    io.circe.derivation.ConfiguredDecoder.derived[KnowledgeSourceSummary](using io.circe.derivation.Configuration.default)
