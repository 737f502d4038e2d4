package unnamed

/**
 * Holds enrichment settings and pinned-knowledge types. userId's default sits mid-list, so callers
 * can omit it only by naming the later arguments.
 */
object EnrichmentModels:
  /**
   * Configuration for the enrichment process.
   *
   * @param retriever    Knowledge search client for fetching relevant data
   * @param featureFlags Feature toggles for different enrichment sources
   * @param maxEnrichedPerType Maximum items to fetch per enrichment type
   * @param userId       Optional user ID
   */
  final case class EnrichmentConfig(
     retriever: Option[KnowledgeSearchClient],
     featureFlags: KnowledgeFeatureFlags,
     embeddingService: Option[EmbeddingService],
     maxEnrichedPerType: Int,
     userId: Option[String] = None,
     nlpService: Option[ModelLoader],
     knowledgeStore: Option[KnowledgeSchema],
     pinnedKnowledgeIds: List[String]
   )

  /**
   * Pinned knowledge items.
   */
  case class PinnedKnowledge(
    skills: List[SkillMatch],
    antipatterns: List[AntipatternMatch],
    entities: List[EntityReference]
  )
  object PinnedKnowledge:
    /**
     * One shared instance with no skills, antipatterns or entities. Its fields are vals holding
     * immutable Lists, so every caller can reuse it.
     */
    val empty = PinnedKnowledge(List.empty, List.empty, List.empty)
