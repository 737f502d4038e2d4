/*
 * Retrieves knowledge-store items for an activity and turns them into an `Enrichment` for the
 * pipeline. `enrich` packs the conversation config into an `EnrichmentConfig` and hands it to
 * `runEnrichment`. That method skips when enrichment is off or no retriever is set, may wait on a
 * pending knowledge update, runs NLP once, and queries with noun/verb lemmas or raw text.
 * `buildResult` then puts pinned items first, de-duplicates and caps the retrieved ones, adds
 * language and NER data, and looks up store entities by NER text. `enrichIncremental` is a
 * separate path that appends a few new matches to an existing `Enrichment`. Retrieval failures on
 * either path resolve to an empty or existing result rather than a failed future.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import scala.collection.mutable.ArrayBuffer
import scala.concurrent.{ExecutionContext, Future}
import scala.math.{max, min}
import scala.util.Success
import unnamed.ConversationProtocol.ConversationConfig
import unnamed.EnrichmentModels.{EnrichmentConfig, PinnedKnowledge}
import unnamed.KnowledgeProtocol.KnowledgeResolution

/** Orchestrates knowledge retrieval and enrichment for the activity pipeline.
  * Builds a retrieval query from activity input (and optionally NLP analysis),
  * executes it against the knowledge store, and maps the typed `RetrievalResult`
  * to the pipeline's `Enrichment` type.
  *
  * When NLP services are available, builds the query from the lemmas of noun
  * and verb tokens. When unavailable, falls back to using raw input text directly.
  *
  * Entirely skipped when `KnowledgeFeatureFlags.enrichmentEnabled` is false.
  */
object EnrichmentPhase extends LazyLogging {

  /** Enrich the activity with knowledge store data.
    *
    * Builds a retrieval query from the activity's raw text, executes it
    * against the knowledge retriever, and returns a typed `Enrichment`
    * with matched skills, antipatterns, and entity references.
    *
    * @param activity The activity to enrich
    * @param config The application configuration
    * @param pinnedKnowledgeIds Knowledge item IDs to include ahead of retrieved items
    * @param executionContext Implicit execution context
    * @return Future containing the enrichment result
    */
  def enrich(activity: Activity, config: ConversationConfig, pinnedKnowledgeIds: List[String])(implicit executionContext: ExecutionContext): Future[Enrichment] =
    // Missing feature flags fall back to `KnowledgeFeatureFlags.default`. The activity-id context
    // wraps the whole returned future, so logs written during enrichment carry the id.
    ActivityContext.withActivityIdFuture(activity.id)(runEnrichment(
      EnrichmentConfig(
        retriever = config.knowledgeRetriever,
        featureFlags = config.knowledgeFeatureFlags.getOrElse(defaultFeatureFlags),
        embeddingService = config.embeddingService,
        maxEnrichedPerType = config.enrichmentMaxPerType,
        nlpService = config.nlpService,
        knowledgeStore = config.knowledgeStore,
        pinnedKnowledgeIds = pinnedKnowledgeIds
      ), activity)(executionContext))

  /** Compute the per-type retrieval limit used when querying the knowledge store.
    * Reserves headroom for pinned items that may shadow retrieved results.
    */
  private def enrichmentLimit(config: EnrichmentConfig): Int = {
    // The floor of 10 keeps the fetch from being tiny when `maxEnrichedPerType` is small. For
    // example, with a per-type max of 5 and 3 pinned IDs under the pinned cap, the limit is max(5,
    // 10) + 3 = 13.
    val minimumRetrievalLimit = 10
    val retrievalLimit = max(config.maxEnrichedPerType, minimumRetrievalLimit)
    // This counts the raw pinned list, duplicates included, because `distinct` is applied only
    // later in `buildResult`.
    val pinnedHeadroom = min(config.pinnedKnowledgeIds.size, KnowledgeManager.MaxPinnedKnowledgeItems)
    retrievalLimit + pinnedHeadroom
  }

