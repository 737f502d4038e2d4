/*
 * Holds one audit's findings, a list for each kind of finding plus an AuditSummary, and converts
 * them to and from JSON with circe.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

final case class AuditReport(
    missingKeywords: List[AuditItem],
    staleEmbeddings: List[AuditItem],
    missingEmbeddings: List[AuditItem],
    duplicateClusters: List[DuplicateCluster],
    qualityFlags: List[QualityFlag],
    unusedItems: List[AuditItem],
    summary: AuditSummary
)

object AuditReport:
  /**
   * The default configuration uses the case-class field names as JSON keys unchanged.
   */
  given Encoder[AuditReport] = ConfiguredEncoder.derived(using Configuration.default)

  given Decoder[AuditReport] = ConfiguredDecoder.derived(using Configuration.default)
