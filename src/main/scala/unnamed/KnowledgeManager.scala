/*
 * Serves knowledge-base requests for skills, antipatterns and entities as a typed Pekko actor over
 * a KnowledgeSchema store. Quick store operations such as list, get, save, delete and stats answer
 * the caller inside the handler. Slow work (LLM calls, embeddings, audits, rebuilds) is started as
 * a future, and pipeToSelf turns its outcome into a follow-up message. That message carries the
 * caller's reply ref, and its handler sends the final answer. The optional collaborators passed to
 * create decide which operations can run. A missing one yields a ConfigurationError or a simpler
 * path without it, and failures inside the behavior cause a supervised restart.
 */
package unnamed

import unnamed.given

import java.time.Instant

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}

import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.{ActorRef, Behavior, SupervisorStrategy}
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}

import hefty.core.cognition.CognitionProvider
import unnamed.KnowledgeProtocol.*
import unnamed.UsageSinks.UserUsageSink
import unnamed.KnowledgeProtocol.KnowledgeResolution.{ResolvedAntipattern, ResolvedEntity, ResolvedSkill}

/** Knowledge manager actor.
  *
  * Messages are processed sequentially through the actor's mailbox. Long-running work
  * (embeddings, LLM calls) runs in futures whose results are piped back as protocol
  * messages.
  */
