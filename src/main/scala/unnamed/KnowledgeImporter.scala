/*
 * Moves knowledge items between the store and portable JSON bundles in both directions. Export
 * checks the requested type names, takes either the explicitly listed ids or every stored item of
 * those types, and encodes each item into a `KnowledgeBundle`. Import decodes every bundle entry
 * before it saves anything. It then saves each item under a fresh id, with a shared source record
 * and a shared timestamp. It embeds and indexes each item whose save succeeded. Every step of an
 * import is reported to the injected progress listener through `notifyProgress`, and all events of
 * one run share one import id.
 */
package unnamed

import java.time.Instant
import java.util.UUID

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

import com.typesafe.scalalogging.LazyLogging

import unnamed.KnowledgeImportEvent.{Stage as ProgressStage, Status as ProgressStatus}
import unnamed.KnowledgeProtocol.{KnowledgeResolution, ResolvedItem}
import unnamed.KnowledgeProtocol.KnowledgeResolution.{ResolvedAntipattern, ResolvedEntity, ResolvedSkill}
import unnamed.Items.Item.{AntipatternItem, EntityItem, SkillItem}

/**
 * Exports knowledge items (skills, antipatterns, entities) to a JSON bundle and imports
 * such bundles into the knowledge store.
 *
 * Imported items are embedded and indexed when both an embedding service and a knowledge
 * indexer are configured.
 *
 * @param knowledgeStore persists the imported items
 * @param embeddingService needed together with knowledgeIndexer to embed imported items
 * @param knowledgeIndexer see embeddingService
 * @param nlpService passed on when embedding imported items
 */
