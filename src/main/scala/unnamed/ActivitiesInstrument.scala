/*
 * Answers a read-only tool call over stored conversation activities: invoke reads the action from
 * the JSON arguments and either loads one activity by ID or runs a search. Search uses vector
 * similarity when an embedding service is present and the store reports its vector index ready.
 * Otherwise it uses case-insensitive substring matching on activity input and response text. Both
 * search paths keep only one conversation, or the conversations sharing the public key of the
 * caller's active conversation, then apply the shared status and date filter and cut to the limit.
 * Successful calls return a text summary followed by the records as compact JSON, timed from the
 * start of invoke.
 */
package unnamed

import hefty.core.instrument.*
import io.circe.Json

import java.time.Instant
import scala.concurrent.{ExecutionContext, Future}
import scala.util.{Failure, Success}

/**
 * Search or retrieve past conversation activities.
 *
 * Supports `"action": "search"` (default) and `"action": "get"` (single activity by ID).
 * Search uses vector-similarity ranking or falls back to substring matching.
 *
 * @param store The [[ConversationStore]] providing all persistence operations.
 * @param embeddingService Optional embedding service for vector similarity search.
 */
class ActivitiesInstrument(
  store: ConversationStore,
  embeddingService: Option[EmbeddingService]
) extends Instrument:

  override val name = "activities"
  override val origin = InstrumentOrigin.Internal
  override val riskLevel = RiskLevel.ReadOnly

  /**
   * The required list is empty, so every input property is optional; invoke supplies the
   * fallbacks, such as action "search" and limit 20.
   */
  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = name,
    category = InstrumentCategory.Process,
    description = "Search past conversation activities by query, filter by status or date range, or retrieve a specific activity by ID.",
    inputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "action" -> InstrumentHelpers.propWithDefault(
          "string", "Operation to perform: 'search' (default) or 'get'.",
          Json.fromString("search")
        ),
        "query" -> InstrumentHelpers.prop("string", "Search query text"),
        "conversationId" -> InstrumentHelpers.prop("string", "Limit to specific conversation"),
        "activityId" -> InstrumentHelpers.prop("string", "Activity ID to retrieve (used with action: 'get')."),
        "status" -> InstrumentHelpers.prop("string", "Filter by activity status (e.g., 'completed', 'failed')."),
        "fromDate" -> InstrumentHelpers.prop("string", "Only include activities created after this ISO-8601 datetime."),
        "toDate" -> InstrumentHelpers.prop("string", "Only include activities created before this ISO-8601 datetime."),
        "limit" -> InstrumentHelpers.prop("integer", "Maximum results to return"),
        "includeArchived" -> InstrumentHelpers.prop("boolean", "Include archived conversations")
      ),
      "required" -> Json.arr()
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "results" -> Json.obj("type" -> Json.fromString("array")),
        "totalCount" -> Json.obj("type" -> Json.fromString("integer"))
      )
    ),
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    sideEffects = Nil,
    defaultTimeoutMs = 60000,
    maxTimeoutMs = 120000,
    keywords = List("activities", "search", "activity", "history", "conversation", "past")
  )

  /**
   * Reports healthy at once, without touching the store or the embedding service.
   */
  override def healthCheck()(using ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)

  override def invoke(json: Json, context: InvocationContext)(using ExecutionContext): Future[InstrumentResult] =
    val action = json.hcursor.get[String]("action").getOrElse("search")
    // Taken once here and passed down, so each reported duration, including those of failed
    // searches, covers embedding and store time.
    val startTime = System.currentTimeMillis()
    action match
      case "get" =>
        json.hcursor.get[String]("activityId") match
          case Right(activityId) =>
            // The store lookup runs inside a Future on the given ExecutionContext rather than on
            // the calling thread.
            Future(loadActivity(activityId, startTime))
          case Left(_) =>
            Future.successful(InstrumentHelpers.error("INVALID_PARAMS", "Missing required parameter 'activityId' for action 'get'."))

      case "search" =>
        val query = InstrumentHelpers.extractTextParam(json, "query")
        val conversationId = json.hcursor.get[String]("conversationId").toOption
        val limit = json.hcursor.get[Int]("limit").getOrElse(20)
        val status = json.hcursor.get[String]("status").toOption
        val fromDate = json.hcursor.get[String]("fromDate").toOption.map(Instant.parse)
        val toDate = json.hcursor.get[String]("toDate").toOption.map(Instant.parse)

        // Both conditions must hold for the vector path; with no embedding service, or an index
        // that is not ready, the same arguments go to substring search.
        if embeddingService.isDefined && store.vecReady then
          embeddingService.get.embed(query, "search past activity").flatMap { vec =>
            Future(searchByEmbedding(vec, limit, conversationId, context, status, fromDate, toDate, startTime))
          }.recover {
            case e: Throwable =>
              InstrumentHelpers.errorTimed("SEARCH_FAILED", e.getMessage, System.currentTimeMillis() - startTime)
          }
        else
          Future(searchByText(conversationId, limit, query, context, status, fromDate, toDate, startTime)).recover {
            case e: Throwable =>
              InstrumentHelpers.errorTimed("SEARCH_FAILED", e.getMessage, System.currentTimeMillis() - startTime)
          }

      // Any other action string, including a differently cased "Get", is rejected without touching
      // the store.
      case other =>
        Future.successful(InstrumentHelpers.error("INVALID_ACTION", s"Invalid action '$other'. Expected 'search' or 'get'."))

  private def filterActivities(
    list: List[Activity],
    status: Option[String],
    fromDate: Option[Instant],
    toDate: Option[Instant]
  ): List[Activity] =
    // A status keeps an activity only if it names a known ActivityStatus and equals the activity's
    // status, both compared in lower case; "COMPLETED" matches completed activities, while an
    // unknown word such as "done" removes every activity. Date bounds are strict, so an activity
    // created exactly at fromDate or toDate is excluded.
    list.filter { activity =>
      status.forall(s => ActivityStatus.values.exists(_.toString.toLowerCase == s.toLowerCase) && activity.status.toString.toLowerCase == s.toLowerCase) &&
      fromDate.forall(d => activity.createdAt.isAfter(d)) &&
      toDate.forall(d => activity.createdAt.isBefore(d))
    }

  private def searchByEmbedding(
    vector: Vector[Float],
    limit: Int,
    conversationId: Option[String],
    context: InvocationContext,
    status: Option[String],
    fromDate: Option[Instant],
    toDate: Option[Instant],
    startTime: Long
  ): InstrumentResult =
    // Without a conversation filter, only the conversations of the caller's active conversation's
    // owner are searched, as in the text search.
    val owner = store.findActiveConversation(context.sessionId).toOption.flatten.map(_.publicKey)
    // Twice the limit is fetched, for example 40 candidates for limit 20, to leave room for
    // activities that fail to load or are dropped by the conversation, status and date filters.
    // Failed or empty lookups are silently skipped.
    val list = store.vectorSearch(vector, limit * 2)
      .flatMap { (id, score) => store.findActivity(id).toOption.flatten.map(activity => (activity, score)) }
      .filter((activity, _) => conversationId.fold(owner.exists(key =>
        store.findConversation(activity.conversationId).toOption.flatten.exists(_.publicKey == key)))(_ == activity.conversationId))

    // The filter drops the scores, so each survivor's score is looked up again by ID; the order
    // stays that of the vector search, and take(limit) runs after filtering.
    val results = filterActivities(list.map(_._1), status, fromDate, toDate)
      .map(activity => (activity, list.find(_._1.id == activity.id).map(_._2).getOrElse(0.0f)))
      .take(limit)

    // The score goes through fromFloatOrNull, so a NaN or infinite similarity is written as JSON
    // null.
    val json = results.map { (activity, score) =>
      Json.obj(
        "activityId" -> Json.fromString(activity.id),
        "conversationId" -> Json.fromString(activity.conversationId),
        "input" -> activity.input.rawText.map(t => Json.fromString(t)).getOrElse(Json.Null),
        "response" -> activity.response.map(t => Json.fromString(t)).getOrElse(Json.Null),
        "conversationContext" -> activity.conversationContext.map(t => Json.fromString(t)).getOrElse(Json.Null),
        "score" -> Json.fromFloatOrNull(score),
        "status" -> Json.fromString(activity.status.toString.toLowerCase),
        "createdAt" -> Json.fromString(activity.createdAt.toString)
      )
    }

    val elapsed = System.currentTimeMillis() - startTime
    // Only the first five results get a preview line: the first 8 characters of the ID, up to 120
    // characters of input, and up to 120 characters of response after an arrow. The count still
    // covers all results.
    val summary = s"Found ${json.size} result(s)" + results.take(5).map { (activity, _) =>
      val preview = activity.input.rawText.map(t => t.take(120)).getOrElse("")
      val response = activity.response.map(r => s" → ${r.take(120)}").getOrElse("")
      s"\n- ${activity.id.take(8)}… [$preview]$response"
    }.mkString
    // With no results the text is just "Found 0 result(s)" and no JSON array follows.
    val text = if json.nonEmpty then summary + "\n" + Json.fromValues(json).noSpaces else summary
    InstrumentResult.stdio(text, durationMs = elapsed)

  private def searchByText(
    conversationId: Option[String],
    limit: Int,
    query: String,
    context: InvocationContext,
    status: Option[String],
    fromDate: Option[Instant],
    toDate: Option[Instant],
    startTime: Long
  ): InstrumentResult =
    val results = conversationId match
      case Some(cid) =>
        // Pages are read at offsets 0, limit, 2×limit and so on until a page comes back empty or
        // fails, so the whole conversation is scanned before matching. The limit is applied only
        // later, after filtering.
        Iterator.iterate(0)(_ + limit)
          .map(offset => store.listActivities(cid, limit = limit, offset = offset).getOrElse(Nil))
          .takeWhile(_.nonEmpty)
          .flatten
          .filter(activity =>
            activity.input.rawText.exists(_.toLowerCase.contains(query.toLowerCase)) ||
            activity.response.exists(_.toLowerCase.contains(query.toLowerCase))
          )
          .toList

      case None =>
        store.findActiveConversation(context.sessionId).toOption.flatten match
          case Some(active) =>
            // Without a conversationId the scan is bounded: the first 100 conversations of the
            // active conversation's owner and the first 10 activities of each, so older activities
            // are not searched.
            store.listConversations(active.publicKey, None, limit = 100, offset = 0)
              .getOrElse(Nil)
              .flatMap(conversation => store.listActivities(conversation.id, limit = 10, offset = 0).getOrElse(Nil))
              .filter(activity =>
                activity.input.rawText.exists(_.toLowerCase.contains(query.toLowerCase)) ||
                activity.response.exists(_.toLowerCase.contains(query.toLowerCase))
              )
          // With no active conversation for the session, nothing is searched and the result is an
          // empty list.
          case None => Nil

    // Status and date filters run after text matching, and the limit is applied last, so up to
    // limit matching activities are returned.
    val filtered = filterActivities(results, status, fromDate, toDate).take(limit)

    val json = filtered.map { activity =>
      Json.obj(
        "activityId" -> Json.fromString(activity.id),
        "conversationId" -> Json.fromString(activity.conversationId),
        "input" -> activity.input.rawText.map(t => Json.fromString(t)).getOrElse(Json.Null),
        "response" -> activity.response.map(t => Json.fromString(t)).getOrElse(Json.Null),
        "conversationContext" -> activity.conversationContext.map(t => Json.fromString(t)).getOrElse(Json.Null),
        "status" -> Json.fromString(activity.status.toString.toLowerCase),
        "createdAt" -> Json.fromString(activity.createdAt.toString)
      )
    }

    val elapsed = System.currentTimeMillis() - startTime
    val summary = s"Found ${json.size} result(s)" + filtered.take(5).map { activity =>
      val preview = activity.input.rawText.map(t => t.take(120)).getOrElse("")
      val response = activity.response.map(r => s" → ${r.take(120)}").getOrElse("")
      s"\n- ${activity.id.take(8)}… [$preview]$response"
    }.mkString
    val text = if json.nonEmpty then summary + "\n" + Json.fromValues(json).noSpaces else summary
    InstrumentResult.stdio(text, durationMs = elapsed)

  private def loadActivity(
    id: String,
    startTime: Long
  ): InstrumentResult =
    // findActivity's Try is split three ways. A found activity returns the full record, including
    // completedAt, which the search results omit. A missing one gives NOT_FOUND, and a store
    // failure gives GET_FAILED with the exception message.
    store.findActivity(id) match
      case Success(Some(activity)) =>
        val json = Json.obj(
          "activityId" -> Json.fromString(activity.id),
          "conversationId" -> Json.fromString(activity.conversationId),
          "input" -> activity.input.rawText.map(Json.fromString).getOrElse(Json.Null),
          "response" -> activity.response.map(Json.fromString).getOrElse(Json.Null),
          "conversationContext" -> activity.conversationContext.map(Json.fromString).getOrElse(Json.Null),
          "status" -> Json.fromString(activity.status.toString.toLowerCase),
          "createdAt" -> Json.fromString(activity.createdAt.toString),
          "completedAt" -> activity.completedAt.map(t => Json.fromString(t.toString)).getOrElse(Json.Null)
        )
        val elapsed = System.currentTimeMillis() - startTime
        val text = s"Activity ${activity.id}\n${json.noSpaces}"
        InstrumentResult.stdio(text, durationMs = elapsed)

      case Success(None) =>
        val elapsed = System.currentTimeMillis() - startTime
        InstrumentHelpers.errorTimed("NOT_FOUND", s"Activity '$id' not found.", elapsed)

      case Failure(e) =>
        InstrumentHelpers.errorTimed("GET_FAILED", e.getMessage, System.currentTimeMillis() - startTime)