  /** Enrich using per-message incremental extraction, accumulating with existing results.
    *
    * Does NOT check pendingUpdate or feature flags — the caller decides whether to call this.
    * Delegates KS search to the retriever, then merges with the existing enrichment.
    */
  def enrichIncremental(
    existing: Enrichment,
    messages: List[String],
    retriever: KnowledgeSearchClient,
    nlpService: Option[ModelLoader]
  )(implicit executionContext: ExecutionContext): Future[Enrichment] = {
    // With no messages, no search runs and the caller gets back the very same `existing` instance.
    if messages.isEmpty then return Future.successful(existing)

    // The joined messages are cut to 500 characters before NLP, so analysis cost stays bounded
    // however many messages arrive.
    val rawText = messages.mkString(" ").take(500)

    // The lemma text is used only when NLP is available, analysis succeeds with at least one
    // sentence, and at least one lemma comes out. A failed analysis, an empty result or zero
    // lemmas all fall back to the raw text.
    val searchText = nlpService match {
      case Some(nlp) if nlp.isAvailable =>
        nlp.analyze(rawText, nlp.getVersion) match {
          case Success(nlpDoc) if nlpDoc.sentences.nonEmpty =>
            val lemmatizedTerms = ArrayBuffer[String]()
            for sentence <- nlpDoc.sentences do
              for token <- sentence.tokens do
                for posTag <- token.posTag do
                  // The prefix test catches every tag beginning with NN or VB, so plural, proper
                  // and inflected forms count too. A token with no tag or no lemma adds nothing.
                  if posTag.startsWith("NN") || posTag.startsWith("VB") then
                    for lemma <- token.lemma do
                      lemmatizedTerms += lemma
            val lemmatizedText = lemmatizedTerms.mkString(" ").take(500)
            if (lemmatizedText.nonEmpty) {
              logger.debug(s"Incremental enrichment using lemmatized search text - originalLength=${rawText.length}, lemmatizedLength=${lemmatizedText.length}")
              lemmatizedText
            } else rawText
          case _ => rawText
        }
      case _ => rawText
    }

    // This gathers the IDs already present in all three existing lists and passes them to the
    // search next to the text.
    val alreadyRetrievedIds: Set[String] = existing.matchedSkills.map(_.skillId).toSet ++
      existing.matchedAntipatterns.map(_.antipatternId).toSet ++
      existing.entityReferences.map(_.entityId).toSet

    retriever.search(searchText, alreadyRetrievedIds, retriever.defaultLimit)
      .map { results =>
        // Each call adds at most 3 skills, 2 antipatterns and 3 entities, whatever `defaultLimit`
        // fetched. The order from the search results is kept.
        val newSkills = results.matchedSkills.take(3).map(toSkillEntry)
        val newAntipatterns = results.matchedAntipatterns.take(2).map(toAntipatternEntry)
        val newEntities = results.relevantEntities.take(3).map { weighted =>
          val entity = weighted.entity
          // Entity statements are flattened into "predicate: value" strings. Document hints fall
          // back to an empty list when the result has none for that entity.
          EntityReference(entity.id, entity.name, EntityType.toLabel(entity.entityType), entity.statements.map(statement => s"${statement.predicate}: ${statement.value}"),
            results.entityDocumentHints.getOrElse(entity.id, Nil))
        }
        // When nothing new is found, the caller's instance is returned as-is rather than a rebuilt
        // copy.
        if (newSkills.isEmpty && newAntipatterns.isEmpty && newEntities.isEmpty) existing
        else {
          logger.debug(s"Incremental enrichment - newSkills=${newSkills.size}, newAntipatterns=${newAntipatterns.size}, newEntities=${newEntities.size}")
          // New items go after the existing ones, and new entity names are appended to
          // `referencedEntities`. The detected language and detected entities are carried over
          // unchanged.
          Enrichment(existing.matchedSkills ++ newSkills, existing.matchedAntipatterns ++ newAntipatterns,
            existing.referencedEntities ++ newEntities.map(_.name), existing.entityReferences ++ newEntities,
            detectedLanguage = existing.detectedLanguage, detectedEntities = existing.detectedEntities)
        }
      }
      .recover { case exception =>
        // A failed search or mapping is logged at debug level only, and the existing enrichment is
        // returned, so this future does not fail on retrieval errors.
        logger.debug(s"Incremental enrichment failed: ${exception.getMessage}")
        existing
      }
  }

  /**
   * This keeps the retrieval relevance score and leaves `pinned` at its default. It is shared by
   * the incremental path and `buildResult`.
   */
  private def toSkillEntry(scoredSkill: ScoredSkill): SkillMatch =
    SkillMatch(scoredSkill.skill.id, scoredSkill.skill.name, scoredSkill.relevanceScore, scoredSkill.skill.guidance,
      scoredSkill.skill.triggerConditions, scoredSkill.skill.requiredInstruments)

