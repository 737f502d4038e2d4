/*
 * Finishes a completed activity: it records the response, metadata and idle conversation status in
 * the store, adds the activity's usage to the conversation and user totals, records a duration
 * metric and sends a CompleteNotification to the orchestrator. It then may start two background
 * jobs: embedding the query together with the response, and, when the learning feature is allowed
 * and a coordinator exists, a learning task. The callbacks of both jobs run on the parasitic
 * context and do their own store writes. The method returns the activity's own usage at once and
 * does not wait for either job.
 */
package unnamed

import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef
import com.typesafe.scalalogging.LazyLogging
import java.util.concurrent.TimeUnit
import scala.concurrent.{ ExecutionContext, Future, Promise }
import scala.util.{ Failure, Success }

object ActivityCompletionHandler extends LazyLogging {
  /**
   * Fallback values: the reason shown in the truncation log, the query text when the input has no
   * raw text, and the duration when completedAt is absent.
   */
  private final val UnknownReason      = "unknown"
  private  val EmptyText           = ""
  private  val ZeroDuration        = 0L

  /**
   * The returned value is the activity's usage exactly as reported. Learning usage is added to the
   * totals later, in the callback, and is never part of this result.
   */
  def completeActivity(
    completion: CompletionData,
    orchestrator: ActorRef[ActivityNotification],
    deps: ReasoningProtocol.Deps,
    userRoles: Set[Role],
    customRoleConfig: Option[CustomRoleConfig]
  )(using ExecutionContext): Option[UsageStats] = {
    val activity            = completion.activity
    val activityId          = activity.id
    val conversation        = completion.conversation
    val conversationId      = conversation.id
    // Counts executed actions across every reasoning loop, so loops with 2 and 3 actions give 5.
    val totalActions        = completion.reasoningLoops.flatMap(_.executedActions).size
    val llmUsage            = completion.usageStats

    // The activity is marked Completed and its metadata saved before the conversation is set to
    // Idle.
    deps.store.completeActivity(activityId, completion.response, ActivityStatus.Completed)
    deps.store.saveActivityMetadata(activityId, completion.reasoningLoops, llmUsage, completion.truncated, completion.finishReason)
    deps.store.setConversationStatus(conversationId, ConversationStatus.Idle)

    // Gives None when no usage was reported, and also when the store update fails, since the
    // result is turned into an Option. That total is what CompleteNotification carries as
    // conversationUsageStats.
    val conversationTotals = llmUsage.flatMap { l => deps.store.updateUsageStats(conversationId, l).toOption }
    // The user is sent usage even when none was reported, as UsageStats.empty. The true flag marks
    // this as a counted completion, while learning usage later sends false.
    deps.sessionManager.foreach(_ ! SessionManager.AddUserUsageStats(conversation.publicKey, llmUsage.getOrElse(UsageStats.empty), true))
    ActivityContext.withActivityId(activityId)(logger.debug(s"Recorded completed activity usage write - usageReported=${llmUsage.isDefined}, countedAsCompletion=true"))

    // Measures from createdAt to the current time, not to completedAt.
    HeftyMetrics.activityDuration.record(
      java.time.Duration.between(activity.createdAt, java.time.Instant.now()).toMillis,
      HeftyMetrics.activityAttributes(conversationId, "completed")
    )

    orchestrator ! CompleteNotification(
      activityId = activityId,
      conversationId = conversationId,
      status = ActivityStatus.Completed,
      response = completion.response,
      loopCount = completion.reasoningLoops.size,
      actionCount = totalActions,
      usageStats = llmUsage,
      conversationUsageStats = conversationTotals,
      reasoningLoops = completion.reasoningLoops,
      truncated = completion.truncated,
      finishReason = completion.finishReason
    )

    if (completion.truncated) {
      ActivityContext.withActivityId(activityId)(logger.debug(s"Completed activity response was truncated - activityId=$activityId, finishReason=${completion.finishReason.getOrElse(UnknownReason)}"))
    }

    deps.config.embeddingService.foreach { es =>
      // With no raw text the query is empty, so the embedding input is a newline followed by the
      // response.
      val queryText  = activity.input.rawText.getOrElse(EmptyText)
      val embedInput = s"$queryText\n${completion.response}"
      // The embedding is fire-and-forget; parasitic runs the callback on whichever thread
      // completes the future. The title holds at most 200 characters of the query.
      es.embed(embedInput, title = Some(queryText.take(200))).onComplete {
        // The embedding is saved only for a non-empty vector. A save failure is only logged.
        case Success(vector) if vector.nonEmpty =>
          deps.store.saveEmbedding(activityId, vector) match {
            case Success(_) =>
              ActivityContext.withActivityId(activityId)(logger.debug(s"Activity embedding saved — dimension=${vector.size}"): Unit)
            case Failure(e) =>
              ActivityContext.withActivityId(activityId)(logger.debug(s"Failed to save activity embedding: ${e.getMessage}"): Unit)
          }
        case Success(_) => // empty vector, skip
        case Failure(e) =>
          ActivityContext.withActivityId(activityId)(logger.debug(s"Activity embedding generation failed: ${e.getMessage}"): Unit)
      }(using ExecutionContext.parasitic)
    }

    // When the feature is not allowed, nothing is queued and only the skip is logged.
    if FeatureRegistry.isFeatureAllowed(userRoles, customRoleConfig, "learning") then
      LearningCoordinatorSingleton.getInstance.foreach { coordinator =>
        val actions = completion.reasoningLoops.flatMap(_.executedActions)
        // An activity with no executed actions counts as unsuccessful, as does one where any
        // action failed.
        val success = actions.nonEmpty && actions.forall(_.success)
        val outcome = ActivityOutcome(
          success = success,
          response = completion.response.take(500),
          durationMs = completion.activity.completedAt.map(_.toEpochMilli - completion.activity.createdAt.toEpochMilli).getOrElse(ZeroDuration)
        )
        val future =
          // When the coordinator is not running, a failed future is used, so the Failure branch
          // below logs the shutdown as a warning.
          if !coordinator.isRunning.get() then Future.failed(new IllegalStateException("LearningCoordinator is shutting down"))
          else
            val promise     = Promise[LearningResult]()
            val task        = LearningTask(completion.activity, outcome, completion.finalContext, promise)
            // offer blocks the calling thread for up to submitTimeoutMs waiting for queue space
            // and returns false if none frees up.
            val submitted   = coordinator.learningQueue.offer(task, coordinator.config.submitTimeoutMs, TimeUnit.MILLISECONDS)
            if submitted then
              // The promise is registered under the activity id, and the conversation marked
              // pending, only after the task is actually enqueued.
              coordinator.processingTasks.put(completion.activity.id, promise)
              KnowledgeUpdateTracker.markPending(completion.activity.conversationId)
              logger.debug(s"Submitted learning task for activity ${completion.activity.id}")
              promise.future
            else
              logger.debug(s"Learning queue full, dropping task for activity ${completion.activity.id}")
              logger.warn("Learning queue full, dropping task")
              // A dropped task still completes successfully, with LearningResult.empty, so the
              // Success branch runs for it.
              Future.successful(LearningResult.empty)

        future.onComplete {
            case Success(learningResult) =>
              ActivityContext.withActivityId(activityId) {
                // For example, 2 skills, 0 antipatterns and 1 entity give 3 items and a map of
                // skill→2, entity→1, because zero counts are filtered out.
                val totalItems = learningResult.skillsSaved + learningResult.antipatternsSaved + learningResult.entitiesSaved
                val entitiesByTypeMap = Map(
                  "skill" -> learningResult.skillsSaved,
                  "antipattern" -> learningResult.antipatternsSaved,
                  "entity" -> learningResult.entitiesSaved
                ).filter(_._2 > 0)
                // Rebuilds the learning usage with every field copied except learningCounts, which
                // is replaced by the nonzero counts computed above.
                val llmUsage =
                  learningResult.llmUsage match
                    case Some(l) =>
                      Some(
                        UsageStats(
                          promptEvalCount = l.promptEvalCount,
                          evalCount = l.evalCount,
                          model = l.model,
                          actionCount = l.actionCount,
                          totalActionDurationMs = l.totalActionDurationMs,
                          instrumentUsage = l.instrumentUsage,
                          llmCallCount = l.llmCallCount,
                          learningCounts = entitiesByTypeMap,
                          lostPromptEvalCount = l.lostPromptEvalCount,
                          lostEvalCount = l.lostEvalCount,
                          lostLlmCallCount = l.lostLlmCallCount,
                          modelUsage = l.modelUsage,
                          reasoningPromptEvalCount = l.reasoningPromptEvalCount,
                          reasoningEvalCount = l.reasoningEvalCount,
                          reasoningLlmCallCount = l.reasoningLlmCallCount,
                          instrumentPromptEvalCount = l.instrumentPromptEvalCount,
                          instrumentEvalCount = l.instrumentEvalCount,
                          instrumentLlmCallCount = l.instrumentLlmCallCount,
                          knowledgePromptEvalCount = l.knowledgePromptEvalCount,
                          knowledgeEvalCount = l.knowledgeEvalCount,
                          knowledgeLlmCallCount = l.knowledgeLlmCallCount,
                          serviceCreditsUsed = l.serviceCreditsUsed
                        )
                      )
                    // With no learning usage but some saved items, empty usage is sent with zero
                    // LLM calls, so the counts are still recorded.
                    case None if entitiesByTypeMap.nonEmpty =>
                      Some(
                        UsageStats.empty.copy(
                          llmCallCount = 0,
                          learningCounts = entitiesByTypeMap
                        )
                      )
                    // No usage and no items: nothing is sent to the user or the store.
                    case _ => None
                llmUsage.foreach { l =>
                  // The false flag keeps learning usage from counting as another completion. The
                  // store result is ignored here.
                  deps.sessionManager.foreach(_ ! SessionManager.AddUserUsageStats(completion.conversation.publicKey, l, false))
                  deps.store.updateUsageStats(conversationId, l)
                }
                // Conversations with a source get no learning notification
                if (totalItems > 0 && !completion.conversation.source.isDefined) {
                  orchestrator ! LearningNotification(
                    activityId = activityId,
                    conversationId = conversationId,
                    skillCount = learningResult.skillsSaved,
                    antipatternCount = learningResult.antipatternsSaved,
                    entityCount = learningResult.entitiesSaved,
                    items = learningResult.items.map(k => LearnedItemInfo(name = k.name, description = k.description, knowledgeType = k.knowledgeType)),
                    usageStats = llmUsage
                  )
                } else if (totalItems == 0) {
                  logger.debug("Learning complete - no new learnings extracted")
                }
              }
            case Failure(e) =>
              // Covers coordinator shutdown as well as any failure of the learning promise.
              ActivityContext.withActivityId(activityId)(logger.warn(s"Learning failed: ${e.getMessage}"))
          }(using ExecutionContext.parasitic)
      }
    else
      ActivityContext.withActivityId(activityId)(logger.debug(s"Skipping learning submission - learning feature is disabled for user roles ${userRoles.mkString(",")}"))

    // Returned while the embedding and learning work may still be running.
    llmUsage
  }
}
