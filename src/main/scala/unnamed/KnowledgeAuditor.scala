/*
 * Audits stored knowledge and runs LLM-assisted improvements on it. audit lists items that lack
 * keywords or vectors, vectors made by another embedding model, quality flags, long-unused items
 * and duplicate clusters. applyDedup turns such clusters into merge proposals and refineItems
 * produces checklist reviews, which applyDedupNow and applyRefineNow apply once they are approved;
 * enrichKeywords changes items at once. Per-item work goes through runSequentially, one item after
 * another, and each LLM call records its usage or lost call before its answer is used. In
 * enrichKeywords, applyDedup and refineItems, a failed LLM call becomes an error message or a
 * left-out entry rather than failing the whole batch.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder
import unnamed.KnowledgeProtocol.KnowledgeResolution
import unnamed.KnowledgeProtocol.KnowledgeResolution.{ResolvedAntipattern, ResolvedEntity, ResolvedSkill}
import unnamed.KnowledgeProtocol.ResolvedItem
import unnamed.UsageSinks.UserUsageSink

import java.time.Instant
import java.time.temporal.ChronoUnit
import scala.concurrent.{ExecutionContext, Future}

/**
 * Knowledge improvement: the audit of stored knowledge (missing keywords and embeddings, stale
 * embeddings, near-duplicates, quality flags, unused items) and the LLM-assisted enrich, dedup and
 * refine operations with their confirm steps. Prompts come from the "knowledge" prompt set
 * (fragments enrichKeywords, dedupReview and refineReview) in the request's language.
 */
