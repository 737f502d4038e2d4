/*
 * Wraps a list of summaries and a total count for JSON output.
 */
package unnamed

import io.circe.Encoder
import io.circe.derivation.{Configuration, ConfiguredEncoder}

case class KnowledgeListResponse(items: List[KnowledgeItemSummary], total: Int)

object KnowledgeListResponse {
  given Encoder[KnowledgeListResponse] = ConfiguredEncoder.derived[KnowledgeListResponse](using Configuration.default)

  /**
   * total is never checked against items.size, so the two may differ.
   */
  def create(items: List[KnowledgeItemSummary], total: Int): KnowledgeListResponse = {
    KnowledgeListResponse(
      items = items,
      total = total
    )
  }
}