object KnowledgeManager extends LazyLogging:

  /** Maximum number of pinned knowledge items. */
  val MaxPinnedKnowledgeItems = 20

  /**
   * Builds the supervised behavior. Only usage is required. A None cognition provider turns LLM
   * consolidation into KnowledgeBuilder's own merge and makes dedup and refine fail. A None
   * indexer or embedding service disables rebuilds, the confirm steps and re-embedding.
   * conversations is only forwarded to the embedding rebuild.
   */
  def create(
      schema: KnowledgeSchema,
      config: KnowledgeConfig,
      cognition: Option[CognitionProvider],
      indexer: Option[ImportGateway],
      embeddings: Option[EmbeddingService],
      conversations: Option[ConversationStore],
      model: Option[ModelLoader],
      usage: UserUsageSink
  ): Behavior[KnowledgeMessage] =
    // The restart policy at the end wraps the whole setup block, so a restart runs setup again,
    // including the startup logs and the summary build.
    Behaviors
      .supervise(
        Behaviors.setup[KnowledgeMessage] { context =>
          // Runs once per start or restart, not once per message.
          logger.info(
            s"KnowledgeManager started with config: matchThreshold=${config.matchThreshold}, maxMatchedItems=${config.maxMatchedItems}"
          )
          // The summary is built here only to log counts at startup. GetStats builds a fresh one
          // on each request.
          val stats = schema.buildSummary
          logger.debug(
            s"Loaded ${stats.activeSkills} active skills and ${stats.activeAntipatterns} active antipatterns"
          )

          // One handler for every message type. Each branch returns Behaviors.same, so the actor
          // keeps no state between messages, and everything it needs lives in the schema or in the
          // messages themselves.
          Behaviors.receiveMessage[KnowledgeMessage] { message =>
            // Gives the futures built in handlers, such as the map over the audit report, the
            // actor's dispatcher as their execution context.
            given ExecutionContext = context.executionContext

            // Store calls inside a branch block the mailbox until they return. Only work handed to
            // pipeToSelf lets other messages through meanwhile.
            message match
              // -- List --
              case ListKnowledge(kind, status, query, limit, offset, ref) =>
                // A Skill kind and no kind share one branch. The kind.isEmpty checks inside it
                // decide whether antipatterns and entities are added.
                kind match
                  // The status text is matched against KnowledgeStatus names ignoring case. An
                  // unrecognized name gives None, the same as giving no status.
                  case Some(KnowledgeType.Antipattern) =>
                    val parsedStatus = status.flatMap(name => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(name)))
                    val (items, total) = schema.listAntipatterns(parsedStatus, query, None, limit, offset)
                    ref ! KnowledgeListResponse.create(items.map(KnowledgeItemSummary.fromAntipattern), total)
                  // For entities, query is not free text: it is parsed as an EntityType. A query
                  // that does not parse becomes None.
                  case Some(KnowledgeType.Entity) =>
                    val parsedStatus = status.flatMap(name => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(name)))
                    val entityType = query.flatMap(EntityType.parseOption)
                    val (items, total) = schema.listEntities(parsedStatus, entityType, limit, offset)
                    ref ! KnowledgeListResponse.create(items.map(KnowledgeItemSummary.fromEntity), total)
                  // Each list is fetched with the same limit and offset, and the merged list is
                  // then cut to limit. Example: limit 10, offset 0, 4 skills, 10 of 25
                  // antipatterns and 3 entities give 17 items. The reply holds the 4 skills and 6
                  // antipatterns, with total 4 + 25 + 3 = 32.
                  case Some(KnowledgeType.Skill) | None =>
                    // With no kind, query serves as search text for skills and antipatterns and as
                    // an entity type for entities.
                    val parsedStatus = status.flatMap(name => KnowledgeStatus.values.find(_.toString.equalsIgnoreCase(name)))
                    val (skills, skillTotal) = schema.listSkills(parsedStatus, query, limit, offset)
                    val (antipatterns, antipatternTotal) =
                      if kind.isEmpty then schema.listAntipatterns(parsedStatus, query, None, limit, offset)
                      else (Nil, 0)
                    val (entities, entityTotal) =
                      if kind.isEmpty then
                        schema.listEntities(parsedStatus, query.flatMap(EntityType.parseOption), limit, offset)
                      else (Nil, 0)
                    val combined =
                      skills.map(KnowledgeItemSummary.fromSkill) ++
                        antipatterns.map(KnowledgeItemSummary.fromAntipattern) ++
                        entities.map(KnowledgeItemSummary.fromEntity)
                    // Because offset is applied to each list on its own, paging with no kind does
                    // not step through one combined ordering.
                    ref ! KnowledgeListResponse.create(combined.take(limit), skillTotal + antipatternTotal + entityTotal)
                  // Any other knowledge type answers with an empty list and a zero total instead
                  // of failing.
                  case _ =>
                    ref ! KnowledgeListResponse.create(List.empty, 0)
                Behaviors.same

              // -- Get --
              case GetKnowledge(id, ref) =>
                // Resolves the id across skills, antipatterns and entities. Only entities also
                // load their documents.
                val resolved = KnowledgeResolution.resolve(schema, id)
                // The reply is an Either, so a missing id reaches the caller as ItemNotFound
                // rather than as an exception.
                val result = resolved match
                  case Some(ResolvedSkill(skill)) =>
                    Right(KnowledgeGetResponse(KnowledgeItemDetail.fromSkill(skill)))
                  case Some(ResolvedAntipattern(antipattern)) =>
                    Right(KnowledgeGetResponse(KnowledgeItemDetail.fromAntipattern(antipattern)))
                  case Some(ResolvedEntity(entity)) =>
                    // Documents are looked up by the resolved entity's own id, not by the
                    // requested id.
                    val entityDocuments = schema.listEntityDocs(entity.id)
                    Right(KnowledgeGetResponse(KnowledgeItemDetail.fromEntity(entity, entityDocuments)))
                  // An id that none of the three resolvers knows ends here.
                  case None => Left(KnowledgeError.ItemNotFound(id))
                ref ! result
                Behaviors.same

              // -- Save: Skill --
              case SaveExtractedSkill(data, traceId, modelId, provider, ref) =>
                // One timestamp serves as both createdAt and updatedAt.
                val now = Instant.now()
                // A new extracted skill starts at version 1, with effectiveness 0.5 and usage 0, and
                // its source names the trace it came from.
                val skill = Skill(
                  id = TokenUtils.newUlid(),
                  version = 1,
                  name = data.name,
                  description = data.description,
                  category = data.category,
                  modelTags = List(ModelTag.newDefaultModelTag(modelId, provider)),
                  source = KnowledgeSource.extracted(traceId),
                  createdAt = now,
                  updatedAt = now,
                  triggerConditions = data.triggerConditions,
                  keywords = List.empty,
                  requiredInstruments = data.requiredInstruments,
                  embedding = None,
                  embeddingModel = None,
                  guidance = data.guidance,
                  examples = List.empty,
                  effectivenessScore = 0.5f,
                  status = KnowledgeStatus.Active,
                  supersededBy = None,
                  usageCount = 0
                )
                // A failed save replies with the raw Throwable in Left, not with a KnowledgeError.
                schema.saveSkill(skill) match
                  case Success(_) =>
                    logger.info(s"Saved extracted skill: ${skill.name} (${skill.id})")
                    ref ! Right(skill)
                  case Failure(e) =>
                    logger.error(s"Failed to save skill: ${e.getMessage}")
                    ref ! Left(e)
                // The stored skill has no embedding yet, because this path never calls the
                // embedding service or the indexer.
                Behaviors.same

              // -- Save: Antipattern --
              case SaveExtractedAntipattern(data, traceId, modelId, provider, ref) =>
                // Timestamps follow the same rule as for skills: one instant for both fields.
                val now = Instant.now()
                // A new antipattern starts with detection rate 0.5 and false-positive rate 0.1, and
                // its source names the trace it came from.
                val antipattern = Antipattern(
                  id = TokenUtils.newUlid(),
                  version = 1,
                  name = data.name,
                  description = data.description,
                  category = data.category,
                  modelTags = List(ModelTag.newDefaultModelTag(modelId, provider)),
                  source = KnowledgeSource.extracted(traceId),
                  createdAt = now,
                  updatedAt = now,
                  indicators = data.indicators,
                  embedding = None,
                  embeddingModel = None,
                  severity = data.severity,
                  consequence = data.consequence,
                  mitigation = data.mitigation,
                  detectionRate = 0.5f,
                  falsePositiveRate = 0.1f,
                  status = KnowledgeStatus.Active,
                  supersededBy = None,
                  usageCount = 0
                )
                // The reply carries the full saved antipattern on success and the raw Throwable on
                // failure.
                schema.saveAntipattern(antipattern) match
                  case Success(_) =>
                    logger.info(s"Saved extracted antipattern: ${antipattern.name} (${antipattern.id})")
                    ref ! Right(antipattern)
                  case Failure(e) =>
                    logger.error(s"Failed to save antipattern: ${e.getMessage}")
                    ref ! Left(e)
                Behaviors.same

              // -- Stats --
              case GetStats(ref) =>
                // Computed on each request, so it reflects every change made earlier in the
                // mailbox.
                ref ! schema.buildSummary
                Behaviors.same

              // -- Delete --
              case DeleteKnowledge(ids, ref) =>
                // A plain var works here because the handler runs inside one message, with no
                // concurrent access.
                var deleted = 0
                val errors = scala.collection.mutable.ListBuffer.empty[String]
                // Each id is tried against all three stores in turn, without first knowing which
                // kind it belongs to.
                ids.foreach { id =>
                  val t1 = schema.skills.tryDeleteById(id)
                  val t2 = schema.antipatterns.tryDelete(id)
                  val t3 = schema.entities.tryDeleteEntity(id)
                  // An id counts as deleted if any store reports true. A Failure or false from a
                  // store counts the same as not found, and an id deleted nowhere adds one error
                  // line. Example: ids A and B, where only A exists as a skill, give deleted 1 and
                  // one error for B.
                  if t1.toOption.contains(true) || t2.toOption.contains(true) || t3.toOption.contains(true) then
                    // The index entry is dropped only for ids that some store actually deleted.
                    indexer.foreach(_.discard(id))
                    deleted += 1
                  else errors += s"Failed to delete item: $id"
                }
                logger.info(s"Deleted $deleted knowledge items, ${errors.size} errors")
                ref ! KnowledgeDeleteResponse(deleted, errors.toList)
                Behaviors.same

              // -- Consolidate proposal --
              case ConsolidateKnowledge(items, ref, publicKey, lang) =>
                // Ids that yield no entry are left out, so the size check counts found items, not
                // requested ones.
                val entries = KnowledgeBuilder.buildEntries(schema, items)
                // Merging needs at least two sources. A single match or none is rejected before
                // any LLM call.
                if entries.size < 2 then
                  ref ! Left(KnowledgeError.OperationFailed("Not enough items found"))
                else
                  cognition match
                    case Some(provider) =>
                      // The LLM call runs off the mailbox. Its outcome comes back as a
                      // ConsolidateLlmResult holding the same reply ref.
                      context.pipeToSelf(
                        provider.extractJson[LlmConsolidationResponse](
                          ConsolidationPrompt.buildConsolidationPrompt(entries, lang),
                          "consolidation"
                        )
                      ) {
                        // Usage is charged to the request's public key when one is given, else to
                        // the configured one.
                        case Success((response, usageRecord)) =>
                          KnowledgeUsageWriter.recordKnowledgeUsage(usageFor(usage, publicKey), "knowledge consolidation")(usageRecord)
                          ConsolidateLlmResult(Right(response), ref)
                        // A failed call is still recorded as a lost call for usage, and only the
                        // message text travels on.
                        case Failure(e) =>
                          KnowledgeUsageWriter.recordLostCalls(usageFor(usage, publicKey), "knowledge consolidation", e)
                          ConsolidateLlmResult(Left(e.getMessage), ref)
                      }
                    // Without an LLM provider, the proposal comes straight from KnowledgeBuilder,
                    // and the reply is sent right away.
                    case None =>
                      val proposal = KnowledgeBuilder.consolidate(entries)
                      ref ! Right(KnowledgeConsolidateResponse(proposal))
                Behaviors.same

              // Second half of the LLM consolidation. It turns the parsed LLM answer into the
              // proposal shape that the caller later sends back to confirm.
              case ConsolidateLlmResult(result, ref) =>
                result match
                  case Right(response) =>
                    // knowledgeType is always set on this path, so the confirm step uses the LLM's
                    // choice instead of the default kind.
                    val proposal = ConsolidationProposal(
                      response.name, response.description, response.category,
                      response.guidance, Some(response.knowledgeType)
                    )
                    ref ! Right(KnowledgeConsolidateResponse(proposal))
                  // Errors reach the caller as OperationFailed with the LLM's message embedded.
                  case Left(msg) =>
                    logger.warn(s"LLM consolidation failed: $msg")
                    ref ! Left(KnowledgeError.OperationFailed(s"LLM consolidation failed: $msg"))
                Behaviors.same

              // -- Consolidate confirm --
              case ConsolidateKnowledgeConfirm(items, proposal, ref) =>
                // The new item's id and timestamp are fixed once, so the save, the superseding and
                // the later embedding all refer to the same id.
                val now = Instant.now()
                val id = TokenUtils.newUlid()
                // A proposal without a type is saved as a skill.
                val kind = proposal.knowledgeType.getOrElse("skill")
                // Nothing is superseded or removed from the index unless this save succeeds.
                KnowledgeBuilder.saveKnowledge(schema, id, kind, proposal, items, now) match
                  case Success(_) =>
                    // The source items are pointed at the new id only after that id exists in the
                    // store, then their index entries are dropped.
                    EmbeddingRebuilder.supersedeAll(schema, items, id, now)
                    items.foreach(itemId => indexer.foreach(_.discard(itemId)))
                    // With an embedding service, the reply waits for ConsolidateEmbeddingResult.
                    // Without one, the caller is answered at once and the new item stays
                    // unembedded.
                    embeddings match
                      case Some(service) =>
                        val textToEmbed = KnowledgeFormatter.formatProposal(proposal, model)
                        context.pipeToSelf(
                          service.embed(textToEmbed, Some(proposal.name))
                        ) {
                          case Success(vector) => ConsolidateEmbeddingResult(id, kind, Right(vector), items, ref)
                          case Failure(e)      => ConsolidateEmbeddingResult(id, kind, Left(e.getMessage), items, ref)
                        }
                      case None =>
                        logger.debug("No embedding service \u2014 consolidated item saved without embedding")
                        ref ! Right(KnowledgeConsolidateConfirmResponse(id, items))
                    // Logged right after the embedding request starts, before its outcome is
                    // known.
                    logger.info(s"Consolidated ${items.size} $kind items into $id: ${proposal.name}")
                  case Failure(e) =>
                    logger.error(s"Failed to save consolidated item: ${e.getMessage}")
                    ref ! Left(KnowledgeError.OperationFailed(s"Failed to create consolidated item: ${e.getMessage}"))
                Behaviors.same

              // Every outcome ends in a success reply, because the consolidated item is already
              // saved. Only the indexing step depends on the vector.
              case ConsolidateEmbeddingResult(id, kind, result, itemIds, ref) =>
                result match
                  // An empty vector counts as no embedding and falls through to the next case.
                  case Right(vector) if vector.nonEmpty =>
                    // The item is resolved again to get its stored form and kind, since only the
                    // id and kind text travel in the message.
                    KnowledgeResolution.resolve(schema, id) match
                      case Some(item) =>
                        EmbeddingRebuilder.saveRebuilt(schema, item, vector, embeddings)
                        // The index entry uses the kind of the resolved item, not the kind string
                        // carried in the message.
                        indexer.foreach(_.enqueue(id, item.kind, vector))
                        logger.debug(s"Indexed consolidated $kind $id with embedding (dim=${vector.size})")
                      case None =>
                        logger.debug(s"Consolidated item $id not found for embedding update")
                        // The debug line keeps the id, and the warning leaves it out.
                        logger.warn("Consolidated item not found for embedding update")
                  case Right(_) =>
                    logger.debug(s"Empty embedding for consolidated item $id")
                    logger.warn("Empty embedding for consolidated item")
                  case Left(error) =>
                    logger.debug(s"Failed to generate embedding for consolidated item $id: $error")
                    logger.warn("Failed to generate embedding for consolidated item")
                ref ! Right(KnowledgeConsolidateConfirmResponse(id, itemIds))
                Behaviors.same

              // -- Update --
              case UpdateKnowledge(request, ref) =>
                // The item must resolve before any patch. An unknown id is answered with
                // ItemNotFound.
                KnowledgeResolution.resolve(schema, request.id) match
                  case None =>
                    ref ! Left(KnowledgeError.ItemNotFound(request.id))
                  case Some(resolved) =>
                    // Try catches anything thrown while patching or formatting and turns it into
                    // OperationFailed. Each branch yields whether the patch needs a new embedding,
                    // the text to embed and the name to pass along.
                    Try(resolved match
                      case ResolvedSkill(s) =>
                        val patched = EmbeddingRebuilder.patchSkill(schema, request, s)
                        (EmbeddingRebuilder.hasSkillPatch(request), KnowledgeFormatter.formatSkill(patched, model), patched.name)
                      case ResolvedAntipattern(a) =>
                        val patched = EmbeddingRebuilder.patchAntipattern(schema, request, a)
                        (EmbeddingRebuilder.hasAntipatternPatch(request), KnowledgeFormatter.formatAntipattern(patched, model), patched.name)
                      case ResolvedEntity(e) =>
                        val patched = EmbeddingRebuilder.patchEntity(schema, request, e)
                        (EmbeddingRebuilder.hasEntityPatch(request), KnowledgeFormatter.formatEntity(patched, schema, model), patched.name)
                    ) match
                      // The formatted text is built even when no re-embedding follows.
                      // replyWithEmbedding decides from the flag.
                      case Success((embedded, text, name)) =>
                        replyWithEmbedding(request.id, embedded, text, name, embeddings, context, ref)
                      case Failure(e) =>
                        ref ! Left(KnowledgeError.OperationFailed(s"Failed to update knowledge item: ${e.getMessage}"))
                Behaviors.same

              // Second half of an update that needed a new embedding. The patch has already been
              // applied, so every reply says updated = true, and only reembedded varies.
              case UpdateKnowledgeEmbeddingResult(id, result, ref) =>
                result match
                  case Right(vector) if vector.nonEmpty =>
                    // The item is resolved again because it may have been deleted while the
                    // embedding was computed.
                    KnowledgeResolution.resolve(schema, id) match
                      case Some(item) =>
                        EmbeddingRebuilder.saveRebuilt(schema, item, vector, embeddings)
                        indexer.foreach(_.enqueue(id, item.kind, vector))
                        // reembedded is true only here, with a non-empty vector and a
                        // still-existing item, after the vector is saved and queued for indexing.
                        ref ! Right(KnowledgeUpdateResponse(id = id, updated = true, reembedded = true))
                      case None =>
                        logger.debug(s"Knowledge item $id not found for embedding update (may have been deleted)")
                        logger.warn("Knowledge item not found for embedding update (may have been deleted)")
                        ref ! Right(KnowledgeUpdateResponse(id = id, updated = true, reembedded = false))
                  // An empty vector is treated like a failure, and no save or indexing happens.
                  case Right(_) =>
                    logger.debug(s"Empty embedding for updated item $id")
                    logger.warn("Empty embedding for updated item")
                    ref ! Right(KnowledgeUpdateResponse(id = id, updated = true, reembedded = false))
                  // An embedding error is not passed to the caller. It shows up only as reembedded
                  // = false and in the logs.
                  case Left(error) =>
                    logger.debug(s"Failed to re-embed updated item $id: $error")
                    logger.warn("Failed to re-embed updated item")
                    ref ! Right(KnowledgeUpdateResponse(id = id, updated = true, reembedded = false))
                Behaviors.same

              // -- Rebuild --
              case RebuildEmbeddings(ref) =>
                (indexer, embeddings) match
                  // A full rebuild needs both the indexer and the embedding service. Its result
                  // comes back as RebuildEmbeddingsResult.
                  case (Some(ix), Some(emb)) =>
                    context.pipeToSelf(
                      EmbeddingRebuilder.rebuildAll(schema, ix, emb, conversations, model)
                    ) {
                      case Success(response) => RebuildEmbeddingsResult(Right(response), ref)
                      case Failure(e)        => RebuildEmbeddingsResult(Left(e.getMessage), ref)
                    }
                  // Also matches when both are missing, since it is checked before the next case.
                  case (None, _) =>
                    ref ! Left(KnowledgeError.ConfigurationError("Rebuild requires indexer and embedding service"))
                  case (_, None) =>
                    ref ! Left(KnowledgeError.ConfigurationError("Rebuild requires indexer and embedding service"))
                Behaviors.same

              // Only maps the outcome: success passes through unchanged, and a failure message
              // becomes OperationFailed.
              case RebuildEmbeddingsResult(result, ref) =>
                result match
                  case Right(response) => ref ! Right(response)
                  case Left(msg) =>
                    logger.warn(s"Rebuild embeddings failed: $msg")
                    ref ! Left(KnowledgeError.OperationFailed(s"Rebuild failed: $msg"))
                Behaviors.same

              // -- Consolidation --
              case FindConsolidationCandidates(ref) =>
                // Runs the same audit as ImprovementAudit, but keeps only the duplicate clusters
                // from the report.
                context.pipeToSelf(
                  KnowledgeAuditor
                    .audit(schema, indexer, embeddings, config.improvementConfig, model)
                    .map(report => KnowledgeConsolidationSuggestionsResponse(report.duplicateClusters))
                ) {
                  // The shared PipedResult message carries the operation name, which prefixes any
                  // error the caller sees.
                  case Success(suggestions) => PipedResult(Right(suggestions), ref, "Consolidation search")
                  case Failure(e)           => PipedResult(Left(e.getMessage), ref, "Consolidation search")
                }
                Behaviors.same

              // -- Improvement --
              case ImprovementAudit(ref) =>
                // The full audit report goes back to the caller. Missing collaborators are passed
                // on to the auditor as None.
                context.pipeToSelf(KnowledgeAuditor.audit(schema, indexer, embeddings, config.improvementConfig, model)) {
                  case Success(report) => PipedResult(Right(report), ref, "Audit")
                  case Failure(e)      => PipedResult(Left(e.getMessage), ref, "Audit")
                }
                Behaviors.same

              case ImprovementEnrich(items, ref, publicKey, lang) =>
                (indexer, embeddings, cognition) match
                  // Keyword enrichment needs all three collaborators. If any one is missing, the
                  // caller gets a ConfigurationError and no work starts.
                  case (Some(ix), Some(emb), Some(provider)) =>
                    context.pipeToSelf(
                      KnowledgeAuditor.enrichKeywords(
                        items, schema, ix, emb, provider, config.improvementConfig, model, usageFor(usage, publicKey), lang
                      )
                    ) {
                      case Success(response) => PipedResult(Right(response), ref, "Enrich")
                      case Failure(e)        => PipedResult(Left(e.getMessage), ref, "Enrich")
                    }
                  case _ =>
                    ref ! Left(KnowledgeError.ConfigurationError("Enrich requires indexer, embedding service, and LLM provider"))
                Behaviors.same

              // First step of dedup: the LLM builds proposals, and nothing is indexed yet. The
              // confirm message applies them.
              case ImprovementDedup(items, ref, publicKey, lang) =>
                cognition match
                  case Some(provider) =>
                    context.pipeToSelf(
                      KnowledgeAuditor.applyDedup(items, schema, provider, config.improvementConfig, model, usageFor(usage, publicKey), lang)
                    ) {
                      case Success(response) => PipedResult(Right(response), ref, "Dedup")
                      case Failure(e)        => PipedResult(Left(e.getMessage), ref, "Dedup")
                    }
                  case None =>
                    ref ! Left(KnowledgeError.ConfigurationError("Dedup requires LLM provider"))
                Behaviors.same

              // Applying dedup proposals needs the indexer and the embedding service but no LLM.
              case ImprovementDedupConfirm(proposals, ref) =>
                (indexer, embeddings) match
                  case (Some(ix), Some(emb)) =>
                    context.pipeToSelf(
                      KnowledgeAuditor.applyDedupNow(proposals, schema, ix, emb, model)
                    ) {
                      case Success(response) => PipedResult(Right(response), ref, "Dedup confirm")
                      case Failure(e)        => PipedResult(Left(e.getMessage), ref, "Dedup confirm")
                    }
                  case _ =>
                    ref ! Left(KnowledgeError.ConfigurationError("Dedup confirm requires indexer and embedding service"))
                Behaviors.same

              // First step of refinement, LLM only. Its result is what the caller sends back with
              // ImprovementRefineConfirm.
              case ImprovementRefine(items, ref, publicKey, lang) =>
                cognition match
                  case Some(provider) =>
                    context.pipeToSelf(
                      KnowledgeAuditor.refineItems(items, schema, provider, config.improvementConfig, model, usageFor(usage, publicKey), lang)
                    ) {
                      case Success(response) => PipedResult(Right(response), ref, "Refine")
                      case Failure(e)        => PipedResult(Left(e.getMessage), ref, "Refine")
                    }
                  case None =>
                    ref ! Left(KnowledgeError.ConfigurationError("Refine requires LLM provider"))
                Behaviors.same

              // Applies a confirmed refinement. This needs the indexer and the embedding service.
              case ImprovementRefineConfirm(items, refinement, ref) =>
                (indexer, embeddings) match
                  case (Some(ix), Some(emb)) =>
                    context.pipeToSelf(
                      KnowledgeAuditor.applyRefineNow(items, refinement, schema, ix, emb, model)
                    ) {
                      case Success(response) => PipedResult(Right(response), ref, "Refine confirm")
                      case Failure(e)        => PipedResult(Left(e.getMessage), ref, "Refine confirm")
                    }
                  case _ =>
                    ref ! Left(KnowledgeError.ConfigurationError("Refine confirm requires indexer and embedding service"))
                Behaviors.same

              // -- Piped result --
              case PipedResult(result, replyTo, operationName) =>
                result match
                  case Right(value) => replyTo ! Right(value)
                  case Left(msg) =>
                    // The detailed failure goes to debug, while the warning stays generic.
                    logger.debug(s"Improvement $operationName failed: $msg")
                    logger.warn("Improvement operation failed")
                    replyTo ! Left(KnowledgeError.OperationFailed(s"$operationName failed: $msg"))
                Behaviors.same
          }
        }
      )
      .onFailure(
        SupervisorStrategy.restart
          .withLimit(maxNrOfRetries = 5, withinTimeRange = java.time.Duration.ofMinutes(1))
          .withLoggingEnabled(true)
      )

  // ── Helpers ──

  /** A skill as a resolved knowledge item. */
  def toSkillItem(skill: Skill): ResolvedItem = KnowledgeResolution.ResolvedSkill(skill)

  /** The skill whose name equals the given one (ignoring case), among the full-text matches. */
  def findSkillByName(schema: KnowledgeSchema, name: String): Option[ResolvedItem] =
    // Only the top 20 full-text hits are checked. The iterator is lazy, so stored skills are
    // loaded one by one until the first exact name match, and a skill ranked below 20 is not
    // found.
    schema.searchSkills(name, 20).iterator
      .flatMap((id, _) => schema.findSkill(id))
      .find(_.name.equalsIgnoreCase(name))
      .map(toSkillItem)

  /** The antipattern with the given id, else the one whose name equals it (ignoring case). */
  def findAntipatternByName(schema: KnowledgeSchema, name: String): Option[ResolvedItem] =
    // The text is first tried as an id. Only if no antipattern has that id does the search by name
    // begin, within the top 20 hits.
    schema.findAntipattern(name)
      .orElse(
        schema.searchAntipatterns(name, 20).iterator
          .flatMap((id, _) => schema.findAntipattern(id))
          .find(_.name.equalsIgnoreCase(name))
      )
      .map(KnowledgeResolution.ResolvedAntipattern(_))

  /** Usage sink for one request; the request's public key wins over the configured one. */
  private def usageFor(usage: UserUsageSink, publicKey: Option[String]): UserUsageSink =
    // Example: a request key of Some(k) replaces the configured key, while None keeps the
    // configured key. Every other field of the sink is kept by copy.
    usage.copy(publicKey = publicKey.orElse(usage.publicKey))

  // ── Embedding flow helper ──

  private def replyWithEmbedding(
      id: String,
      embedded: Boolean,
      text: String,
      name: String,
      embeddings: Option[EmbeddingService],
      context: ActorContext[KnowledgeMessage],
      ref: ActorRef[Either[KnowledgeError, KnowledgeUpdateResponse]]
  ): Unit =
    // When the patch touched nothing that affects the embedding, the update is answered at once
    // with reembedded = false.
    if !embedded then
      ref ! Right(KnowledgeUpdateResponse(id = id, updated = true, reembedded = false))
    else
      embeddings match
        case Some(service) =>
          // The execution context is set up here because this helper runs outside the receive
          // block, which provides its own.
          given ExecutionContext = context.executionContext
          // Completion comes back as UpdateKnowledgeEmbeddingResult. That handler, not this
          // helper, sends the final reply.
          context.pipeToSelf(
            service.embed(text, Some(name))
          ) {
            case Success(vector) => UpdateKnowledgeEmbeddingResult(id, Right(vector), ref)
            case Failure(e)      => UpdateKnowledgeEmbeddingResult(id, Left(e.getMessage), ref)
          }
        // Without an embedding service, a change that needs re-embedding is still reported as
        // updated, just not re-embedded.
        case None =>
          ref ! Right(KnowledgeUpdateResponse(id = id, updated = true, reembedded = false))