  /**
   * Severity is stored as its `toString` form rather than as the typed value.
   */
  private def toAntipatternEntry(scoredAntipattern: ScoredAntipattern): AntipatternMatch =
    AntipatternMatch(scoredAntipattern.antipattern.id, scoredAntipattern.antipattern.name, scoredAntipattern.relevanceScore,
      scoredAntipattern.antipattern.severity.toString, scoredAntipattern.antipattern.indicators,
      scoredAntipattern.antipattern.mitigation, scoredAntipattern.antipattern.consequence)

  private def defaultFeatureFlags: KnowledgeFeatureFlags = KnowledgeFeatureFlags.default

  /**
   * Reports the time since `startTime` and returns `Enrichment.empty`, so a disabled phase still
   * yields a usable, empty value.
   */
  private def skipTimed(startTime: Long): Enrichment = {
    val duration = System.currentTimeMillis() - startTime
    logger.debug(s"EnrichmentPhase skipped (disabled) - duration=${duration}ms")
    Enrichment.empty
  }

  /**
   * The activity-id context makes the skip log line carry the activity id.
   */
  private def skipWithId(activityId: String, startTime: Long): Enrichment =
    ActivityContext.withActivityId(activityId)(skipTimed(startTime))

  /**
   * Stage order matters here. Pinned items are resolved first because their IDs drive the
   * de-duplication filter, and NER store lookup comes last so it can skip entities already present
   * from pinned or retrieved results.
   */
  private def buildResult(
    result: RetrievalResult,
    config: EnrichmentConfig,
    nlpDoc: Option[NlpAnalysis],
    startTime: Long
  ): Enrichment = {
    // Resolve pinned knowledge items before de-duplication
    val pinned = config.knowledgeStore match {
      // This runs only when a store exists and pins were requested; otherwise pinning yields
      // `PinnedKnowledge.empty`.
      case Some(store) if config.pinnedKnowledgeIds.nonEmpty =>
        // `distinct` runs before the cap, so repeated IDs do not use up slots: for example, A, B,
        // A becomes A, B, keeping first-seen order.
        val ids = config.pinnedKnowledgeIds.distinct
        val capped = ids.take(KnowledgeManager.MaxPinnedKnowledgeItems)
        if (ids.size > capped.size) {
          logger.warn(s"Pinned knowledge exceeds the ${KnowledgeManager.MaxPinnedKnowledgeItems}-item cap - dropping ${ids.size - capped.size} IDs")
        }
        val pinnedSkills = ArrayBuffer[SkillMatch]()
        val pinnedAntipatterns = ArrayBuffer[AntipatternMatch]()
        val pinnedEntities = ArrayBuffer[EntityReference]()
        // The unresolved count is only logged. Unresolved IDs simply drop out without failing the
        // phase.
        var unresolvedCount = 0
        for itemId <- capped do {
          KnowledgeResolution.resolve(store, itemId) match {
            case Some(KnowledgeResolution.ResolvedSkill(skill)) =>
              // Pinned items get a fixed relevance of 1.0 and pinned = true because they were
              // chosen, not scored by retrieval.
              pinnedSkills += SkillMatch(skill.id, skill.name, 1.0f, skill.guidance, skill.triggerConditions, skill.requiredInstruments, pinned = true)
            case Some(KnowledgeResolution.ResolvedAntipattern(antipattern)) =>
              pinnedAntipatterns += AntipatternMatch(antipattern.id, antipattern.name, 1.0f, antipattern.severity.toString, antipattern.indicators, antipattern.mitigation, antipattern.consequence, pinned = true)
            case Some(KnowledgeResolution.ResolvedEntity(entity)) =>
              // Pinned entities take their document list from `store.listEntityDocs`, whereas
              // retrieved entities use the hints carried in the retrieval result.
              pinnedEntities += EntityReference(entity.id, entity.name, EntityType.toLabel(entity.entityType), entity.statements.map(statement => s"${statement.predicate}: ${statement.value}"), store.listEntityDocs(entity.id), pinned = true)
            case None =>
              unresolvedCount += 1
              logger.debug(s"Pinned knowledge item could not be resolved - skipping [itemId=$itemId]")
          }
        }
        logger.debug(s"Pinned knowledge resolved - requested=${capped.size}, skills=${pinnedSkills.size}, antipatterns=${pinnedAntipatterns.size}, entities=${pinnedEntities.size}, unresolved=$unresolvedCount")
        PinnedKnowledge(pinnedSkills.toList, pinnedAntipatterns.toList, pinnedEntities.toList)
      case _ => PinnedKnowledge.empty
    }

    val pinnedSkillIds = pinned.skills.map(_.skillId).toSet
    val pinnedAntipatternIds = pinned.antipatterns.map(_.antipatternId).toSet
    val pinnedEntityIds = pinned.entities.map(_.entityId).toSet

    // De-duplicate and cap each retrieved list against its pinned counterpart — fetch was bounded by enrichmentLimit(), so popping pinned items here can backfill within this turn.
    val dedupedSkills = result.matchedSkills.map(toSkillEntry).filterNot(e => pinnedSkillIds.contains(e.skillId))
    val dedupedAntipatterns = result.matchedAntipatterns.map(toAntipatternEntry).filterNot(e => pinnedAntipatternIds.contains(e.antipatternId))
    val dedupedEntities = result.relevantEntities.map { weighted =>
      val entity = weighted.entity
      EntityReference(entity.id, entity.name, EntityType.toLabel(entity.entityType), entity.statements.map(statement => s"${statement.predicate}: ${statement.value}"),
        result.entityDocumentHints.getOrElse(entity.id, Nil))
    }.filterNot(e => pinnedEntityIds.contains(e.entityId))

    // This sums, across all three types, how many retrieved items a pinned item shadowed; the
    // figure is used only for logging.
    val shadowedCount = (result.matchedSkills.size - dedupedSkills.size) +
      (result.matchedAntipatterns.size - dedupedAntipatterns.size) +
      (result.relevantEntities.size - dedupedEntities.size)

    if (shadowedCount > 0) {
      logger.debug(s"Pinned-shadow dedup removed $shadowedCount retrieved item(s) before the ${config.maxEnrichedPerType}-per-type cap — backfilling with the next-ranked items")
    }

    // The cap applies only to retrieved items, so a merged list can hold pinned count plus
    // `maxEnrichedPerType` entries. With a max of 5 and 2 pinned skills, up to 7 skills result.
    val capSkills = dedupedSkills.take(config.maxEnrichedPerType)
    val capAntipatterns = dedupedAntipatterns.take(config.maxEnrichedPerType)
    val capEntities = dedupedEntities.take(config.maxEnrichedPerType)

    // Merge pinned + retrieved (pinned first)
    val mergedSkills = pinned.skills ++ capSkills
    val mergedAntipatterns = pinned.antipatterns ++ capAntipatterns
    val mergedEntityRefs = pinned.entities ++ capEntities
    // `referencedEntities` mirrors the names of the merged references in the same order, pinned
    // first.
    val mergedReferencedEntities = mergedEntityRefs.map(_.name)

    // Language and detected entities are left at their defaults here and are filled from the NLP
    // document below.
    val baseEnrichment = Enrichment(mergedSkills, mergedAntipatterns, mergedReferencedEntities, mergedEntityRefs)

    // Derive detectedLanguage and detectedEntities from the same nlpDoc (no additional NLP call)
    val enrichedWithNlp: Enrichment = nlpDoc match {
      // Every NER entity from every sentence is copied with its own confidence, with no threshold;
      // the threshold applies only to the store lookup below.
      case Some(doc) => Enrichment(baseEnrichment.matchedSkills, baseEnrichment.matchedAntipatterns,
        baseEnrichment.referencedEntities, baseEnrichment.entityReferences,
        detectedLanguage = doc.language.map(_.language),
        detectedEntities = doc.sentences.flatMap(_.entities).map(nerEntity =>
          DetectedEntity(nerEntity.entityType, nerEntity.text, nerEntity.confidence)).toList)
      case None => baseEnrichment
    }

    // Store lookup by NER text needs both an NLP document and a knowledge store; without either,
    // the NLP-enriched result is returned.
    val nerResolved: Enrichment = (nlpDoc, config.knowledgeStore) match {
      case (Some(doc), Some(store)) =>
        val allNerEntities = doc.sentences.flatMap(_.entities).toList
        // The comparison is inclusive, so an entity at confidence 0.5 is looked up and one at 0.49
        // is not.
        val threshold = 0.5
        val alreadyResolved = enrichedWithNlp.entityReferences.map(_.entityId).toSet
        val aboveThreshold = allNerEntities.filter(_.confidence >= threshold)
        // Collecting the texts into a set means each distinct surface text is looked up once. The
        // logged `duplicates` is the number of above-threshold entities minus the number of unique
        // texts.
        val entityTexts = aboveThreshold.map(_.text).toSet
        // Entities already referenced by pinned or retrieved results are dropped, so NER
        // resolution only adds new IDs.
        val resolvedEntities = entityTexts
          .flatMap(store.findEntityByName)
          .filterNot(e => alreadyResolved.contains(e.id))
          .toList
        logger.debug(s"resolveKnownEntities: nerEntities=${allNerEntities.size}, aboveThreshold=${aboveThreshold.size}, uniqueTexts=${entityTexts.size}, resolved=${resolvedEntities.size}, duplicates=${aboveThreshold.size - entityTexts.size}")
        // This map feeds only the trace log. It is keyed on trimmed lowercase text, and -1.0 is
        // shown when a resolved name does not match any NER text under that normalisation.
        val nerEntityConfidence = aboveThreshold.map(e => e.text.trim.toLowerCase -> e.confidence).toMap
        resolvedEntities.foreach { entity =>
          logger.trace(s"NER entity resolved - name=${entity.name}, entityId=${entity.id}, nerConfidence=${nerEntityConfidence.getOrElse(entity.name.trim.toLowerCase, -1.0)}")
        }
        val nerEntityRefs = resolvedEntities.map: entity =>
          // NER-resolved references carry an empty document list.
          EntityReference(entity.id, entity.name, EntityType.toLabel(entity.entityType), entity.statements.map(statement => s"${statement.predicate}: ${statement.value}"), List.empty)
        if (nerEntityRefs.nonEmpty) {
          logger.debug(s"NER entity resolution: ${nerEntityRefs.size} entities resolved from knowledge store")
          // NER matches are appended after pinned and retrieved references and are not subject to
          // `maxEnrichedPerType`.
          val allEntityRefs = enrichedWithNlp.entityReferences ++ nerEntityRefs
          val allReferencedEntities = enrichedWithNlp.referencedEntities ++ nerEntityRefs.map(_.name)
          Enrichment(enrichedWithNlp.matchedSkills, enrichedWithNlp.matchedAntipatterns,
            allReferencedEntities, allEntityRefs,
            detectedLanguage = enrichedWithNlp.detectedLanguage, detectedEntities = enrichedWithNlp.detectedEntities)
        } else enrichedWithNlp
      case _ => enrichedWithNlp
    }

    // The duration covers the whole run since `startTime`, including any pending-update wait, NLP
    // analysis and retrieval.
    val duration = System.currentTimeMillis() - startTime
    logger.debug(s"EnrichmentPhase complete - duration=${duration}ms, skills=${nerResolved.matchedSkills.size}, antipatterns=${nerResolved.matchedAntipatterns.size}, detectedEntities=${nerResolved.detectedEntities.size}, detectedLanguage=${nerResolved.detectedLanguage.getOrElse("unknown")}")

    nerResolved
  }