object KnowledgeAuditor extends LazyLogging:

  /** Active items of every kind, up to this many of each, are audited. */
  private val AuditPageSize = 500

  /** Descriptions shorter than this are flagged. */
  private val MinDescriptionLength = 20

  // ── LLM answers ──

  private final case class KeywordsAnswer(keywords: List[String])
  private given Decoder[KeywordsAnswer] = deriveDecoder

  /**
   * The five String fields are required. The added lists are Options so the answer may omit them,
   * and applyDedup turns a missing list into an empty one.
   */
  private final case class DedupAnswer(
      primaryId: String,
      confidence: String,
      reason: String,
      name: String,
      description: String,
      addedKeywords: Option[List[String]],
      addedTriggerConditions: Option[List[String]],
      addedIndicators: Option[List[String]],
      addedAliases: Option[List[String]],
      addedStatements: Option[List[String]]
  )
  private given Decoder[DedupAnswer] = deriveDecoder

  private final case class RefineAnswer(
      checklistResults: List[ChecklistResult],
      suggestedFixes: List[SuggestedFix],
      overallScore: Float
  )
  /**
   * RefineAnswer's derived decoder needs decoders for its field types. No decoder for SuggestedFix
   * is derived here, so one must be found in implicit scope.
   */
  private given Decoder[ChecklistResult] = deriveDecoder
  private given Decoder[RefineAnswer] = deriveDecoder

  // ── Audit ──

  /** Audits every active item; duplicates are found through the vector index when there is one. */
  def audit(
      schema: KnowledgeSchema,
      indexer: Option[ImportGateway],
      embeddings: Option[EmbeddingService],
      config: ImprovementConfig,
      model: Option[ModelLoader]
  )(using ExecutionContext): Future[AuditReport] =
    // Only the first page of each kind is read, so at most 1500 items are audited (500 skills, 500
    // antipatterns and 500 entities); any further active items never appear in the report.
    val items = activeItems(schema)
    val now = Instant.now()
    // With unusedThresholdDays = 30, the cutoff is 30 days before now. An item counts as unused
    // when its usageCount is 0 and it was created strictly before that instant.
    val unusedBefore = now.minus(config.unusedThresholdDays.toLong, ChronoUnit.DAYS)
    // This is None when there is no embedding service, and then staleEmbeddings stays empty
    // because exists on None is false.
    val currentModel = embeddings.map(_.modelName)

    // Only skills and antipatterns are checked for keywords, so entities never appear in this
    // list. They do appear in missingEmbeddings below.
    val missingKeywords = items.collect {
      case r @ ResolvedSkill(s) if s.keywords.isEmpty       => auditItem(r, "no keywords")
      case r @ ResolvedAntipattern(a) if a.keywords.isEmpty => auditItem(r, "no keywords")
    }
    val missingEmbeddings = items.filter(embeddingOf(_).isEmpty).map(auditItem(_, "no embedding"))
    val staleEmbeddings = items.filter { r =>
      // A vector counts as stale when the model recorded for it differs from the current one or
      // was never recorded. For example, a recorded "m1" against a current "m2" is stale, and so
      // is a missing model name.
      embeddingOf(r).isDefined && currentModel.exists(m => !embeddingModelOf(r).contains(m))
    }.map(r => auditItem(r, s"embedded with ${embeddingModelOf(r).getOrElse("an unknown model")}, current is ${currentModel.getOrElse("")}"))
    val qualityFlags = items.flatMap { r =>
      val flags = qualityFlagsOf(r)
      // A QualityFlag is produced only for items that carry at least one flag, and it lists all of
      // their flags together.
      Option.when(flags.nonEmpty)(QualityFlag(r.id, nameOf(r), kindLabel(r), flags))
    }
    val unusedItems = items.filter(r => usageCountOf(r) == 0 && createdAtOf(r).isBefore(unusedBefore))
      .map(auditItem(_, s"never used in ${config.unusedThresholdDays} days"))

    // Every check except duplicate search runs synchronously above this line, so only the cluster
    // search delays the report.
    findDuplicates(schema, items, indexer, config).map { clusters =>
      AuditReport(
        missingKeywords = missingKeywords,
        staleEmbeddings = staleEmbeddings,
        missingEmbeddings = missingEmbeddings,
        duplicateClusters = clusters,
        qualityFlags = qualityFlags,
        unusedItems = unusedItems,
        summary = AuditSummary(
          totalItems = items.size,
          missingKeywordsCount = missingKeywords.size,
          staleEmbeddingsCount = staleEmbeddings.size,
          missingEmbeddingsCount = missingEmbeddings.size,
          duplicateClustersCount = clusters.size,
          qualityFlagsCount = qualityFlags.size,
          unusedItemsCount = unusedItems.size
        )
      )
    }

  /**
   * Items of the same kind whose vectors reach the duplicate threshold form a cluster; a cluster is
   * kept once, whichever member found it, and at most maxDuplicateClusters are returned.
   */
  private def findDuplicates(
      schema: KnowledgeSchema,
      items: List[ResolvedItem],
      indexer: Option[ImportGateway],
      config: ImprovementConfig
  )(using ExecutionContext): Future[List[DuplicateCluster]] =
    // Without an index no search is made, so duplicateClusters is empty and its count is 0.
    indexer match
      case None => Future.successful(List.empty)
      case Some(ix) =>
        val byId = items.map(r => r.id -> r).toMap
        // Only items with a stored vector start a search. Any audited item can still show up as a
        // hit, while hits outside the audited set (other statuses, or beyond the first page) are
        // dropped through byId.
        val searches = items.flatMap(r => embeddingOf(r).map(v => (r, v)))
        runSequentially(searches) { (item, vector) =>
          // Hits must share the searching item's kind. A cluster's similarity score is the highest
          // hit score.
          ix.search(vector, config.duplicateThreshold, Some(item.id)).map { hits =>
            val same = hits.filter(h => h.knowledgeType == item.kind && byId.contains(h.id))
            Option.when(same.nonEmpty) {
              // The ids are deduplicated and sorted, so A finding B and B finding A both give [A,
              // B]. distinctBy over the id set then keeps only the first of those, and take caps
              // the list at maxDuplicateClusters.
              val members = (item.id :: same.map(_.id)).distinct.sorted
              DuplicateCluster(members, members.map(id => nameOf(byId(id))), kindLabel(item), same.map(_.score).max)
            }
          }
        }.map(_.flatten.distinctBy(_.ids.toSet).take(config.maxDuplicateClusters))

  // ── Enrich ──

  /**
   * Asks the LLM for keywords for each skill and antipattern, adds them to the item's own keywords
   * and re-embeds the item; an answer without keywords leaves the item as it is and is reported.
   */
  def enrichKeywords(
      itemIds: List[String],
      schema: KnowledgeSchema,
      indexer: ImportGateway,
      embeddings: EmbeddingService,
      provider: CognitionProvider,
      config: ImprovementConfig,
      model: Option[ModelLoader],
      usage: UserUsageSink,
      language: Option[String]
  )(using ExecutionContext): Future[EnrichResult] =
    // The prompt set is loaded once for the whole batch, and each item fills the enrichKeywords
    // fragment with its own name, kind, description and formatted text.
    val prompts = knowledgePrompts(language)
    // Each id yields Left(error) or Right(reembedded). The Boolean tells whether the re-embed
    // stored a vector.
    runSequentially(itemIds) { id =>
      KnowledgeResolution.resolve(schema, id) match
        case None => Future.successful(Left(s"$id: not found"))
        // Entities have no keyword field, so they are refused before any LLM call.
        case Some(ResolvedEntity(_)) => Future.successful(Left(s"$id: entities have no keywords"))
        case Some(item) =>
          val prompt = PromptRegistry.fillPlaceholders(
            PromptRegistry.requireFragment(prompts, "enrichKeywords"),
            Map("name" -> nameOf(item), "type" -> kindLabel(item), "description" -> descriptionOf(item),
              "text" -> formatted(schema, item, model))
          )
          // andThen records usage on success and a lost call on failure without changing the
          // result. The recover below turns any failure in this chain, including the save and the
          // re-embed, into a Left.
          provider.extractJson[KeywordsAnswer](prompt, s"knowledge-enrich-$id")
            .andThen {
              case scala.util.Success((_, stats)) => KnowledgeUsageWriter.recordKnowledgeUsage(usage, "knowledge enrich")(stats)
              case scala.util.Failure(e)          => KnowledgeUsageWriter.recordLostCalls(usage, "knowledge enrich", e)
            }
            .flatMap {
              // forall is true on an empty list, so an answer of [] is reported just like ["", "
              // "].
              case (answer, _) if answer.keywords.forall(_.isBlank) => Future.successful(Left(s"$id: no keywords suggested"))
              case (answer, _) =>
                // For example, existing keywords ["retry"] and an answer [" retry ", "backoff",
                // ""] give ["retry", "backoff"]. Blanks are dropped, and the distinct on the merge
                // keeps existing keywords from repeating.
                val keywords = answer.keywords.map(_.trim).filter(_.nonEmpty).distinct
                val updated = item match
                  case ResolvedSkill(s) =>
                    // The version is bumped and updatedAt set, then the item is read back so the
                    // re-embed works on the stored state.
                    schema.updateSkill(s.copy(keywords = (s.keywords ++ keywords).distinct, version = s.version + 1, updatedAt = Instant.now()))
                    schema.findSkill(s.id).map(ResolvedSkill(_))
                  case ResolvedAntipattern(a) =>
                    schema.updateAntipattern(a.copy(keywords = (a.keywords ++ keywords).distinct, version = a.version + 1, updatedAt = Instant.now()))
                    schema.findAntipattern(a.id).map(ResolvedAntipattern(_))
                  case other => Some(other)
                updated match
                  case None => Future.successful(Left(s"$id: vanished while enriching"))
                  // A vector that comes back empty still gives Right(false). The item counts as
                  // enriched but not as re-embedded.
                  case Some(saved) => reembed(schema, saved, indexer, embeddings, model).map(done => Right(done))
            }
            .recover { case e => Left(s"$id: ${e.getMessage}") }
    }.map { results =>
      // enriched counts every Right, while reembedded counts only Right(true). errors keeps the
      // messages in input order.
      EnrichResult(
        enriched = results.count(_.isRight),
        reembedded = results.count(_.contains(true)),
        errors = results.collect { case Left(error) => error }
      )
    }

  // ── Dedup ──

  /** Asks the LLM which member of each cluster to keep and what the merge would add to it. */
  def applyDedup(
      clusters: List[DuplicateCluster],
      schema: KnowledgeSchema,
      provider: CognitionProvider,
      config: ImprovementConfig,
      model: Option[ModelLoader],
      usage: UserUsageSink,
      language: Option[String]
  )(using ExecutionContext): Future[DedupProposal] =
    val prompts = knowledgePrompts(language)
    // Clusters beyond maxDuplicateClusters are left out without a message.
    runSequentially(clusters.take(config.maxDuplicateClusters)) { cluster =>
      // Ids that no longer resolve are dropped. A cluster left with fewer than two members gets no
      // LLM call and is left out of the proposal.
      val members = cluster.ids.flatMap(id => KnowledgeResolution.resolve(schema, id))
      if members.size < 2 then Future.successful(None)
      else
        // Each member is sent as a line "- id: <id>" followed by its formatted text, with members
        // separated by blank lines.
        val itemsText = members.map(m => s"- id: ${m.id}\n${formatted(schema, m, model)}").mkString("\n\n")
        val prompt = PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(prompts, "dedupReview"),
          Map("type" -> cluster.knowledgeType, "count" -> members.size.toString, "items" -> itemsText)
        )
        provider.extractJson[DedupAnswer](prompt, s"knowledge-dedup-${cluster.ids.mkString(",")}")
          .andThen {
            case scala.util.Success((_, stats)) => KnowledgeUsageWriter.recordKnowledgeUsage(usage, "knowledge dedup")(stats)
            case scala.util.Failure(e)          => KnowledgeUsageWriter.recordLostCalls(usage, "knowledge dedup", e)
          }
          .map { case (answer, _) =>
            // An answer naming no member keeps the first one.
            val primary = members.find(_.id == answer.primaryId).getOrElse(members.head)
            // Secondaries are the resolved members other than the primary, so ids that failed to
            // resolve are neither kept nor superseded.
            val secondaries = members.filterNot(_.id == primary.id)
            Some(DedupCluster(
              primaryId = primary.id,
              primaryName = nameOf(primary),
              secondaryIds = secondaries.map(_.id),
              secondaryNames = secondaries.map(nameOf),
              knowledgeType = cluster.knowledgeType,
              similarityScore = cluster.similarityScore,
              llmConfidence = answer.confidence,
              llmReason = answer.reason,
              mergePreview = DedupMergePreview(
                answer.name, answer.description,
                answer.addedKeywords.getOrElse(Nil), answer.addedTriggerConditions.getOrElse(Nil),
                answer.addedIndicators.getOrElse(Nil), answer.addedAliases.getOrElse(Nil),
                answer.addedStatements.getOrElse(Nil)
              )
            ))
          }
          .recover { case e =>
            // A failed review is only logged. Its cluster is left out, and the other clusters
            // still go into the proposal.
            logger.warn(s"Dedup review failed for cluster ${cluster.ids.mkString(",")}: ${e.getMessage}")
            None
          }
    }.map(results => DedupProposal(results.flatten))

  /** Supersedes the approved secondaries by their primary and drops them from the index. */
  def applyDedupNow(
      approvals: List[DedupApproval],
      schema: KnowledgeSchema,
      indexer: ImportGateway,
      embeddings: EmbeddingService,
      model: Option[ModelLoader]
  )(using ExecutionContext): Future[ImprovementConfirmResult] =
    // The whole batch runs inside one Future on the given ExecutionContext, with no LLM call and
    // no per-approval recovery.
    Future {
      val now = Instant.now()
      val results = approvals.map { approval =>
        // Only the primary is checked. The secondary ids are superseded and discarded exactly as
        // the approval lists them.
        KnowledgeResolution.resolve(schema, approval.primaryId) match
          case None => Left(s"${approval.primaryId}: primary not found")
          case Some(_) =>
            EmbeddingRebuilder.supersedeAll(schema, approval.secondaryIds, approval.primaryId, now)
            // Secondaries are superseded in the schema first and then removed from the index one
            // by one.
            approval.secondaryIds.foreach(indexer.discard)
            Right(())
      }
      // Confirmed means the primary resolved. The errors name each approval whose primary was not
      // found.
      ImprovementConfirmResult(results.count(_.isRight), results.collect { case Left(error) => error })
    }

  // ── Refine ──

  /** Asks the LLM to check each item against the quality checklist and suggest fixes. */
  def refineItems(
      itemIds: List[String],
      schema: KnowledgeSchema,
      provider: CognitionProvider,
      config: ImprovementConfig,
      model: Option[ModelLoader],
      usage: UserUsageSink,
      language: Option[String]
  )(using ExecutionContext): Future[RefineProposal] =
    val prompts = knowledgePrompts(language)
    // Only the first refineBatchSize ids are reviewed; the rest are ignored without a message.
    runSequentially(itemIds.take(config.refineBatchSize)) { id =>
      KnowledgeResolution.resolve(schema, id) match
        // An id that does not resolve is left out of the proposal without an error.
        case None => Future.successful(None)
        case Some(item) =>
          val prompt = PromptRegistry.fillPlaceholders(
            PromptRegistry.requireFragment(prompts, "refineReview"),
            Map("name" -> nameOf(item), "type" -> kindLabel(item), "category" -> categoryOf(item),
              "text" -> formatted(schema, item, model))
          )
          provider.extractJson[RefineAnswer](prompt, s"knowledge-refine-$id")
            .andThen {
              case scala.util.Success((_, stats)) => KnowledgeUsageWriter.recordKnowledgeUsage(usage, "knowledge refine")(stats)
              case scala.util.Failure(e)          => KnowledgeUsageWriter.recordLostCalls(usage, "knowledge refine", e)
            }
            .map { case (answer, _) =>
              // The item's id is stored so that applyRefineNow can find this review again from an
              // approval.
              Some(RefineItem(item.id, nameOf(item), kindLabel(item), categoryOf(item),
                answer.checklistResults, answer.suggestedFixes, answer.overallScore))
            }
            .recover { case e =>
              // A failed review is logged and left out, and the other items are still reviewed.
              logger.warn(s"Refine review failed for $id: ${e.getMessage}")
              None
            }
    }.map(results => RefineProposal(results.flatten))

  /**
   * Applies the approved fixes (named by field) of each proposed item, then re-embeds it. Fields
   * that do not exist on the item's kind are reported as errors.
   */
  def applyRefineNow(
      approvals: List[RefineApproval],
      proposals: RefineProposal,
      schema: KnowledgeSchema,
      indexer: ImportGateway,
      embeddings: EmbeddingService,
      model: Option[ModelLoader]
  )(using ExecutionContext): Future[ImprovementConfirmResult] =
    runSequentially(approvals) { approval =>
      // These are the proposed fixes for this id whose field the approval names. Several fixes for
      // one field are all applied in order, so the last one wins.
      val fixes = proposals.items.find(_.id == approval.id).toList
        .flatMap(_.suggestedFixes.filter(f => approval.fixes.contains(f.field)))
      KnowledgeResolution.resolve(schema, approval.id) match
        case None => Future.successful(List(s"${approval.id}: not found"))
        // This case covers an approval with no matching proposal, as well as one whose named
        // fields match no suggested fix.
        case Some(_) if fixes.isEmpty => Future.successful(List(s"${approval.id}: no approved fix in the proposal"))
        case Some(item) =>
          // Fixes are applied one by one. A field the kind does not support adds an error and
          // keeps the previous state, and the remaining fixes are still tried.
          val (patched, errors) = fixes.foldLeft((item, List.empty[String])) { case ((current, errs), fix) =>
            applyFix(current, fix) match
              case Some(next) => (next, errs)
              case None       => (current, errs :+ s"${approval.id}: field ${fix.field} cannot be refined")
          }
          // The item is saved with a bumped version and re-embedded even when every fix was
          // rejected.
          val now = Instant.now()
          patched match
            case ResolvedSkill(s)       => schema.updateSkill(s.copy(version = s.version + 1, updatedAt = now))
            case ResolvedAntipattern(a) => schema.updateAntipattern(a.copy(version = a.version + 1, updatedAt = now))
            case ResolvedEntity(e)      => schema.updateEntity(e.copy(version = e.version + 1, updatedAt = now))
          // The item is read back so the re-embed uses what the schema stored.
          KnowledgeResolution.resolve(schema, approval.id) match
            case Some(saved) => reembed(schema, saved, indexer, embeddings, model).map(_ => errors)
            case None        => Future.successful(errors :+ s"${approval.id}: vanished while refining")
    }.map { results =>
      // Confirmed counts approvals with no error at all. An approval with one rejected field is
      // not counted, although its other fixes were saved.
      ImprovementConfirmResult(results.count(_.isEmpty), results.flatten)
    }

  private def applyFix(item: ResolvedItem, fix: SuggestedFix): Option[ResolvedItem] =
    val value = fix.suggestedValue
    // List fields are replaced, not merged. For example, "a, b;c\n" becomes ["a", "b", "c"].
    def list = value.split("[,;\n]").map(_.trim).filter(_.nonEmpty).toList
    (item, fix.field) match
      case (ResolvedSkill(s), "name")                => Some(ResolvedSkill(s.copy(name = value)))
      case (ResolvedSkill(s), "description")         => Some(ResolvedSkill(s.copy(description = value)))
      case (ResolvedSkill(s), "category")            => Some(ResolvedSkill(s.copy(category = value)))
      case (ResolvedSkill(s), "guidance")            => Some(ResolvedSkill(s.copy(guidance = value)))
      case (ResolvedSkill(s), "keywords")            => Some(ResolvedSkill(s.copy(keywords = list)))
      case (ResolvedSkill(s), "triggerConditions")   => Some(ResolvedSkill(s.copy(triggerConditions = list)))
      case (ResolvedAntipattern(a), "name")          => Some(ResolvedAntipattern(a.copy(name = value)))
      case (ResolvedAntipattern(a), "description")   => Some(ResolvedAntipattern(a.copy(description = value)))
      case (ResolvedAntipattern(a), "category")      => Some(ResolvedAntipattern(a.copy(category = value)))
      case (ResolvedAntipattern(a), "mitigation")    => Some(ResolvedAntipattern(a.copy(mitigation = value)))
      case (ResolvedAntipattern(a), "consequence")   => Some(ResolvedAntipattern(a.copy(consequence = value)))
      case (ResolvedAntipattern(a), "keywords")      => Some(ResolvedAntipattern(a.copy(keywords = list)))
      case (ResolvedAntipattern(a), "indicators")    => Some(ResolvedAntipattern(a.copy(indicators = list)))
      case (ResolvedEntity(e), "name")               => Some(ResolvedEntity(e.copy(name = value)))
      case (ResolvedEntity(e), "aliases")            => Some(ResolvedEntity(e.copy(aliases = list)))
      // This covers fields the kind lacks or that are not supported, such as an entity's
      // description or statements.
      case _                                         => None

  // ── Helpers ──

  /** Re-embeds a saved item from its formatted text and indexes it; true when a vector was stored. */
  private def reembed(
      schema: KnowledgeSchema,
      item: ResolvedItem,
      indexer: ImportGateway,
      embeddings: EmbeddingService,
      model: Option[ModelLoader]
  )(using ExecutionContext): Future[Boolean] =
    embeddings.embed(formatted(schema, item, model), Some(nameOf(item))).flatMap { vector =>
      // An empty vector stores nothing and indexes nothing, and the caller gets false.
      if vector.isEmpty then Future.successful(false)
      else
        // The vector is saved on the item before it is queued for the index, and true is returned
        // only once the enqueue future completes.
        EmbeddingRebuilder.saveRebuilt(schema, item, vector, Some(embeddings))
        indexer.enqueue(item.id, item.kind, vector).map(_ => true)
    }

  /**
   * Without a language, the catalog's default language is used.
   */
  private def knowledgePrompts(language: Option[String]): Map[String, String] =
    val catalog = PromptRegistry.getCatalog
    catalog.loadPrompts(language.getOrElse(catalog.getDefaultLanguage), "knowledge")

  private def activeItems(schema: KnowledgeSchema): List[ResolvedItem] =
    val active = Some(KnowledgeStatus.Active)
    schema.listSkills(active, None, limit = AuditPageSize, offset = 0)._1.map(ResolvedSkill(_)) ++
      schema.listAntipatterns(active, None, None, limit = AuditPageSize, offset = 0)._1.map(ResolvedAntipattern(_)) ++
      schema.listEntities(active, None, limit = AuditPageSize, offset = 0)._1.map(ResolvedEntity(_))

  private def formatted(schema: KnowledgeSchema, item: ResolvedItem, model: Option[ModelLoader]): String = item match
    case ResolvedSkill(s)       => KnowledgeFormatter.formatSkill(s, model)
    case ResolvedAntipattern(a) => KnowledgeFormatter.formatAntipattern(a, model)
    case ResolvedEntity(e)      => KnowledgeFormatter.formatEntity(e, schema, model)

  private def qualityFlagsOf(item: ResolvedItem): List[String] =
    // Descriptions are trimmed before they are measured. For example, "Use retries" has 11
    // characters and is flagged because that is below 20.
    val shortDescription = Option.when(descriptionOf(item).trim.length < MinDescriptionLength)("short description")
    val kindFlags = item match
      case ResolvedSkill(s) =>
        List(Option.when(s.guidance.isBlank)("no guidance"), Option.when(s.triggerConditions.isEmpty)("no trigger conditions"))
      case ResolvedAntipattern(a) =>
        List(Option.when(a.mitigation.isBlank)("no mitigation"), Option.when(a.indicators.isEmpty)("no indicators"))
      case ResolvedEntity(e) =>
        List(Option.when(e.statements.isEmpty)("no statements"))
    item match
      case _: ResolvedEntity => kindFlags.flatten
      // Entities skip the length check, since their description is built from their statements.
      case _                 => (shortDescription :: kindFlags).flatten

  private def auditItem(item: ResolvedItem, reason: String): AuditItem =
    AuditItem(item.id, nameOf(item), kindLabel(item), categoryOf(item), reason)

  /**
   * This is the lower-cased name of the item's kind, used as the type label in reports and
   * prompts.
   */
  private def kindLabel(item: ResolvedItem): String = item.kind.toString.toLowerCase

  extension (item: ResolvedItem)
    private def id: String = item match
      case ResolvedSkill(s)       => s.id
      case ResolvedAntipattern(a) => a.id
      case ResolvedEntity(e)      => e.id

  private def nameOf(item: ResolvedItem): String = item match
    case ResolvedSkill(s)       => s.name
    case ResolvedAntipattern(a) => a.name
    case ResolvedEntity(e)      => e.name

  private def categoryOf(item: ResolvedItem): String = item match
    case ResolvedSkill(s)       => s.category
    case ResolvedAntipattern(a) => a.category
    // An entity has no category field, so the label of its entity type is used.
    case ResolvedEntity(e)      => EntityType.toLabel(e.entityType)

  private def descriptionOf(item: ResolvedItem): String = item match
    case ResolvedSkill(s)       => s.description
    case ResolvedAntipattern(a) => a.description
    // For example, statements (born, 1900) and (city, Oslo) give "born: 1900; city: Oslo".
    case ResolvedEntity(e)      => e.statements.map(st => s"${st.predicate}: ${st.value}").mkString("; ")

  private def embeddingOf(item: ResolvedItem): Option[Vector[Float]] = item match
    case ResolvedSkill(s)       => s.embedding
    case ResolvedAntipattern(a) => a.embedding
    case ResolvedEntity(e)      => e.embedding

  private def embeddingModelOf(item: ResolvedItem): Option[String] = item match
    case ResolvedSkill(s)       => s.embeddingModel
    case ResolvedAntipattern(a) => a.embeddingModel
    case ResolvedEntity(e)      => e.embeddingModel

  private def usageCountOf(item: ResolvedItem): Int = item match
    case ResolvedSkill(s)       => s.usageCount
    case ResolvedAntipattern(a) => a.usageCount
    case ResolvedEntity(e)      => e.usageCount

  private def createdAtOf(item: ResolvedItem): Instant = item match
    case ResolvedSkill(s)       => s.createdAt
    case ResolvedAntipattern(a) => a.createdAt
    case ResolvedEntity(e)      => e.createdAt

  /** Runs the steps one after another, each after the previous one's future has completed. */
  private def runSequentially[T, R](items: List[T])(step: T => Future[R])(using ExecutionContext): Future[List[R]] =
    // Results keep input order. When a step fails, the fold's future fails, and the steps after it
    // never start.
    items.foldLeft(Future.successful(List.empty[R])) { (acc, item) =>
      acc.flatMap(done => step(item).map(done :+ _))
    }