final class KnowledgeImporter(
    knowledgeStore: KnowledgeStore,
    embeddingService: Option[EmbeddingService],
    knowledgeIndexer: Option[KnowledgeIndexer],
    nlpService: Option[ModelLoader]
)(using ec: ExecutionContext, progressListener: KnowledgeImportEvent => Unit) extends LazyLogging {

    /** Build a [[KnowledgeBundle]] from the filters in `s`. */
    def exportBundle(s: KnowledgeExportRequest): Either[String, KnowledgeBundle] = for {
        // Type names are trimmed, lowercased and stripped of blanks, so `[" Skill ", "",
        // "ENTITY"]` becomes `{"skill", "entity"}`. An empty list yields an empty filter, which
        // exports nothing. Any name outside `knownTypes` fails the whole export and lists the
        // accepted names in sorted order.
        typeFilter <- s.knowledgeTypes match {
            case None => Right(ImportConstants.knownTypes)
            case Some(list) =>
                val set = list.map(_.trim.toLowerCase).filter(_.nonEmpty).toSet
                val unknown = set.filterNot(ImportConstants.knownTypes.contains)
                if (unknown.nonEmpty)
                    Left(s"Unknown knowledge types: ${unknown.mkString(", ")}; " +
                        s"expected any of ${ImportConstants.knownTypes.toList.sorted.mkString(", ")}")
                else Right(set)
        }
        // Explicit ids take precedence over a full listing; `Some(Nil)` resolves to an empty item
        // list rather than falling back to every stored item.
        items <- s.ids.map(ids => resolveIds(typeFilter, ids)).getOrElse(collectStoredItems(typeFilter))
    } yield toBundle(s, items)

    /** Decode and persist all items of `bundle`; nothing is persisted if any item is malformed. */
    def importBundle(bundle: KnowledgeBundle): Either[String, ImportSummary] = {
        // Each entry keeps its zero-based position, so a decode error reads like "item 3: ..." and
        // points at the bad entry.
        val decoded = bundle.items.zipWithIndex.map { case (json, index) =>
            StateJsonEncoder.fromJson(json).left.map(e => s"item $index: $e")
        }
        // Only the first decode error is reported. Decoding finishes before any save, so a single
        // malformed entry rejects the bundle with nothing written.
        decoded.collectFirst { case Left(e) => e } match {
            case Some(failed) =>
                val message = s"Malformed knowledge bundle, nothing was imported ($failed)"
                logger.warn(message)
                Left(message)
            case None =>
                // Every element is a `Right` here, so this only unwraps them.
                val items = decoded.collect { case Right(item) => item }
                // A new id per call ties the started, per-item and completed events of this run
                // together.
                val importId = UUID.randomUUID().toString()
                notifyProgress(KnowledgeImportEvent(
                    importId,
                    kind = ImportConstants.importKind,
                    status = ProgressStatus.Started,
                    total = Some(items.size),
                    stage = Some(ProgressStage.Importing),
                ))

                // One instant serves as both `createdAt` and `updatedAt` for every item in this
                // import.
                val timestamp = Instant.now()
                // This record replaces the `source` each item carried in the bundle, marking all
                // of them as extracted under the importer's source name.
                val sourceMetadata = KnowledgeSource(
                    sourceType = KnowledgeSourceType.Extracted,
                    traceId = Some(ImportConstants.sourceName),
                    hintActivityId = None,
                    acquiredAt = None,
                    price = None,
                )

                // Unlike decoding, save failures do not stop the loop, so an import can partly
                // succeed; these counters and messages record the outcome.
                val errors = scala.collection.mutable.ListBuffer[String]()
                var failed = 0
                var imported = 0
                items.zipWithIndex.foreach { case (result, index) =>
                    result match {
                        case SkillItem(parsed) =>
                            // The bundle's own id is discarded, so every import assigns new ids to
                            // the saved items.
                            val id = UUID.randomUUID().toString()
                            // Only `id`, `source`, `createdAt` and `updatedAt` change; every other
                            // field, including any embedding shipped in the bundle, is assigned
                            // its parsed value unchanged.
                            val skill = parsed.copy(
                                id = id,
                                version = parsed.version,
                                name = parsed.name,
                                description = parsed.description,
                                category = parsed.category,
                                modelTags = parsed.modelTags,
                                source = sourceMetadata,
                                createdAt = timestamp,
                                updatedAt = timestamp,
                                triggerConditions = parsed.triggerConditions,
                                keywords = parsed.keywords,
                                requiredInstruments = parsed.requiredInstruments,
                                embedding = parsed.embedding,
                                embeddingModel = parsed.embeddingModel,
                                guidance = parsed.guidance,
                                examples = parsed.examples,
                                effectivenessScore = parsed.effectivenessScore,
                                status = parsed.status,
                                supersededBy = parsed.supersededBy,
                                scope = parsed.scope,
                                usageCount = parsed.usageCount,
                                lastUsed = parsed.lastUsed,
                                sourceActivityId = parsed.sourceActivityId,
                                sourceLanguage = parsed.sourceLanguage,
                            )
                            // The `Try` result decides the branch: a failure is counted and
                            // reported, and the loop moves on to the next item.
                            knowledgeStore.saveSkill(skill) match {
                                case Failure(e) =>
                                    failed += 1
                                    val message = s"Failed to save skill '${parsed.name}': ${e.getMessage}"
                                    errors += message
                                    // `imported` and `failed` are running totals at this point, so
                                    // a listener can show partial progress.
                                    reportImportFailure(importId, index, items.size, parsed.name, imported, failed, message)
                                case Success(_) =>
                                    imported += 1
                                    // `index` is the zero-based position in the decoded list, and
                                    // `items.size` is the total sent with every event.
                                    reportImportProgress(importId, index, items.size, parsed.name, imported)
                                    // The item is embedded only after its save succeeded.
                                    embedItem(id, KnowledgeType.Skill, parsed.name, skill)
                            }
                        // Same steps as for skills, applied to an antipattern.
                        case AntipatternItem(parsed) =>
                            val id = UUID.randomUUID().toString()
                            val antipattern = parsed.copy(
                                id = id,
                                version = parsed.version,
                                name = parsed.name,
                                description = parsed.description,
                                category = parsed.category,
                                modelTags = parsed.modelTags,
                                source = sourceMetadata,
                                createdAt = timestamp,
                                updatedAt = timestamp,
                                indicators = parsed.indicators,
                                keywords = parsed.keywords,
                                embedding = parsed.embedding,
                                embeddingModel = parsed.embeddingModel,
                                severity = parsed.severity,
                                consequence = parsed.consequence,
                                mitigation = parsed.mitigation,
                                detectionRate = parsed.detectionRate,
                                falsePositiveRate = parsed.falsePositiveRate,
                                status = parsed.status,
                                supersededBy = parsed.supersededBy,
                                scope = parsed.scope,
                                usageCount = parsed.usageCount,
                                lastUsed = parsed.lastUsed,
                                sourceActivityId = parsed.sourceActivityId,
                                sourceLanguage = parsed.sourceLanguage,
                            )
                            // A failed antipattern save is handled exactly like a failed skill
                            // save.
                            knowledgeStore.saveAntipattern(antipattern) match {
                                case Failure(e) =>
                                    failed += 1
                                    val message = s"Failed to save antipattern '${parsed.name}': ${e.getMessage}"
                                    errors += message
                                    reportImportFailure(importId, index, items.size, parsed.name, imported, failed, message)
                                case Success(_) =>
                                    imported += 1
                                    reportImportProgress(importId, index, items.size, parsed.name, imported)
                                    // Embedding happens only on the success path, so nothing is
                                    // indexed for an item that was not stored.
                                    embedItem(id, KnowledgeType.Antipattern, parsed.name, antipattern)
                            }
                        // Same steps for an entity. Its copy has no category, description or model
                        // tags to carry over.
                        case EntityItem(parsed) =>
                            val id = UUID.randomUUID().toString()
                            val entity = parsed.copy(
                                id = id,
                                version = parsed.version,
                                entityType = parsed.entityType,
                                name = parsed.name,
                                aliases = parsed.aliases,
                                statements = parsed.statements,
                                embedding = parsed.embedding,
                                embeddingModel = parsed.embeddingModel,
                                source = sourceMetadata,
                                scope = parsed.scope,
                                status = parsed.status,
                                supersededBy = parsed.supersededBy,
                                createdAt = timestamp,
                                updatedAt = timestamp,
                                usageCount = parsed.usageCount,
                                lastUsed = parsed.lastUsed,
                                sourceActivityId = parsed.sourceActivityId,
                                sourceLanguage = parsed.sourceLanguage,
                            )
                            // A failed entity save is counted, recorded and reported like the
                            // other kinds.
                            knowledgeStore.saveEntity(entity) match {
                                case Failure(e) =>
                                    failed += 1
                                    val message = s"Failed to save entity '${parsed.name}': ${e.getMessage}"
                                    errors += message
                                    reportImportFailure(importId, index, items.size, parsed.name, imported, failed, message)
                                case Success(_) =>
                                    imported += 1
                                    reportImportProgress(importId, index, items.size, parsed.name, imported)
                                    // The entity is embedded under `KnowledgeType.Entity` after
                                    // its save succeeded.
                                    embedItem(id, KnowledgeType.Entity, parsed.name, entity)
                            }
                    }
                }

                // Completion is reported even when every save failed; the final counts tell the
                // listener how the run went.
                notifyProgress(KnowledgeImportEvent(
                    importId,
                    kind = ImportConstants.importKind,
                    status = ProgressStatus.Completed,
                    total = Some(items.size),
                    imported = Some(imported),
                    failed = Some(failed),
                ))

                // Per-item error texts are not logged here, only the totals; they go back in the
                // summary.
                logger.info(s"Imported knowledge bundle: $imported of ${items.size} items imported, $failed failed")
                // Save failures still give `Right`; `Left` comes only from a malformed bundle.
                Right(ImportSummary(
                    failed = failed,
                    imported = imported,
                    errors = errors.toList,
                ))
        }
    }

    /** Resolve explicitly requested ids; all of them must exist and match the knowledge types. */
    private def resolveIds(typeFilter: Set[String], ids: List[String]): Either[String, List[ResolvedItem]] = {
        // Each id is looked up once, and `None` means the store has no item of any kind with that
        // id.
        val resolved = ids.map(id => (id, KnowledgeResolution.resolve(knowledgeStore, id)))
        // All unknown ids are collected so that one error names every one of them.
        val missing = resolved.collect { case (id, None) => id }
        // Missing ids are checked before the type filter, so an unknown id is reported as not
        // found even if its type would also be excluded.
        if (missing.nonEmpty) Left(s"Knowledge items not found: ${missing.mkString(", ")}")
        else {
            val excluded = resolved.collect {
                // The item's kind is turned into a lowercase string and matched against the
                // filter. An antipattern requested with filter `{"skill"}` is reported as "id
                // (Antipattern)" style text and fails the export.
                case (id, Some(item)) if !typeFilter.contains(item.kind.toString.toLowerCase) =>
                    s"$id (${item.kind})"
            }
            // An excluded id fails the export rather than being dropped silently, so the bundle
            // contains exactly the ids asked for.
            if (excluded.nonEmpty)
                Left(s"Knowledge items excluded by the knowledgeTypes filter: ${excluded.mkString(", ")}")
            else Right(resolved.collect { case (_, Some(item)) => item })
        }
    }

    /** All knowledge items of the requested types. */
    private def collectStoredItems(types: Set[String]): Either[String, List[ResolvedItem]] = {
        // Items are gathered in a fixed order: skills, then antipatterns, then entities.
        val buffer = scala.collection.mutable.ListBuffer[ResolvedItem]()
        if (types.contains("skill"))
            // `Int.MaxValue` with offset 0 requests the whole collection as one page. `_1` takes
            // the item list and ignores the tuple's second element.
            knowledgeStore.listSkills(
                limit = Int.MaxValue,
                offset = 0,
            )._1.foreach(skill => buffer += ResolvedSkill(skill))
        if (types.contains("antipattern"))
            knowledgeStore.listAntipatterns(
                limit = Int.MaxValue,
                offset = 0,
            )._1.foreach(antipattern => buffer += ResolvedAntipattern(antipattern))
        if (types.contains("entity"))
            knowledgeStore.listEntities(
                limit = Int.MaxValue,
                offset = 0,
            )._1.foreach(entity => buffer += ResolvedEntity(entity))
        // This branch cannot fail; it returns `Either` so it fits the same for-comprehension as
        // `resolveIds`.
        Right(buffer.toList)
    }

    /**
     * The log shows "all" for any filter that was not given.
     */
    private def toBundle(s: KnowledgeExportRequest, items: List[ResolvedItem]): KnowledgeBundle = {
        logger.info(
            s"Exporting knowledge bundle: ${items.size} items, " +
                s"types=${s.knowledgeTypes.getOrElse(List("all")).mkString(",")}, " +
                s"ids=${s.ids.getOrElse(List("all")).mkString(",")}"
        )
        // Items are encoded with the same `StateJsonEncoder` that `importBundle` uses to decode
        // them. `exportedAt` is the ISO-8601 text of `Instant.toString`.
        KnowledgeBundle(
            version = KnowledgeBundle.bundleVersion,
            format = KnowledgeBundle.bundleFormat,
            exportedAt = Some(Instant.now().toString()),
            items = items.map(StateJsonEncoder.toJson),
        )
    }

    /**
     * Sent after each successful save. The item's name goes in the `file` field.
     */
    private def reportImportProgress(importId: String, index: Int, total: Int, name: String, imported: Int): Unit =
        notifyProgress(KnowledgeImportEvent(
            importId,
            kind = ImportConstants.importKind,
            status = ProgressStatus.Importing,
            file = Some(name),
            index = Some(index),
            total = Some(total),
            imported = Some(imported),
        ))

    /**
     * Sent after each failed save. It carries the running totals and the save error text.
     */
    private def reportImportFailure(
        importId: String,
        index: Int,
        total: Int,
        name: String,
        imported: Int,
        failed: Int,
        message: String,
    ): Unit =
        notifyProgress(KnowledgeImportEvent(
            importId,
            kind = ImportConstants.importKind,
            status = ProgressStatus.Failed,
            file = Some(name),
            index = Some(index),
            total = Some(total),
            imported = Some(imported),
            failed = Some(failed),
            message = Some(message),
        ))

    /**
     * Embedding runs only when both the embedding service and the indexer are configured;
     * otherwise this does nothing. The item arrives as `Any`, and its runtime type picks the
     * branch passed to the indexer.
     */
    private def embedItem(id: String, kind: KnowledgeType, name: String, item: Any): Unit =
        (embeddingService, knowledgeIndexer) match {
            case (Some(embedding), Some(indexer)) => item match {
                case importedSkill: Skill => KnowledgeImportIndexer.indexImportedEmbedding(
                    id,
                    kind,
                    name,
                    importedSkill,
                    knowledgeStore,
                    embedding,
                    indexer,
                    nlpService,
                )
                case importedAntipattern: Antipattern => KnowledgeImportIndexer.indexImportedEmbedding(
                    id,
                    kind,
                    name,
                    importedAntipattern,
                    knowledgeStore,
                    embedding,
                    indexer,
                    nlpService,
                )
                case importedEntity: KnowledgeEntity => KnowledgeImportIndexer.indexImportedEmbedding(
                    id,
                    kind,
                    name,
                    importedEntity,
                    knowledgeStore,
                    embedding,
                    indexer,
                    nlpService,
                )
                // An object that is not a skill, antipattern or entity is only logged, and no
                // embedding is made for it.
                case _ =>
                    logger.warn(s"Unknown knowledge item type for embedding: ${item.getClass.getName}")
            }
            case _ =>
        }

    /**
     * Every progress event goes through here, so listener errors are handled in one place.
     */
    private def notifyProgress(progress: KnowledgeImportEvent): Unit = {
        logger.debug(
            s"Knowledge import ${progress.importId} progress: kind=${progress.kind} status=${progress.status} " +
                s"stage=${progress.stage.getOrElse("-")}"
        )
        // Catching the listener's `Exception` keeps a broken listener from aborting an import
        // partway through, with some items saved and others not. Throwables that are not
        // `Exception`s still propagate.
        try {
            progressListener(progress)
        } catch {
            case e: Exception =>
                // The detailed cause is logged at debug level, while the warning stays generic.
                logger.debug(s"Knowledge import progress listener failed for import ${progress.importId}: ${e.getMessage}")
                logger.warn("Knowledge import progress listener failed")
        }
    }
}