  /**
   * Drives one enrichment pass: check flags, optionally wait, analyse, build the query, execute
   * it, then hand the result to `buildResult`.
   */
  private def runEnrichment(config: EnrichmentConfig, activity: Activity)(implicit executionContext: ExecutionContext): Future[Enrichment] =
    logger.debug(s"EnrichmentPhase started")

    val startTime = System.currentTimeMillis()

    // When the feature is off or no retriever is configured, the phase returns an empty enrichment
    // through a `Future` and never touches NLP or the store.
    if !config.featureFlags.enrichmentEnabled || config.retriever.isEmpty then
      Future(skipWithId(activity.id, startTime))
    else
      val retriever = config.retriever.get
      if KnowledgeUpdateTracker.isPending(activity.conversationId) then
        logger.debug(s"Awaiting pending knowledge update for conversation ${activity.conversationId}")
        // This blocks the calling thread with a 500L argument before NLP and retrieval start. Its
        // return value is not used, so processing continues after the call either way.
        KnowledgeUpdateTracker.awaitCompletion(activity.conversationId, 500L)

      val rawText = activity.input.rawText.getOrElse("")
      // NLP runs once per activity. The resulting document is reused by `buildResult`, so `None`
      // here also means no detected language, no detected entities and no NER store resolution.
      val nlpDoc = config.nlpService match
        case Some(nlp) if nlp.isAvailable =>
          nlp.analyze(rawText, nlp.getVersion) match
            case Success(result) if result.sentences.nonEmpty =>
              logger.debug(s"NLP analysis completed, using enhanced query")
              Some(result)
            case _ =>
              logger.debug(s"NLP analysis returned empty results, falling back to raw text query")
              None
        case _ => None
      val query = nlpDoc match
        case Some(doc) =>
          logger.debug(s"Building NLP-enhanced retrieval query")
          val messageContext = activity.input.rawText.getOrElse("")
          def extractLemmatizedContext(nlpDoc: NlpAnalysis, maxLength: Int): String =
            val lemmatizedTerms = ArrayBuffer[String]()
            val rawTokens = ArrayBuffer[String]()

