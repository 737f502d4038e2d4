package unnamed

import com.typesafe.scalalogging.LazyLogging
import unnamed.ConversationProtocol.ConversationConfig
import scala.concurrent.{ExecutionContext, Future}

object ContextualizingPhase extends LazyLogging {

  private val CharsPerToken = 4
  private val HistoryBudgetFraction = 0.25

  /**
   * Integer division: 7 chars count as 1 token, and any string under 4 chars counts as 0.
   */
  private def estimateTokens(s: String): Int = s.length / CharsPerToken

  /**
   * Retrieve follow-up context: recent activities within a token budget,
   * plus semantically relevant older activities via embedding similarity.
   *
   * @param conv the conversation to load history for
   * @param store the conversation store
   * @param config conversation configuration
   * @param activityId the current activity's id; its input text is used as the semantic search query
   * @param ec execution context for the embedding call and the result mapping
   * @return future list of context messages, recalled ones first
   */
  def retrieveContext(
    conv: Conversation,
    store: ConversationStore,
    config: ConversationConfig,
    activityId: String
  )(implicit ec: ExecutionContext): Future[List[ConversationMessage]] = {
    val startTime = System.currentTimeMillis()
    val tokenLimit = config.contextTokenLimit()
    // Example: a contextTokenLimit of 8000 gives a history budget of 2000 tokens.
    val historyBudget = (tokenLimit * HistoryBudgetFraction).toInt

    ActivityContext.withActivityId(activityId) {
      logger.debug(s"ContextualizingPhase started - history budget $historyBudget of $tokenLimit context tokens")
    }

    // 1. Pull the recent activities newest-first, then take as many as fit
    // within the history budget and restore chronological order.
    val activities = store.listActivities(conv.id, config.maxRecentActivities).getOrElse(Nil)

    // Only count real turn content (input + response + action summary), not
    // the wrapper strings added by toMessages.
    def turnTokens(activity: Activity): Int =
      activity.input.rawText.map(estimateTokens).getOrElse(0) +
        activity.response.map(estimateTokens).getOrElse(0) +
        estimateTokens(actionSummaryOf(activity))

    var budget = historyBudget
    // Walks newest-first and stops at the first activity that does not fit, so the kept history is
    // always an unbroken run of the latest turns. An older, smaller turn is never pulled in past a
    // gap.
    val recent = activities.reverseIterator
      .takeWhile { activity =>
        val cost = turnTokens(activity)
        if (cost <= budget) { budget -= cost; true } else false
      }
      .toList
      .reverse

    val recentMessages = recent.flatMap(toMessages)
    // Counts the rendered messages, which include attachment summaries and newline joins, so this
    // can exceed what the loop above spent. The remainder can then be zero or negative, and recall
    // is skipped.
    var tokensUsed = recentMessages.map(m => estimateTokens(m.content)).sum

    // 2. Recall older activities via embedding similarity, only when the
    // vector index is ready and some budget is left.
    val remainingSemanticBudget = historyBudget - tokensUsed
    // Built from every listed activity, not only those that fit, so listed turns dropped for
    // budget are also never recalled.
    val recentIds = activities.map(_.id).toSet
    val futSemantic: Future[List[ConversationMessage]] =
      if (!store.vecReady || remainingSemanticBudget <= 0) Future.successful(Nil)
      else config.embeddingService match {
        case Some(service) =>
          // activityId is only an id, so the query text is loaded from the store. A missing
          // activity or missing text yields a blank query and no recall.
          val query = store.findActivity(activityId).toOption.flatten
            .flatMap(_.input.rawText).getOrElse("")
          if (query.isBlank) Future.successful(Nil)
          else service.embed(query, "find related conversation")
            .map(vector =>
              recallSemantic(store, config, recentIds, activityId, conv.id, remainingSemanticBudget, vector))
            .recover { case e: Throwable =>
              logger.debug(s"Semantic activity retrieval failed: ${e.getMessage}")
              Nil
            }
        case None => Future.successful(Nil)
      }

    futSemantic.map { semanticMessages =>
      // The map callback may run on another thread of ec, so the activity id is set again for
      // logging.
      ActivityContext.withActivityId(activityId) {
        tokensUsed += semanticMessages.map(m => estimateTokens(m.content)).sum

        // Put recalled (older) context first, then recent (newer) context.
        val allMessages = semanticMessages ++ recentMessages

        val duration = System.currentTimeMillis() - startTime
        logger.debug(
          s"ContextualizingPhase complete - duration=${duration}ms, messageCount=${allMessages.size}, recentActivities=${activities.size}, semanticRecalls=${semanticMessages.size / 2}, tokensUsed=~$tokensUsed"
        )

        allMessages
      }
    }
  }

