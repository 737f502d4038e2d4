/*
 * Carries the total item count and one count per kind of audit finding, with a factory method and
 * circe JSON codecs; each count is a plain integer set by the caller, not computed from any list.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

final case class AuditSummary(
    totalItems: Int,
    missingKeywordsCount: Int,
    staleEmbeddingsCount: Int,
    missingEmbeddingsCount: Int,
    duplicateClustersCount: Int,
    qualityFlagsCount: Int,
    unusedItemsCount: Int
)

object AuditSummary:
  /**
   * Passes each argument to the constructor in the same order without checks, so negative or zero
   * counts are stored exactly as given.
   */
  def create(
      totalItems: Int,
      missingKeywordsCount: Int,
      staleEmbeddingsCount: Int,
      missingEmbeddingsCount: Int,
      duplicateClustersCount: Int,
      qualityFlagsCount: Int,
      unusedItemsCount: Int
  ): AuditSummary =
    AuditSummary(
      totalItems,
      missingKeywordsCount,
      staleEmbeddingsCount,
      missingEmbeddingsCount,
      duplicateClustersCount,
      qualityFlagsCount,
      unusedItemsCount
    )

  given Encoder[AuditSummary] = ConfiguredEncoder.derived[AuditSummary](
    using Configuration.default
  )

  given Decoder[AuditSummary] = ConfiguredDecoder.derived[AuditSummary](
    using Configuration.default
  )
