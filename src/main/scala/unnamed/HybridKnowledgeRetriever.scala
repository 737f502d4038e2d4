/*
 * Retrieves skills, antipatterns and entities for a query context by blending an embedding search
 * with full-text search and several score adjustments. execute first collects skills whose trigger
 * conditions match. It then embeds the context and runs a vector query at twice the requested
 * limit, optionally merging in normalized FTS scores. The ranked hits are split into per-kind
 * lists, each filtered by matchThreshold and Active status, and entity-document hits raise their
 * parent entity's score. assembleResult then trims each list where scores fall off sharply, while
 * search takes a separate FTS-only path with no embedding call.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import KnowledgeStatus.Active

import scala.concurrent.{ExecutionContext, Future}

/**
 * Searches skills, antipatterns, entity statements and entity documents
 * using hybrid vector+FTS.
 */
class HybridKnowledgeRetriever(
  store:            KnowledgeSchema,
  indexer:          ImportGateway,
  embeddingService: EmbeddingService,
  config:           KnowledgeRetrieverConfig
)
extends LazyLogging with KnowledgeSearchClient:

  override def defaultLimit: Int = 10

  /** Incremental FTS-only retrieval that skips the given ids. */
  override def search(query: String, excludeSkillIds: Set[String], limit: Int)(using ExecutionContext): Future[RetrievalResult] =
    // Runs the synchronous FTS path inside a Future on the caller's ExecutionContext. Despite its
    // name, the exclusion set is checked against skill, antipattern and entity ids alike.
    Future(ftsOnlyRetrieval(query, limit, excludeSkillIds))

  /**
   * t0 is captured before any work, so the duration that assembleResult logs covers trigger
   * matching, embedding and every later step. Trigger matching runs synchronously on the calling
   * thread before the embedding is requested. Each later step waits on the previous one, so a
   * failed embedding or vector query fails the whole result.
   */
  def execute(k: RetrievalQuery)(using ExecutionContext): Future[RetrievalResult] =
    val t0 = System.currentTimeMillis()
    val activityId = k.activityId
    // The activity id is applied around individual blocks rather than once; the selection steps
    // run in plain Futures without it.
    ActivityContext.withOptionalActivityId(activityId) {
      logger.debug(s"Retrieving knowledge - contextLength=${k.context.length}, hybrid=${config.hybridSearchEnabled}")
    }

    // Fast path: skills whose trigger conditions match the context
    val triggeredSkillIds: Set[String] = ActivityContext.withOptionalActivityId(activityId) {
      // These ids are computed eagerly and later injected into the skill list even when they have
      // no vector or FTS hit at all.
      matchTriggeredSkills(k)
    }

    val embFuture =
      logger.debug(s"Generating embedding for queryText (length=${k.context.length})")
      // The embedding request starts here, before the for-comprehension chains on it.
      embeddingService.embed(k.context, "search result")

    for
      vector     <- embFuture
      // An empty embedding yields no vector hits here, but with hybrid search on, FTS-only
      // candidates can still come through.
      vectorHits <- ActivityContext.withOptionalActivityId(activityId) { searchByEmbedding(vector, k) }

      // With hybrid off, raw vector scores go straight to selection; with it on, the list is
      // replaced by combined scores that also include FTS-only ids.
      hybridHits <-
        if config.hybridSearchEnabled then Future(combineHybridResultsTracked(k, vectorHits))
        else Future.successful(vectorHits)

      skills       <- Future(selectSkills(hybridHits, triggeredSkillIds))
      antipatterns <- Future(selectAntipatterns(hybridHits))
      entities     <- Future(selectEntities(hybridHits))
      // Document hints depend on the selected entities, so this step must come after
      // selectEntities.
      entityDocs   <- Future(loadEntityDocumentHints(entities))
    yield ActivityContext.withOptionalActivityId(activityId) {
      assembleResult(t0, entityDocs, skills, antipatterns, entities)
    }

  // ── Sub-methods ─────────────────────────────────────────────────────────────

  private def matchTriggeredSkills(k: RetrievalQuery): Set[String] =
    // k.limit caps the trigger matches, and converting to a Set collapses any duplicate ids.
    val triggered = store.skills.searchByTriggerConditions(k.context, k.limit)
    if triggered.nonEmpty then
      logger.debug(s"Trigger condition fast path matched ${triggered.size} skills")
    triggered.toSet

  private def searchByEmbedding(
    vector: Vector[Float],
    k:      RetrievalQuery
  )(using ExecutionContext): Future[List[VectorSearchResult]] =
    // Shifting left by one doubles the limit, e.g. 10 becomes 20, so twice as many candidates
    // enter the threshold, status and gap filters.
    val doubledLimit = k.limit << 1

    // An empty vector short-circuits to an empty list without calling the indexer.
    if vector.isEmpty then
      logger.warn("Empty embedding received, skipping vector search")
      Future.successful(List.empty)
    else
      logger.debug(s"Searching by embedding - embeddingDim=${vector.size}, limit=$doubledLimit")

      indexer.query(vector, None, doubledLimit).map { results =>
        logger.debug(s"Vector search returned ${results.size} results")
        results.foreach { r =>
          logger.debug(s"Score provenance - id=${r.id}, type=${r.knowledgeType}, score=${r.score}, source=vector, decision=candidate")
        }
        results
      }

  private def selectSkills(
    results:           List[VectorSearchResult],
    triggeredSkillIds: Set[String]
  ): List[ScoredSkill] =
    val allSkillCandidates = results.filter(_.knowledgeType == KnowledgeType.Skill)
    // Candidates below matchThreshold are still logged below with decision=excluded, but only
    // skillResults are looked up in the store.
    val skillResults = allSkillCandidates.filter(_.score >= config.matchThreshold)
    if allSkillCandidates.nonEmpty then
      logger.debug(s"Skill candidates: ${allSkillCandidates.size} total, ${skillResults.size} above threshold=${config.matchThreshold}, top score=${allSkillCandidates.map(_.score).maxOption.getOrElse(0f)}")
    // Log score provenance for every skill candidate
    allSkillCandidates.foreach { r =>
      if r.score >= config.matchThreshold then
        logger.debug(s"Score provenance - id=${r.id}, score=${r.score}, source=hybrid, decision=included, threshold=${config.matchThreshold}")
      else
        logger.debug(s"Score provenance - id=${r.id}, score=${r.score}, source=hybrid, decision=excluded, reason=below matchThreshold ${config.matchThreshold}")
    }
    val hybridSkills = skillResults.flatMap { r =>
      // A hit whose id has no stored skill, or whose skill is not Active, is dropped silently by
      // the flatMap.
      store.findSkill(r.id).filter(_.status == Active).map { skill =>
        val eff = skillEffectiveness(skill)
        // Relevance is 80% match score plus 20% effectiveness, e.g. score 0.9 and effectiveness
        // 0.5 give 0.72 + 0.10 = 0.82.
        val rel = r.score * 0.8f + eff * 0.2f
        logger.debug(s"Score provenance - id=${r.id}, name=${skill.name}, finalScore=$rel, source=hybrid, decision=included")
        ScoredSkill(skill, relevanceScore = rel, effectivenessBoost = eff)
      }
    }

    // Merge trigger-matched skills not already found by hybrid search
    val hybridIds   = hybridSkills.map(_.skill.id).toSet
    // Trigger ids already found by hybrid search are skipped, so each skill appears once and keeps
    // its hybrid score.
    val missingIds  = triggeredSkillIds.diff(hybridIds).toList
    val nameMatched = missingIds.flatMap { id =>
      store.findSkill(id).filter(_.status == Active).map { skill =>
        val eff = skillEffectiveness(skill)
        // Trigger-injected skills get a fixed base of 0.64 (0.8 × 0.8) plus 20% effectiveness with
        // no threshold check, e.g. effectiveness 0.5 gives 0.74.
        val rel = 0.8f * 0.8f + eff * 0.2f
        logger.debug(s"Score provenance - id=$id, name=${skill.name}, finalScore=$rel, source=trigger, decision=included, reason=trigger-injected (no threshold gate)")
        ScoredSkill(skill, relevanceScore = rel, effectivenessBoost = eff)
      }
    }
    // The merged list is sorted by descending relevance; because sortBy is stable,
    // trigger-injected skills stay ahead of hybrid skills with an equal score.
    if nameMatched.nonEmpty then
      logger.debug(s"Injecting ${nameMatched.size} trigger-matched skills not found by hybrid search")

    (nameMatched ++ hybridSkills).sortBy(-_.relevanceScore)

  private def selectAntipatterns(results: List[VectorSearchResult]): List[ScoredAntipattern] =
    val allApCandidates = results.filter(_.knowledgeType == KnowledgeType.Antipattern)
    // Antipatterns use the raw hit score as relevance, with no effectiveness blend and no trigger
    // fast path.
    val apResults = allApCandidates.filter(_.score >= config.matchThreshold)
    if allApCandidates.nonEmpty then
      logger.debug(s"Antipattern candidates: ${allApCandidates.size} total, ${apResults.size} above threshold=${config.matchThreshold}, top score=${allApCandidates.map(_.score).maxOption.getOrElse(0f)}")
    allApCandidates.foreach { r =>
      if r.score >= config.matchThreshold then
        logger.debug(s"Score provenance - id=${r.id}, score=${r.score}, source=hybrid, decision=included, threshold=${config.matchThreshold}")
      else
        logger.debug(s"Score provenance - id=${r.id}, score=${r.score}, source=hybrid, decision=excluded, reason=below matchThreshold ${config.matchThreshold}")
    }
    apResults.flatMap { r =>
      // Missing or inactive antipatterns are dropped silently.
      store.findAntipattern(r.id).filter(_.status == Active).map { ap =>
        logger.debug(s"Score provenance - id=${r.id}, name=${ap.name}, finalScore=${r.score}, source=hybrid, decision=included")
        ScoredAntipattern(ap, relevanceScore = r.score)
      }
    }.sortBy(-_.relevanceScore)

  /**
   * An entity is selected either through its own hit above matchThreshold or through an
   * above-threshold document hit that maps to it. When hybrid search is on, combineHybridResults
   * has already folded document scores into entity ids.
   */
  private def selectEntities(results: List[VectorSearchResult]): List[ScoredEntity] =
    // Direct entity hits
    val entityAboveThreshold = results.filter(_.knowledgeType == KnowledgeType.Entity).filter(_.score >= config.matchThreshold)
    results.filter(_.knowledgeType == KnowledgeType.Entity).foreach { r =>
      if r.score >= config.matchThreshold then
        logger.debug(s"Score provenance - id=${r.id}, score=${r.score}, source=hybrid, decision=included, threshold=${config.matchThreshold}")
      else
        logger.debug(s"Score provenance - id=${r.id}, score=${r.score}, source=hybrid, decision=excluded, reason=below matchThreshold ${config.matchThreshold}")
    }

    // Entity doc hits
    val entityDocResults = results.filter(_.knowledgeType == KnowledgeType.EntityDocument).filter(_.score >= config.matchThreshold)
    results.filter(_.knowledgeType == KnowledgeType.EntityDocument).foreach { r =>
      if r.score >= config.matchThreshold then
        logger.debug(s"Score provenance - id=${r.id}, score=${r.score}, source=hybrid, decision=included, reason=entity-doc hit boosts parent, threshold=${config.matchThreshold}")
      else
        logger.debug(s"Score provenance - id=${r.id}, score=${r.score}, source=hybrid, decision=excluded, reason=below matchThreshold ${config.matchThreshold}")
    }
    // Each document hit is mapped to its parent entity, and each entity takes its best document
    // score. For example, docs at 0.7 and 0.8 for the same entity give it 0.8. Documents with no
    // stored record are skipped.
    val entityDocScores: Map[String, Float] =
      val docToEntity = entityDocResults.flatMap { r =>
        store.findEntityDoc(r.id).map(doc => r.id -> doc.entityId)
      }.toMap
      docToEntity.values.toList.distinct.map { entityId =>
        entityId -> entityDocResults.filter(r => docToEntity.get(r.id).contains(entityId)).map(_.score).maxOption.getOrElse(0f)
      }.toMap

    val allEntityIds = (entityAboveThreshold.map(_.id).toSet ++ entityDocScores.keySet).toList
    allEntityIds.flatMap { id =>
      store.findEntity(id).filter(_.status == Active).map { entity =>
        val directScore  = entityAboveThreshold.find(_.id == id).map(_.score).getOrElse(0f)
        val docScore     = entityDocScores.getOrElse(id, 0f)
        // The base is the better of the direct and document scores, scaled by 0.9, plus up to 0.1
        // for statement richness (full at 5 statements). For example, base 0.8 with 3 statements
        // gives 0.72 + 0.06 = 0.78, and the same base with none gives 0.72.
        val baseScore    = math.max(directScore, docScore)
        val richness     = math.min(1.0f, entity.statements.size / 5.0f) * 0.1f
        val boostedScore = baseScore * 0.9f + richness
        logger.debug(s"Score provenance - id=$id, name=${entity.name}, baseScore=$baseScore, statementRichness=$richness, finalScore=$boostedScore, source=hybrid, decision=included")
        ScoredEntity(entity, relevanceScore = boostedScore)
      }
    }.sortBy(-_.relevanceScore)

  /**
   * Load entity document chunks for the retrieved entities.
   */
  private def loadEntityDocumentHints(entities: List[ScoredEntity]): Map[String, List[EntityDocumentHint]] =
    // An empty entity list returns an empty map without querying the store.
    if entities.isEmpty then Map.empty
    else store.entityDocsByEntityIds(entities.map(_.entity.id))

  private def combineHybridResultsTracked(k: RetrievalQuery, vectorResults: List[VectorSearchResult]): List[VectorSearchResult] =
    ActivityContext.withOptionalActivityId(k.activityId) {
      combineHybridResults(k, vectorResults)
    }

  private def combineHybridResults(k: RetrievalQuery, vectorResults: List[VectorSearchResult]): List[VectorSearchResult] =
    val query          = k.context
    // The FTS queries use the same doubled limit as the vector search.
    val doubledLimit   = k.limit << 1

    // FTS search across all four kinds, then normalize each independently
    val skillFts        = normalizeScores(store.searchSkills(query, doubledLimit))
    val antipatternFts  = normalizeScores(store.searchAntipatterns(query, doubledLimit))
    val entityStmtFts   = normalizeScores(store.searchEntities(query, doubledLimit))
    val entityDocFts    = normalizeScores(store.rankEntityDocs(query, doubledLimit))

    // Resolve entity doc FTS scores to parent entity IDs (take max)
    val entityDocScores: Map[String, Double] = maxScoresById(entityDocFts)
    val entityDocVectorHits = vectorResults.filter(_.knowledgeType == KnowledgeType.EntityDocument)
    // Vector hits on entity documents are resolved to parent entities by max score. These are raw
    // vector scores, not normalized.
    val entityDocVectorScores: Map[String, Double] =
      val docToEntity = entityDocVectorHits.flatMap { r =>
        store.findEntityDoc(r.id).map(doc => r.id -> doc.entityId)
      }.toMap
      docToEntity.values.toList.distinct.map { entityId =>
        entityId -> entityDocVectorHits.filter(r => docToEntity.get(r.id).contains(entityId)).map(_.score.toDouble).maxOption.getOrElse(0.0)
      }.toMap

    // Vector scores keyed by id
    val vectorScores = vectorResults
      .filterNot(_.knowledgeType == KnowledgeType.EntityDocument)
      .map(r => r.id -> r.score.toDouble).toMap

    // Merge FTS scores for entities (direct + entity doc FTS)
    val entityFtsScores: Map[String, Double] =
      // An entity's FTS score is the max of its statement FTS, its document FTS and its document
      // vector score, so a vector hit on a document counts as FTS evidence for the parent.
      val directScores = entityStmtFts.map(f => f.id -> f.score).toMap
      val allIds = directScores.keySet ++ entityDocScores.keySet ++ entityDocVectorScores.keySet
      allIds.map { id =>
        val fts1 = directScores.getOrElse(id, 0.0)
        val fts2 = entityDocScores.getOrElse(id, 0.0)
        val fts3 = entityDocVectorScores.getOrElse(id, 0.0)
        id -> List(fts1, fts2, fts3).max
      }.toMap

    // Merge skill, antipattern and entity FTS scores (later maps win on shared ids)
    val mergedFtsScores: Map[String, Double] =
      // On a shared id, entity scores win over antipattern scores, which win over skill scores.
      val skillScores = skillFts.map(f => f.id -> f.score).toMap
      val apScores    = antipatternFts.map(f => f.id -> f.score).toMap
      (skillScores ++ apScores) ++ entityFtsScores

    val allIds = (vectorScores.keySet ++ mergedFtsScores.keySet).toList

    // Adaptive weighting based on query length
    val queryTokens = query.split("\\s+").count(_.nonEmpty)
    // Weights depend on the whitespace token count: 4 or fewer tokens halve the vector weight and
    // double the FTS weight, 5–8 use config as is, and more scale them by 1.2 and 0.6. For
    // example, config 0.7/0.3 with a 3-token query gives 0.35/0.6. The weights are not
    // renormalized to sum to 1.
    val (vectorWeight, ftsWeight) = queryTokens match
      case n if n <= 4 => (config.vectorWeight * 0.5, config.ftsWeight * 2.0)
      case n if n <= 8 => (config.vectorWeight.toDouble, config.ftsWeight.toDouble)
      case _           => (config.vectorWeight * 1.2, config.ftsWeight * 0.6)

    val combined = allIds.map { id =>
      val vec = vectorScores.getOrElse(id, 0.0)
      val fts = mergedFtsScores.getOrElse(id, 0.0)
      val hasVec = vec > 0.0
      val hasFts = fts > 0.0
      // Both present gives a weighted sum, vector only keeps the raw vector score, and FTS only is
      // capped at 0.85. For example, vec 0.8 and fts 0.5 at weights 0.35/0.6 give 0.28 + 0.30 =
      // 0.58, lower than the same vector score alone.
      val score: Float = (hasVec, hasFts) match
        case (true, true)  => (vec * vectorWeight + fts * ftsWeight).toFloat
        case (true, false) => vec.toFloat
        case (false, true) => math.min(fts, 0.85f.toDouble).toFloat
        case (false, false) => 0.0f

      // The kind comes first from the vector hit, then from skill, antipattern and entity FTS
      // membership in that order, falling back to Skill.
      val kt = vectorResults.find(_.id == id).map(_.knowledgeType)
        .orElse(if skillFts.exists(_.id == id) then Some(KnowledgeType.Skill) else None)
        .orElse(if antipatternFts.exists(_.id == id) then Some(KnowledgeType.Antipattern) else None)
        .orElse(if entityFtsScores.contains(id) then Some(KnowledgeType.Entity) else None)
        .getOrElse(KnowledgeType.Skill)

      val source = (hasVec, hasFts) match
        case (true, true)  => "hybrid"
        case (true, false) => "vector"
        case (false, true) => "fts"
        case _             => "none"
      // This flag only feeds the log line; the cap itself is applied in the FTS-only branch above.
      val ftsOnlyCeilingApplied = !hasVec && fts > 0.85f.toDouble
      logger.debug(s"Score provenance - id=$id, type=$kt, vectorScore=$vec, ftsScore=$fts, combinedScore=$score, source=$source, decision=candidate, ftsOnlyCeilingApplied=$ftsOnlyCeilingApplied")

      VectorSearchResult(
        id            = id,
        knowledgeType = kt,
        score         = score
      )
    }

    // The combined list is sorted by descending score but not truncated to the limit here.
    val result = combined.sortBy(-_.score)
    logger.debug(s"Hybrid search - vector=${vectorResults.size}, fts=${skillFts.size + antipatternFts.size}, entityDocFts=${entityDocFts.size}, vectorDocHits=${entityDocVectorHits.size}, combined=${result.size}")
    result

  /** Normalizes FTS scores to the 0.0–1.0 range by dividing by the best raw score
   *  (or by 10.0 when the best raw score is at most 1.0), capped at 1.0. */
  private def normalizeScores(items: List[(String, Double)]): List[FtsScoredItem] =
    // The empty case is handled first because max on an empty list would throw.
    if items.isEmpty then List.empty
    else
      val maxRaw       = items.map(_._2).max
      // If the best raw score is at most 1.0, scores are divided by 10, so raw 0.8 becomes 0.08.
      // Otherwise they are divided by the best raw score: with a max of 12, a raw 6 becomes 0.5.
      val effectiveMax = if maxRaw > 1.0 then maxRaw else 10.0
      items.map { case (id, rawScore) =>
        FtsScoredItem(id, math.min(1.0, rawScore / effectiveMax))
      }

  /** Resolves entity-doc FTS scores to parent entity IDs, taking max per entity. */
  private def maxScoresById(ftsResults: List[FtsScoredItem]): Map[String, Double] =
    // Documents with no stored record are skipped. If a document id repeats, toMap keeps its last
    // mapping.
    val docToEntity: Map[String, String] = ftsResults.flatMap { fts =>
      store.findEntityDoc(fts.id).map(doc => fts.id -> doc.entityId)
    }.toMap
    docToEntity.values.toList.distinct.map { entityId =>
      val docScores = ftsResults
        .filter(fts => docToEntity.get(fts.id).contains(entityId))
        .map(_.score)
      entityId -> docScores.maxOption.getOrElse(0.0)
    }.toMap

  /** FTS-only incremental retrieval — no embedding call. Excludes the given IDs. */
  private def ftsOnlyRetrieval(query: String, limit: Int, excludeSkillIds: Set[String]): RetrievalResult =
    // This path uses the limit as given, not doubled. Entity-document ids are not filtered here;
    // their parent entities are filtered after resolution.
    val skillFts       = store.searchSkills(query, limit).filterNot((id, _) => excludeSkillIds.contains(id))
    val antipatternFts = store.searchAntipatterns(query, limit).filterNot((id, _) => excludeSkillIds.contains(id))
    val entityStmtFts  = store.searchEntities(query, limit).filterNot((id, _) => excludeSkillIds.contains(id))
    val entityDocFts   = store.rankEntityDocs(query, limit)

    val normalizedSkills = normalizeScores(skillFts)
    val normalizedAps    = normalizeScores(antipatternFts)
    val normalizedStmts  = normalizeScores(entityStmtFts)
    val normalizedDocs   = normalizeScores(entityDocFts)

    // Apply score threshold — drop results below matchThreshold
    val threshold = config.matchThreshold

    // Build skills
    val skills = normalizedSkills.flatMap { fts =>
      // The threshold is compared after normalization, so when every raw score is at most 1.0, the
      // normalized scores stay at or below 0.1.
      if fts.score.toFloat < threshold then None
      else store.findSkill(fts.id).filter(_.status == Active).map { skill =>
        // Relevance is the FTS score alone, and effectivenessBoost is fixed at 0.5 rather than
        // computed with skillEffectiveness.
        ScoredSkill(skill, relevanceScore = fts.score.toFloat, effectivenessBoost = 0.5f)
      }
    }.sortBy(-_.relevanceScore)

    // Build antipatterns
    val antipatterns = normalizedAps.flatMap { fts =>
      if fts.score.toFloat < threshold then None
      else store.findAntipattern(fts.id).filter(_.status == Active).map { ap =>
        ScoredAntipattern(ap, relevanceScore = fts.score.toFloat)
      }
    }.sortBy(-_.relevanceScore)

    // Build entities
    val entityDocScores = maxScoresById(normalizedDocs)
    val directScores = normalizedStmts.map(f => f.id -> f.score).toMap
    val entityIds = (directScores.keySet ++ entityDocScores.keySet).filterNot(excludeSkillIds.contains)
    val entities = entityIds.toList.flatMap { id =>
      // An entity takes the better of its direct and document scores, with no richness boost,
      // unlike selectEntities.
      val score = math.max(directScores.getOrElse(id, 0.0), entityDocScores.getOrElse(id, 0.0))
      if score.toFloat < threshold then None
      else store.findEntity(id).filter(_.status == Active).map { entity =>
        ScoredEntity(entity, relevanceScore = score.toFloat)
      }
    }.sortBy(-_.relevanceScore)

    // Hints are loaded for every entity above threshold, before take(limit), so they can include
    // entities left out of relevantEntities.
    val entityDocs = loadEntityDocumentHints(entities)

    logger.debug(s"FTS-only incremental retrieval - query='${query.take(80)}', skills=${skills.size}, antipatterns=${antipatterns.size}, entities=${entities.size}")

    // Each list is truncated to the limit, and no gap cutoff is applied on this path.
    RetrievalResult(
      matchedSkills       = skills.take(limit),
      matchedAntipatterns = antipatterns.take(limit),
      relevantEntities    = entities.take(limit),
      entityDocumentHints = entityDocs
    )

  /**
   * Each item is compared with the last kept item, not the previous input item, and is dropped
   * when its relative drop exceeds relevanceDropThreshold. With threshold 0.3 and scores 0.9, 0.8,
   * 0.5, 0.45, the 0.8 is kept (drop 0.11), while the 0.5 (0.375) and 0.45 (0.44) are dropped. For
   * descending input, everything after the first cut is therefore also cut.
   */
  private def applyGapCutoff[T](results: List[T], getScore: T => Float, getId: T => String): List[T] =
    if results.size <= 1 then results
    else
      results.tail.foldLeft(List(results.head)) { (acc, r) =>
        val prev    = getScore(acc.last)
        val current = getScore(r)
        // A previous score of zero or below counts as no drop, so the item is kept.
        val relDrop = if prev > 0f then (prev - current) / prev else 0f
        if relDrop > config.relevanceDropThreshold then
          logger.debug(s"Score provenance - item=${getId(r)}, prevScore=$prev, score=$current, relDrop=$relDrop, threshold=${config.relevanceDropThreshold}, decision=excluded, reason=gap-cutoff")
          acc
        else
          acc :+ r
      }

  private def assembleResult(
    t0:            Long,
    entityDocs:    Map[String, List[EntityDocumentHint]],
    skills:        List[ScoredSkill],
    antipatterns:  List[ScoredAntipattern],
    entities:      List[ScoredEntity]
  ): RetrievalResult =
    // The duration is taken before the gap cutoff runs.
    val durationMs = System.currentTimeMillis() - t0
    val rawDocSize = entityDocs.values.map(_.size).sum

    // Apply relevance drop cutoff per category
    val filteredSkills      = applyGapCutoff(skills, _.relevanceScore, ss => s"skill:${ss.skill.id}")
    val filteredAps         = applyGapCutoff(antipatterns, _.relevanceScore, sa => s"antipattern:${sa.antipattern.id}")
    val filteredEntities    = applyGapCutoff(entities, _.relevanceScore, su => s"entity:${su.entity.id}")

    logger.debug(s"Knowledge retrieval complete - duration=${durationMs}ms, skills=${filteredSkills.size}/${skills.size}, antipatterns=${filteredAps.size}/${antipatterns.size}, entities=${filteredEntities.size}/${entities.size}, entityDocs=$rawDocSize")

    // Entity document hints are passed through unfiltered, so they may include entities the gap
    // cutoff removed.
    RetrievalResult(
      matchedSkills       = filteredSkills,
      matchedAntipatterns = filteredAps,
      relevantEntities    = filteredEntities,
      entityDocumentHints = entityDocs
    )

  /**
   * Effectiveness score for a skill: its effectiveness scaled by a confidence
   * that grows with recorded model usage (full at 10 uses); 0.5 when unused.
   */
  private def skillEffectiveness(skill: Skill): Float =
    // Usage is summed across all model tags, and confidence grows linearly to full at 10 uses. For
    // example, effectiveness 0.8 with 4 uses gives 0.32, below the 0.5 an unused skill receives.
    val totalUses    = skill.modelTags.map(_.usageCount).sum
    if totalUses > 0 then
      val effectiveness = skill.effectivenessScore
      val confidence    = math.min(1.0f, totalUses / 10.0f)
      effectiveness * confidence
    else
      0.5f

  /**
   * Holds a normalized FTS score in 0.0–1.0 for an id.
   */
  private case class FtsScoredItem(id: String, score: Double)
