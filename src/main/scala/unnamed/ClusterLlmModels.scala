/*
 * Immutable case classes that hold cluster item details, keyword enrichment results, duplicate
 * verdicts with optional merge additions, refinement checks and fixes, and NLP overlap context,
 * with no behaviour of their own.
 */
package unnamed

import java.time.Instant

object ClusterLlmModels {

  case class ClusterItemDetail(
    id: String,
    name: String,
    description: String,
    guidance: Option[String],
    keywords: List[String],
    triggerConditions: List[String],
    indicators: List[String],
    aliases: List[String],
    usageCount: Int,
    updatedAt: Instant,
  )

  case class EnrichLlmResult(results: List[EnrichLlmItem])
  case class EnrichLlmItem(id: String, keywords: List[String])

  case class DedupLlmResult(
    confirmed: Boolean,
    confidence: String,
    reason: String,
    mergeFields: Option[DedupLlmMergeFields],
  )

  /**
   * Every field defaults to None, so an instance can name only the lists it adds, and None stays
   * distinct from an empty list.
   */
  case class DedupLlmMergeFields(
    addedKeywords: Option[List[String]] = None,
    addedTriggerConditions: Option[List[String]] = None,
    addedIndicators: Option[List[String]] = None,
    addedAliases: Option[List[String]] = None,
    addedStatements: Option[List[String]] = None,
  )

  case class RefineLlmResult(results: List[RefineLlmItem])
  /**
   * overallVerdict defaults to None, so it may be left out while overallScore is always required.
   */
  case class RefineLlmItem(
    id: String,
    checks: List[RefineLlmCheck],
    fixes: List[RefineLlmFix],
    overallScore: Float,
    overallVerdict: Option[String] = None,
  )
  case class RefineLlmCheck(criterion: String, passed: Boolean, detail: String)
  case class RefineLlmFix(field: String, currentValue: String, suggestedValue: String, reason: String)

  /**
   * lemmaOverlap and nerEntities are nested lists, and nlpSimilarity is optional, unlike the other
   * fields.
   */
  case class ClusterNlpContext(
    lemmaOverlap: List[List[String]],
    nerEntities: List[List[String]],
    sharedLemmas: List[String],
    nlpSimilarity: Option[Double],
  )
}
