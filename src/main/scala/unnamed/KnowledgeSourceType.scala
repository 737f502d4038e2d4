/*
 * Lists the two kinds of knowledge source, with circe codecs built by shared enum helpers.
 */
package unnamed

enum KnowledgeSourceType:
  case Extracted, Consolidated

object KnowledgeSourceType:
  given io.circe.Encoder[KnowledgeSourceType] = EnumCodecs.enumEncoder
  given io.circe.Decoder[KnowledgeSourceType] = EnumCodecs.enumDecoder(KnowledgeSourceType.values, "knowledge source type")
