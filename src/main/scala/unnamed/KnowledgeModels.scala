/*
 * Immutable record types that carry knowledge items as plain data, with no methods of their own:
 * one enrichment item, an item and cluster pair for deduplication, and three refinement inputs
 * split by item kind.
 */
package unnamed

object KnowledgeModels {

  /**
   * Only the four list fields default to Nil, so callers must supply the first five fields and can
   * omit the NLP and condition lists.
   */
  final case class EnrichItem(
    id: String,
    name: String,
    knowledgeType: String,
    description: String,
    guidance: Option[String],
    triggerConditions: List[String] = Nil,
    indicators: List[String] = Nil,
    nlpKeyPhrases: List[String] = Nil,
    nlpEntities: List[String] = Nil
  )

  /**
   * Unlike the other records, no field here has a default, so every field must be passed.
   */
  case class DedupItemInput(
    id: String,
    name: String,
    description: String,
    guidance: Option[String],
    keywords: List[String],
    triggerConditions: List[String],
    indicators: List[String],
    aliases: List[String],
    usageCount: Int,
    lemmaOverlap: List[String],
    nerEntities: List[String]
  )

  /**
   * Secondaries may be empty, and nlpSimilarity is an Option, so a cluster can be built without a
   * score.
   */
  final case class DedupClusterInput(
    primary: DedupItemInput,
    secondaries: List[DedupItemInput],
    knowledgeType: String,
    nlpSimilarity: Option[Double],
    sharedLemmas: List[String]
  )

  /**
   * Guidance is a required String here, unlike the Option used by the enrich and dedup items.
   */
  final case class RefineSkillInput(
    id: String,
    name: String,
    description: String,
    guidance: String,
    triggerConditions: List[String],
    keywords: List[String],
    nlpKeyPhrases: List[String] = Nil,
    nlpLemmaStatus: Option[String] = None,
    nlpContentDensity: Option[Double] = None,
    nlpEntities: List[String] = Nil
  )

  final case class RefineAntipatternInput(
    id: String,
    name: String,
    description: String,
    indicators: List[String],
    mitigation: String,
    consequence: String,
    keywords: List[String],
    nlpKeyPhrases: List[String] = Nil,
    nlpLemmaStatus: Option[String] = None,
    nlpContentDensity: Option[Double] = None,
    nlpEntities: List[String] = Nil
  )

  /**
   * Each statement is a pair of strings, kept in list order.
   */
  final case class RefineEntityInput(
    id: String,
    name: String,
    entityType: String,
    aliases: List[String],
    statements: List[(String, String)],
    nlpKeyPhrases: List[String] = Nil,
    nlpNerType: Option[String] = None,
    nlpEntities: List[String] = Nil
  )
}