            for (sentence <- nlpDoc.sentences) {
              for token <- sentence.tokens do {
                for posTag <- token.posTag do {
                  if (posTag.startsWith("NN") || posTag.startsWith("VB")) {
                    for lemma <- token.lemma do {
                      lemmatizedTerms += lemma
                      rawTokens += token.text
                    }
                  }
                }
              }
            }

            // Lemmas are preferred, and the chosen text is cut to `maxLength`, which is 300 at the
            // call below.
            val context = if (lemmatizedTerms.nonEmpty) then
              lemmatizedTerms.mkString(" ").take(maxLength)
            else
              rawTokens.mkString(" ").take(maxLength)

            logger.debug(s"extractLemmatizedContext: filteredTerms=${lemmatizedTerms.size}, contextLength=${context.length}")
            context
          var context = extractLemmatizedContext(doc, maxLength = 300)
          // Very short lemma contexts get the full message appended after a newline. For example,
          // "fix bug" (7 characters) becomes "fix bug\n" followed by the original message, which
          // is not truncated again.
          if (context.length < 20 && messageContext.nonEmpty) then
            context = s"$context\n$messageContext"
          val chunkPhrases = doc.sentences.flatMap(_.chunks)
            .filter(chunk => chunk.chunkType.startsWith("NP") || chunk.chunkType.startsWith("VP"))
            .map(_.text)
            .toSet
            .take(5)
            .toList
          if (logger.underlying.isDebugEnabled) logger.underlying.debug(s"buildNlpEnhancedQuery: chunkPhrases=${chunkPhrases.size}, originalLength=${messageContext.length}, enhancedLength=${context.length}")
          // Both query branches use the same conversation scope and the same `enrichmentLimit`, so
          // pinned headroom applies whether or not NLP ran.
          val scope = RetrievalScope.withConversation(config.userId, activity.conversationId)
          RetrievalQuery(context, scope, enrichmentLimit(config), activityId = Some(activity.id))
        case None =>
          logger.debug(s"Building raw-text retrieval query (NLP unavailable)")
          val rawText = activity.input.rawText.getOrElse("")
          logger.debug(s"Building retrieval query - inputPresent=${activity.input.rawText.isDefined}, contextLength=${rawText.length}")
          val scope = RetrievalScope.withConversation(config.userId, activity.conversationId)
          // In the raw-text branch, the full input text is sent without a length cap.
          RetrievalQuery(rawText, scope, enrichmentLimit(config), activityId = Some(activity.id))
      // `recover` follows `map`, so it catches both a failed retrieval and any exception thrown in
      // `buildResult`. Either way the phase logs a warning and yields `Enrichment.empty` instead
      // of failing.
      retriever.execute(query)
        .map(result => ActivityContext.withActivityId(activity.id)(buildResult(result, config, nlpDoc, startTime)))
        .recover { case exception =>
          ActivityContext.withActivityId(activity.id) {
            val duration = System.currentTimeMillis() - startTime
            logger.warn(s"EnrichmentPhase failed - duration=${duration}ms, error=${exception.getMessage}")
            Enrichment.empty
          }
        }

}