  /**
   * Semantic similarity: recall the top-N most relevant older activities
   * within this conversation that aren't already in the recent history.
   */
  private def recallSemantic(
    store: ConversationStore,
    config: ConversationConfig,
    recentIds: Set[String],
    activityId: String,
    conversationId: String,
    budget: Int,
    vector: Vector[Float]
  ): List[ConversationMessage] = {
    if (vector.isEmpty) return Nil

    val candidates = store.vectorSearch(vector, limit = config.semanticCandidateLimit)
      .filterNot { case (id, _) => recentIds.contains(id) || id == activityId }
      .filter { case (_, score) => score > config.semanticMinScore }
      .take(config.semanticMaxRecalls)

    if (candidates.isEmpty) return Nil

    var remaining = budget
    // Unlike the recent loop, a candidate that does not fit is skipped and later ones are still
    // tried. Cost omits the action summary, so rendered text can exceed the budget.
    val recalled = candidates.flatMap { case (id, _) =>
      store.findActivity(id).toOption.flatten
        .filter(_.conversationId == conversationId) // safety: only recall from this conversation
        .flatMap { activity =>
          val cost = activity.input.rawText.map(estimateTokens).getOrElse(0) +
            activity.response.map(estimateTokens).getOrElse(0)
          if (cost <= remaining) {
            remaining -= cost
            Some(activity)
          } else None
        }
    }

    if (recalled.isEmpty) Nil
    else {
      logger.debug(s"Semantic retrieval recalled ${recalled.size} relevant activities")

      // sorted chronologically
      val sorted = recalled.sortBy(_.createdAt)
      val header = ConversationMessage(
        "system",
        s"[Recalled from earlier in this conversation (${sorted.size} relevant exchanges):]"
      )
      header :: sorted.flatMap(toMessages)
    }
  }

  /** The rendered action summary of an activity. */
  private def actionSummaryOf(activity: Activity): String =
    ActionSummaryFormatter.formatActions(activity)

  /**
   * Render an activity as a user/assistant message pair, with the action
   * summary appended to the assistant message and an attachment summary
   * appended to the user message.
   */
  private def toMessages(activity: Activity): List[ConversationMessage] = {
    val actionSummary = actionSummaryOf(activity)

    val responseWithActions = activity.response.map { response =>
      if (actionSummary.nonEmpty) s"$response\n$actionSummary"
      else response
    }

    val attachmentSummary = if (activity.input.attachments.nonEmpty) {
      "\n" + activity.input.attachments.map(formatAttachment).mkString("\n")
    } else ""

    // An activity without input text drops its attachment summary along with the user message.
    List(
      activity.input.rawText.map(t => ConversationMessage("user", t + attachmentSummary)),
      responseWithActions.map(r => ConversationMessage("assistant", r))
    ).flatten
  }

  // Attachments are described, not inlined: kind, file name, media type and,
  // when known, URL and source path.
  private def formatAttachment(a: FileAttachment): String = {
    val kind =
      if (FileAttachment.isImageType(a.mediaType)) "image"
      else if (FileAttachment.isTextType(a.mediaType)) "text file"
      else "file"
    val url = a.url.map(u => s" url=$u").getOrElse("")
    val path = a.sourcePath.map(p => s" path=$p").getOrElse("")
    s"[attached $kind: ${a.fileName} (${a.mediaType})$url$path]"
  }
}
