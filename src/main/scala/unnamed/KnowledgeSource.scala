package unnamed

import java.time.Instant

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/** Provenance metadata for a knowledge source instance.
  *
  * @param sourceType
  *   How this source was produced
  * @param traceId
  *   Trace ID of the extraction that produced this source, if any.
  * @param hintActivityId
  *   Id of the originating activity, if known.
  */
case class KnowledgeSource(
  sourceType: KnowledgeSourceType,
  traceId: Option[String],
  hintActivityId: Option[String],
  acquiredAt: Option[Instant],
  price: Option[BigDecimal],
  consolidatedFrom: Option[List[String]] = None
)

object KnowledgeSource {

  private given Configuration = Configuration.default

  /**
   * Derivation needs a given circe Configuration in scope; its rules decide the JSON field names.
   */
  given Encoder[KnowledgeSource] = ConfiguredEncoder.derived

  given Decoder[KnowledgeSource] = ConfiguredDecoder.derived

  /**
   * Only traceId is set; consolidated leaves traceId None and lists its trace ids in
   * consolidatedFrom instead.
   */
  def extracted(traceId: String): KnowledgeSource =
    KnowledgeSource(
      sourceType = KnowledgeSourceType.Extracted,
      traceId = Some(traceId),
      hintActivityId = None,
      acquiredAt = None,
      price = None,
      consolidatedFrom = None
    )

  /**
   * An empty list still gives Some(Nil), which differs from the None used by other source types.
   */
  def consolidated(traceIds: List[String]): KnowledgeSource =
    KnowledgeSource(
      sourceType = KnowledgeSourceType.Consolidated,
      traceId = None,
      hintActivityId = None,
      acquiredAt = None,
      price = None,
      consolidatedFrom = Some(traceIds)
    )
}
