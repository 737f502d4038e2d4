/*
 * Moves knowledge items (skills, antipatterns and entities) between the local knowledge store and
 * a remote platform through PlatformClient. Upload resolves the requested ids in the store,
 * encodes each hit to JSON and posts them as one array. The two download paths fetch a JSON array,
 * decode each element, rebuild it under a fresh UUID with download-time timestamps and an
 * Extracted source, save it, and only then hand it to indexItem for embedding. Platform config and
 * account info are read from atomic references on every call, so a swap made elsewhere takes
 * effect on the next request; only the shared download emits progress events.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.time.Instant
import java.util.UUID
import scala.collection.mutable.ListBuffer
import scala.util.Failure
import scala.util.Success
import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.ExecutionContext

import unnamed.ImportError.{ConfigError, OperationError}
import unnamed.Items.Item.{AntipatternItem, EntityItem, SkillItem}
import unnamed.KnowledgeImportEvent.{Kind as ProgressKind, Stage as ProgressStage, Status as ProgressStatus}

/**
 * Holds no mutable state of its own: the two AtomicReferences are the only values that change
 * between calls, and ec is used only to satisfy indexItem's using clause during downloads.
 */
private[unnamed] class PlatformKnowledgeSync(
    private val knowledgeStore: KnowledgeSchema,
    private val platformConfigRef: AtomicReference[HeftyConfig.Platform],
    private val accountInfoRef: AtomicReference[Option[AccountInfo]],
    private val embeddingService: Option[EmbeddingService],
    private val knowledgeIndexer: Option[KnowledgeIndexer],
    private val nlpService: Option[ModelLoader],
    private val ec: ExecutionContext,
    private val progressListener: KnowledgeImportEvent => Unit
) extends LazyLogging:

  /**
   * Resolves each id locally, posts every resolved item in one request and maps the platform's
   * reply into success, failed and total counts. Ids that cannot be resolved fail the call only
   * when none resolve; otherwise the upload goes ahead with the ones that did.
   */
  final def uploadKnowledge(
    request: PlatformKnowledgeUploadRequest
  ): Either[ImportError, PlatformKnowledgeUploadResponse] =
    // Same gate as the two download methods: the platform counts as active only when it is enabled
    // and an API key is configured.
    if !isPlatformEnabled then
      Left(ConfigError.create("Platform link is not active"))
    else
      import KnowledgeJsonCodec.{
        skillToJson,
        antipatternToJson,
        entityToJson
      }

      val items  = ListBuffer[io.circe.Json]()
      val errors = ListBuffer[String]()

      // Items are posted in request order, and a repeated id is resolved and encoded again, so it
      // appears twice in the body.
      for id <- request.ids do
        KnowledgeProtocol.KnowledgeResolution.resolve(knowledgeStore, id) match
          case None =>
            errors += s"Knowledge item not found: $id"
          case Some(
                KnowledgeProtocol.KnowledgeResolution.ResolvedSkill(skill)
              ) =>
            items += skillToJson(skill)
          case Some(
                KnowledgeProtocol.KnowledgeResolution.ResolvedAntipattern(ap)
              ) =>
            items += antipatternToJson(ap)
          case Some(
                KnowledgeProtocol.KnowledgeResolution.ResolvedEntity(entity)
              ) =>
            items += entityToJson(entity)

      // Example: ids [a, b] where a is missing and b is a skill posts a one-item array; the
      // not-found message for a is not carried into the response, whose errors come only from the
      // server reply. An empty id list reaches the else branch and posts an empty array.
      if items.isEmpty && errors.nonEmpty then
        Left(
          ConfigError.create(
            s"No valid knowledge items found for the given IDs: ${errors
                .mkString(", ")}"
          )
        )
      else
        val body   = io.circe.Json.fromValues(items.toList)
        // A new client is built from the current config snapshot for each call, so a config change
        // never affects a request already under way.
        val client = PlatformClient(platformConfigRef.get())

        try
          client.post(s"${client.baseUrl}/api/knowledge/upload", body) match
            // A quota rejection is recognised only by text: the message must contain both "403"
            // and "KNOWLEDGE_LIMIT_REACHED". The null check comes first because a Throwable's
            // message may be null, and calling contains on it would throw.
            case Failure(e)
                if e.getMessage != null &&
                  e.getMessage.contains("403") &&
                  e.getMessage.contains("KNOWLEDGE_LIMIT_REACHED") =>
              Left(
                OperationError.create(
                  "Platform knowledge limit reached. " +
                    e.getMessage
                )
              )
            case Failure(e) =>
              Left(
                OperationError.create(
                  "Upload failed: " + e.getMessage
                )
              )
            // Each count falls back to a default when it is missing or not an integer: success and
            // failed become 0, and total becomes the number of requested ids, unresolved ones
            // included.
            case Success(response) =>
              val cursor = response.hcursor
              val success = cursor
                .downField("success")
                .as[Int]
                .getOrElse(0)
              val failed = cursor
                .downField("failed")
                .as[Int]
                .getOrElse(0)
              val total = cursor
                .downField("total")
                .as[Int]
                .getOrElse(request.ids.size)
              // A missing field, JSON null or a value that is not a string list all end up as
              // None, because decoding failures are turned into None by toOption.
              val uploadErrors = cursor
                .downField("errors")
                .as[Option[List[String]]]
                .toOption
                .flatten
              Right(
                PlatformKnowledgeUploadResponse(
                  success = success,
                  failed = failed,
                  total = total,
                  errors = uploadErrors
                )
              )
        catch
          // Handles a RuntimeException thrown by the post call or by reading its reply rather than
          // returned as a Failure, using the same limit check and messages as the Failure
          // branches. The client is built before this try, so its construction is not covered.
          case e: RuntimeException
              if e.getMessage != null &&
                e.getMessage.contains("403") &&
                e.getMessage.contains(
                  "KNOWLEDGE_LIMIT_REACHED"
                ) =>
            Left(
              OperationError.create(
                "Platform knowledge limit reached. " +
                  e.getMessage
              )
            )
          case e: RuntimeException =>
            Left(
              OperationError.create(
                "Upload failed: " + e.getMessage
              )
            )

  /**
   * Fetches the requested items and imports them one by one, with no progress events. A failed
   * fetch is the only Left once the platform gate has passed; decode and save problems are
   * gathered as error strings inside a Right.
   */
  final def downloadKnowledge(
    request: PlatformKnowledgeDownloadRequest
  ): Either[ImportError, PlatformKnowledgeDownloadResponse] =
    if !isPlatformEnabled then
      Left(ConfigError.create("Platform link is not active"))
    else
      val client = PlatformClient(platformConfigRef.get())
      client.downloadKnowledge(
        request.knowledgeType,
        request.ids
      ) match
        case Failure(e) =>
          Left(
            OperationError.create(
              "Download failed: " + e.getMessage
            )
          )
        case Success(json) =>
          val jsonItems =
            // A reply that is not a JSON array is treated as empty, so the result is Right with
            // zero imported and no errors.
            json.asArray.getOrElse(Vector.empty)
          val errors = ListBuffer[String]()
          var count  = 0
          // Captured once, so every item saved in this batch gets the same value in both of its
          // timestamp fields.
          val now    = Instant.now
          // Provenance shared by every item of this download
          val source =
            KnowledgeSource(
              KnowledgeSourceType.Extracted,
              None,
              None,
              None,
              None
            )

          // Each element has exactly one outcome: a decode error, a save error or a successful
          // save that raises count. A bad element never stops the loop.
          for item <- jsonItems do
            KnowledgeJsonCodec.decodeKnowledgeItem(item) match
              case Left(err) =>
                errors +=
                  (s"Failed to decode knowledge item: " +
                    err)
              case Right(parsed) =>
                parsed match
                  case SkillItem(skill) =>
                    // A fresh UUID replaces the downloaded skill's own id, so downloading the same
                    // item twice gives two distinct ids. The same holds for antipatterns and
                    // entities below.
                    val id = UUID.randomUUID().toString
                    val importedSkill = unnamed.Skill(
                      id,
                      skill.version,
                      skill.name,
                      skill.description,
                      skill.category,
                      skill.modelTags,
                      source,
                      now,
                      now,
                      skill.triggerConditions,
                      skill.keywords,
                      skill.requiredInstruments,
                      skill.embedding,
                      skill.embeddingModel,
                      skill.guidance,
                      skill.examples,
                      skill.effectivenessScore,
                      skill.status,
                      skill.supersededBy,
                      skill.scope,
                      skill.usageCount,
                      skill.lastUsed,
                      skill.sourceActivityId,
                      skill.sourceLanguage
                    )
                    // indexItem runs only after the save succeeds, so the id it is given always
                    // belongs to a stored record. A failed save adds an error and leaves count
                    // unchanged.
                    knowledgeStore.saveSkill(importedSkill) match
                      case Failure(e) =>
                        errors += (
                          s"Failed to save skill " +
                            s"'${skill.name}': " +
                            e.getMessage
                        )
                      case Success(_) =>
                        count += 1
                        indexItem(
                          id,
                          KnowledgeType.Skill,
                          skill.name,
                          importedSkill
                        )(using ec)
                  case AntipatternItem(ap) =>
                    val id = UUID.randomUUID().toString
                    val importedAntipattern = unnamed.Antipattern(
                      id,
                      ap.version,
                      ap.name,
                      ap.description,
                      ap.category,
                      ap.modelTags,
                      source,
                      now,
                      now,
                      ap.indicators,
                      ap.keywords,
                      ap.embedding,
                      ap.embeddingModel,
                      ap.severity,
                      ap.consequence,
                      ap.mitigation,
                      ap.detectionRate,
                      ap.falsePositiveRate,
                      ap.status,
                      ap.supersededBy,
                      ap.scope,
                      ap.usageCount,
                      ap.lastUsed,
                      ap.sourceActivityId,
                      ap.sourceLanguage
                    )
                    // Same save, count and index sequence as for skills, keyed on the
                    // antipattern's name in messages.
                    knowledgeStore.saveAntipattern(importedAntipattern) match
                      case Failure(e) =>
                        errors += (
                          s"Failed to save antipattern " +
                            s"'${ap.name}': " +
                            e.getMessage
                        )
                      case Success(_) =>
                        count += 1
                        indexItem(
                          id,
                          KnowledgeType.Antipattern,
                          ap.name,
                          importedAntipattern
                        )(using ec)
                  case EntityItem(entity) =>
                    val id = UUID.randomUUID().toString
                    val importedEntity = unnamed.KnowledgeEntity(
                      id,
                      entity.version,
                      entity.entityType,
                      entity.name,
                      entity.aliases,
                      entity.statements,
                      entity.embedding,
                      entity.embeddingModel,
                      source,
                      entity.scope,
                      entity.status,
                      entity.supersededBy,
                      now,
                      now,
                      entity.usageCount,
                      entity.lastUsed,
                      entity.sourceActivityId,
                      entity.sourceLanguage
                    )
                    // Same sequence again for entities; note the entity constructor takes source
                    // before its timestamps, unlike the skill and antipattern ones.
                    knowledgeStore.saveEntity(importedEntity) match
                      case Failure(e) =>
                        errors += (
                          s"Failed to save entity " +
                            s"'${entity.name}': " +
                            e.getMessage
                        )
                      case Success(_) =>
                        count += 1
                        indexItem(
                          id,
                          KnowledgeType.Entity,
                          entity.name,
                          importedEntity
                        )(using ec)

          Right(
            PlatformKnowledgeDownloadResponse(
              imported = count,
              errors = errors.toList
            )
          )

  /**
   * Imports the platform's shared knowledge for the current account and reports each phase to
   * progressListener under one importId. It needs account info as well as an active platform, and
   * both checks run before any event is emitted.
   */
  final def downloadSharedKnowledge(
    request: PlatformSharedKnowledgeDownloadRequest
  ): Either[ImportError, PlatformKnowledgeDownloadResponse] =
    if !isPlatformEnabled then
      Left(ConfigError.create("Platform link is not active"))
    else
      val accountInfo = accountInfoRef.get()
      accountInfo match
        case None =>
          Left(
            ConfigError.create(
              "Account information not available"
            )
          )
        case Some(info) =>
          // The plan slug maps to cumulative tiers: "premium" gives basic, professional and
          // premium; "professional" gives the first two; any other slug, including an empty one,
          // gives only basic.
          val entitlement = info.plan.slug
          val accessibleTiers: List[String] =
            entitlement match
              case "professional" =>
                List("basic", "professional")
              case "premium" =>
                List("basic", "professional", "premium")
              case _ => List("basic")

          logger.info(
            "Downloading shared knowledge for plan '{}', " +
              "accessible tiers: {}",
            entitlement,
            accessibleTiers
          )

          // Event order is Started with stage Downloading, then either Error on a failed fetch or
          // Importing followed by Completed. A failed fetch therefore never produces a Completed
          // event.
          val importId = UUID.randomUUID().toString
          reportProgress(
            KnowledgeImportEvent(
              importId = importId,
              kind = ProgressKind.PlatformShared,
              status = ProgressStatus.Started,
              stage = Some(ProgressStage.Downloading)
            )
          )

          val client = PlatformClient(platformConfigRef.get())

          client.downloadSharedKnowledge(
            request.knowledgeType
          ) match
            case Failure(e) =>
              reportProgress(
                KnowledgeImportEvent(
                  importId = importId,
                  kind = ProgressKind.PlatformShared,
                  status = ProgressStatus.Error,
                  message = Some(
                    "Download failed: " + e.getMessage
                  )
                )
              )
              Left(
                OperationError.create(
                  "Download failed: " + e.getMessage
                )
              )
            // Import loop and counting rules are identical to downloadKnowledge; only the progress
            // events around it differ.
            case Success(json) =>
              val jsonItems =
                json.asArray.getOrElse(Vector.empty)
              val errors = ListBuffer[String]()
              var count  = 0
              val now    = Instant.now
              val source =
                KnowledgeSource(
                  KnowledgeSourceType.Extracted,
                  None,
                  None,
                  None,
                  None
                )

              // total is the raw array size, so it includes elements that will later fail to
              // decode.
              reportProgress(
                KnowledgeImportEvent(
                  importId = importId,
                  kind = ProgressKind.PlatformShared,
                  status = ProgressStatus.Importing,
                  stage = Some(ProgressStage.Importing),
                  total = Some(jsonItems.size)
                )
              )

              // Progress is reported only before and after this loop, never per item, so a
              // listener sees no movement while items are being saved.
              for item <- jsonItems do
                KnowledgeJsonCodec.decodeKnowledgeItem(
                  item
                ) match
                  case Left(err) =>
                    errors +=
                      (s"Failed to decode knowledge " +
                        s"item: " + err)
                  case Right(parsed) =>
                    parsed match
                      case SkillItem(skill) =>
                        val id = UUID.randomUUID().toString
                        val importedSkill =
                          unnamed.Skill(
                            id,
                            skill.version,
                            skill.name,
                            skill.description,
                            skill.category,
                            skill.modelTags,
                            source,
                            now,
                            now,
                            skill.triggerConditions,
                            skill.keywords,
                            skill.requiredInstruments,
                            skill.embedding,
                            skill.embeddingModel,
                            skill.guidance,
                            skill.examples,
                            skill.effectivenessScore,
                            skill.status,
                            skill.supersededBy,
                            skill.scope,
                            skill.usageCount,
                            skill.lastUsed,
                            skill.sourceActivityId,
                            skill.sourceLanguage
                          )
                        knowledgeStore.saveSkill(
                          importedSkill
                        ) match
                          case Failure(e) =>
                            errors += (
                              s"Failed to save skill " +
                                s"'${skill.name}': " +
                                e.getMessage
                            )
                          case Success(_) =>
                            count += 1
                            indexItem(
                              id,
                              KnowledgeType.Skill,
                              skill.name,
                              importedSkill
                            )(using ec)
                      case AntipatternItem(ap) =>
                        val id = UUID.randomUUID().toString
                        val importedAntipattern =
                          unnamed.Antipattern(
                            id,
                            ap.version,
                            ap.name,
                            ap.description,
                            ap.category,
                            ap.modelTags,
                            source,
                            now,
                            now,
                            ap.indicators,
                            ap.keywords,
                            ap.embedding,
                            ap.embeddingModel,
                            ap.severity,
                            ap.consequence,
                            ap.mitigation,
                            ap.detectionRate,
                            ap.falsePositiveRate,
                            ap.status,
                            ap.supersededBy,
                            ap.scope,
                            ap.usageCount,
                            ap.lastUsed,
                            ap.sourceActivityId,
                            ap.sourceLanguage
                          )
                        knowledgeStore.saveAntipattern(
                          importedAntipattern
                        ) match
                          case Failure(e) =>
                            errors += (
                              s"Failed to save " +
                                s"antipattern " +
                                s"'${ap.name}': " +
                                e.getMessage
                            )
                          case Success(_) =>
                            count += 1
                            indexItem(
                              id,
                              KnowledgeType.Antipattern,
                              ap.name,
                              importedAntipattern
                            )(using ec)
                      case EntityItem(entity) =>
                        val id = UUID.randomUUID().toString
                        val importedEntity =
                          unnamed.KnowledgeEntity(
                            id,
                            entity.version,
                            entity.entityType,
                            entity.name,
                            entity.aliases,
                            entity.statements,
                            entity.embedding,
                            entity.embeddingModel,
                            source,
                            entity.scope,
                            entity.status,
                            entity.supersededBy,
                            now,
                            now,
                            entity.usageCount,
                            entity.lastUsed,
                            entity.sourceActivityId,
                            entity.sourceLanguage
                          )
                        knowledgeStore.saveEntity(
                          importedEntity
                        ) match
                          case Failure(e) =>
                            errors += (
                              s"Failed to save " +
                                s"entity " +
                                s"'${entity.name}': " +
                                e.getMessage
                            )
                          case Success(_) =>
                            count += 1
                            indexItem(
                              id,
                              KnowledgeType.Entity,
                              entity.name,
                              importedEntity
                            )(using ec)

              // Because every element ends in exactly one of the three outcomes, imported plus
              // failed always equals total. Example: 5 elements with one decode failure and one
              // save failure give total 5, imported 3, failed 2.
              reportProgress(
                KnowledgeImportEvent(
                  importId = importId,
                  kind = ProgressKind.PlatformShared,
                  status = ProgressStatus.Completed,
                  total = Some(jsonItems.size),
                  imported = Some(count),
                  failed = Some(errors.size)
                )
              )

              Right(
                PlatformKnowledgeDownloadResponse(
                  imported = count,
                  errors = errors.toList
                )
              )

  /**
   * Logs the event and forwards it to progressListener, catching any Exception it throws so that a
   * faulty listener cannot abort an import or turn its result into an error. The listener's
   * message goes only to debug; warn gets a fixed text. Throwables that are not Exceptions still
   * propagate.
   */
  private def reportProgress(progress: KnowledgeImportEvent): Unit =
    logger.debug(
      "Knowledge import {} progress: kind={} status={} stage={}",
      progress.importId,
      progress.kind,
      progress.status,
      progress.stage.getOrElse("-")
    )
    try progressListener(progress)
    catch
      case error: Exception =>
        logger.debug(
          "Knowledge import progress listener failed for import {}: {}",
          progress.importId,
          error.getMessage
        )
        logger.warn(
          "Knowledge import progress listener failed"
        )

  /**
   * Hands a saved item to KnowledgeImportIndexer, but only when both an embedding service and an
   * indexer are configured; nlpService is passed on whether present or not. The item is typed Any,
   * so the match below narrows it to the three knowledge types.
   */
  private def indexItem(
    id: String,
    kind: KnowledgeType,
    name: String,
    item: Any
  )(using ExecutionContext): Unit =
    (embeddingService, knowledgeIndexer) match
      case (Some(embedder), Some(indexer)) =>
        item match
          case knowledgeItem: (unnamed.Skill | unnamed.Antipattern |
                unnamed.KnowledgeEntity) =>
            KnowledgeImportIndexer.indexImportedEmbedding(
              id,
              kind,
              name,
              knowledgeItem,
              knowledgeStore,
              embedder,
              indexer,
              nlpService
            )
          // Not reached from this class's own callers, which always pass one of the three
          // knowledge types; any other value is logged and not indexed.
          case other =>
            logger.warn(
              "Unknown knowledge item type for " +
                "embedding: {}",
              other.getClass.getName
            )
      // Without both an embedder and an indexer, indexing is skipped silently, and the item stays
      // saved but unembedded.
      case _ =>

  /**
   * Reports whether the platform link is usable and the account's tier, without any network call.
   * Works even when the platform is disabled, unlike the other public methods.
   */
  final def getSyncStatus: PlatformKnowledgeStatusResponse =
    val config      = platformConfigRef.get()
    val accountInfo = accountInfoRef.get()
    // An empty plan slug becomes None, so a blank tier is never shown as a real value. Missing
    // account info also gives None.
    val tier = accountInfo.flatMap { info =>
      Some(info.plan.slug).filter(_.nonEmpty)
    }
    // Same rule as isPlatformEnabled, but computed from this method's own snapshot, so active
    // always matches the enabled and key flags it returns.
    val active = config.enabled && config.apiKey.isDefined
    PlatformKnowledgeStatusResponse(
      active,
      config.apiKey.isDefined,
      config.enabled,
      tier
    )

  /**
   * Both conditions are required: a key present with the link disabled, or the link enabled
   * without a key, counts as inactive.
   */
  private def isPlatformEnabled: Boolean =
    val platformConfig = platformConfigRef.get()
    platformConfig.enabled && platformConfig.apiKey.isDefined

end PlatformKnowledgeSync
