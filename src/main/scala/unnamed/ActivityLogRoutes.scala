/*
 * Serves the authenticated `/api/v1/logs` HTTP endpoints and the OpenAPI path entries that
 * describe some of them. A request passes through `apiRoutes`, `logsRoutes` and `sessionRoutes`,
 * which add the path prefixes and session authentication, and then `logsRoutesWithAuth` sends it
 * to a handler by path. The logs root returns recent `SystemLogBuffer` entries as JSON, filtered
 * by count and level. The activity detail, activity plain-text output and conversation activity
 * list handlers read the conversation store, whose lookups return `Try` values. They reply only
 * when the conversation's public key equals the caller's identity key.
 */
package unnamed

import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.util.Timeout
import io.circe.syntax.*
import io.circe.Json
import hefty.core.common.SystemLogBuffer
import com.typesafe.scalalogging.LazyLogging
import unnamed.OpenApiDocs.*
import unnamed.OpenApiModels.*

import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext

object ActivityLogRoutes extends LazyLogging:
  import JsonResponses.*
  import Activity.given

  /**
   * Built once, when the object is first used; its keys are the path templates for the two
   * activity routes and the conversation route handled below.
   */
  private val openApiPaths =
    val activitySummarySchema = objectSchema(
      "id" -> stringSchema(),
      "status" -> stringSchema(),
      "createdAt" -> stringSchema(),
      "inputPreview" -> nullableSchema(stringSchema())
    )
    // The 404 entry matches `activityOutputRoute` replying "Activity has no response yet" for an
    // activity whose `response` is `None`.
    val outputResponses = Map(
      "200" -> ApiResponse("Activity output", Map("text/plain" -> ApiMediaType())),
      "404" -> ApiResponse("Activity has no response yet")
    )
    Map(
      "/api/v1/logs/activities/{activityId}" -> getEndpoint(operation(
        "Get full activity detail",
        tags = List(logsTag),
        parameters = List(pathParam("activityId", "Activity ID")),
        responses = okResponse("Activity detail", objectSchema()),
        security = sec
      )),
      "/api/v1/logs/activities/{activityId}/output" -> getEndpoint(operation(
        "Get activity output text",
        tags = List(logsTag),
        parameters = List(pathParam("activityId", "Activity ID")),
        responses = outputResponses,
        security = sec,
        description = "Returns the response text with reasoning loop and action execution details as plain text."
      )),
      "/api/v1/logs/conversations/{conversationId}" -> getEndpoint(operation(
        "List conversation activities",
        tags = List(logsTag),
        parameters = List(pathParam("conversationId", "Conversation ID")),
        responses = okResponse("Activity summaries", arraySchema(activitySummarySchema)),
        security = sec
      ))
    )

  def getOpenApiPaths: Map[String, PathItem] = openApiPaths

  def apiRoutes(
    appCtx: ServiceDefinitions.Services
  )(using ActorSystem[?], ExecutionContext): Route =
    // Created once per `apiRoutes` call and passed implicitly to `logsRoutes` and `sessionRoutes`
    // through their `using` clauses.
    given Timeout = Timeout(30, TimeUnit.SECONDS)

    pathPrefix("api" / "v1"):
      logsRoutes(appCtx)

  private def logsRoutes(
    appCtx: ServiceDefinitions.Services
  )(using ActorSystem[?], ExecutionContext, Timeout): Route =
    pathPrefix("logs"):
      sessionRoutes(appCtx)

  private def sessionRoutes(
    appCtx: ServiceDefinitions.Services
  )(using ActorSystem[?], ExecutionContext, Timeout): Route =
    // Every logs route sits inside this directive, so each handler is built with the `authCtx` it
    // supplies.
    AuthDirectives.authenticateSession(appCtx.sessionManager): authCtx =>
      logsRoutesWithAuth(appCtx, authCtx)

  private def logsRoutesWithAuth(appCtx: ServiceDefinitions.Services, authCtx: AuthModels.AuthContext): Route =
    // Each activity and conversation handler compares this key with the stored conversation's
    // `publicKey` to decide ownership.
    val publicKey = authCtx.identity.publicKey
    // Alternatives are tried in order. Under `activities/<id>`, the `output` path must come before
    // the bare `get`. That `get` does not require the path to end, so it would also match GET
    // `.../output`.
    concat(
      pathEndOrSingleSlash:
        logsGetRoute()
      ,
      pathPrefix("conversations" / Segment): conversationId =>
        conversationActivitiesRoute(conversationId, publicKey, appCtx)
      ,
      pathPrefix("activities" / Segment): activityId =>
        concat(
          path("output"):
            activityOutputGetRoute(activityId, publicKey, appCtx)
          ,
          get:
            activityDetailRoute(activityId, publicKey, appCtx)
        )
    )

  private def logsGetRoute(): Route =
    get:
      logsQueryRoute()

  private def logsQueryRoute(): Route =
    parameters("lines".as[Int].?(100), "level".?):
      // Matches only when a level is given and `parseLevel` returns `None`, which gives a 400
      // reply. An omitted level falls through to the next case.
      case (_, Some(invalidLevel)) if SystemLogBuffer.parseLevel(invalidLevel).isEmpty =>
        complete(errorResponse(
          s"Invalid level '$invalidLevel' (expected TRACE, DEBUG, INFO, WARN or ERROR; minimum-threshold semantics)",
          StatusCodes.BadRequest
        ))
      case (lines, levelOpt) =>
        // `None` when no level was given; it is passed straight to `SystemLogBuffer.recent`.
        val minimumLevel = levelOpt.flatMap(SystemLogBuffer.parseLevel)
        // Clamp the requested line count to the range 1..500
        val requestedLines = if lines > 500 then 500 else lines
        // For example, `lines=0` or `-5` becomes 1, `750` becomes 500, and the default of 100 is
        // kept.
        val normalizedLines = if lines <= 0 then 1 else requestedLines
        val logs = SystemLogBuffer.recent(normalizedLines, minimumLevel)
        // An entry without an activity id gets an explicit JSON `null` for `activityId`.
        completeJson(Json.obj(
          "logs" -> logs.map(entry => Json.obj(
            "timestamp" -> Json.fromString(entry.timestamp.toString),
            "level" -> Json.fromString(entry.level),
            "logger" -> Json.fromString(entry.logger),
            "message" -> Json.fromString(entry.message),
            "activityId" -> entry.activityId.fold(Json.Null)(Json.fromString)
          )).asJson
        ))

  /**
   * Ownership is checked through the activity's conversation, so an owned activity can only be
   * found after the store lookup. The outcomes are 404 for an unknown activity, the result of
   * `verifyConversationOwnership` (403, 404 or 500), or the activity encoded as JSON.
   */
  private def activityDetailRoute(
    activityId: String,
    publicKey: String,
    appCtx: ServiceDefinitions.Services
  ): Route =
    appCtx.conversationStore.findActivity(activityId) match
      case scala.util.Success(Some(activity)) =>
        verifyConversationOwnership(activity.conversationId, publicKey, appCtx) match
          case Right(_) => completeJson(activity)
          case Left(err) => complete(errorResponse(err.message, err.statusCode))
      case scala.util.Success(None) =>
        complete(errorResponse("Activity not found", StatusCodes.NotFound))
      // The exception text goes only to the debug log; the client and the error log get a generic
      // message.
      case scala.util.Failure(e) =>
        logger.debug(s"Failed to get activity [activityId=$activityId, error=${e.getMessage}]")
        logger.error("Failed to get activity")
        complete(errorResponse("Failed to get activity", StatusCodes.InternalServerError))

  private def activityOutputGetRoute(
    activityId: String,
    publicKey: String,
    appCtx: ServiceDefinitions.Services
  ): Route =
    get:
      activityOutputRoute(activityId, publicKey, appCtx)

  private def activityOutputRoute(
    activityId: String,
    publicKey: String,
    appCtx: ServiceDefinitions.Services
  ): Route =
    import org.apache.pekko.http.scaladsl.model.{ContentTypes, HttpEntity}

    appCtx.conversationStore.findActivity(activityId) match
      case scala.util.Success(Some(activity)) =>
        verifyConversationOwnership(activity.conversationId, publicKey, appCtx) match
          case Right(_) =>
            // An existing, owned activity with no response yet gives a 404 reply, not an empty
            // body.
            activity.response match
              case Some(_) =>
                // The text has a "Response" section and then, only when loops exist, a "Reasoning
                // Loops" section with one block per loop and an indented line group per executed
                // action.
                val sb = new scala.collection.mutable.StringBuilder()
                sb.append("=== Response ===\n")
                // `response` is known to be `Some` in this branch, so this appends the stored
                // text.
                sb.append(activity.response.getOrElse(""))
                sb.append("\n\n")

                if activity.reasoningLoops.nonEmpty then
                  sb.append("=== Reasoning Loops ===\n")
                  activity.reasoningLoops.foreach { loop =>
                    sb.append(s"\n--- Loop ${loop.loopNumber} ---\n")
                    sb.append("Reasoning:\n")
                    sb.append(loop.reasoning)
                    sb.append("\n")
                    if loop.executedActions.nonEmpty then
                      sb.append("\nExecuted Actions:\n")
                      loop.executedActions.foreach { v =>
                        // The line is completed by its outcome. On success it reads " (success)".
                        // On failure it reads " (failed)" when `error` is `None`, or " (failed:
                        // boom)" when `error` is `Some("boom")`.
                        sb.append(s"  - ${v.instrument}: ${v.status}")
                        if v.success then
                          sb.append(" (success)")
                        else
                          sb.append(s" (failed${v.error.map(e => s": $e").getOrElse("")})")
                        sb.append("\n")
                        v.rationale.foreach { r =>
                          sb.append(s"    Rationale: $r\n")
                        }
                        v.stdoutPreview.foreach { s =>
                          // An empty stdout preview is skipped, the same as an absent one.
                          if s.nonEmpty then sb.append(s"    Output: $s\n")
                        }
                        v.durationMs.foreach { d =>
                          sb.append(s"    Duration: ${d}ms\n")
                        }
                      }
                  }
                  // This trailing blank line is written only when the reasoning section was
                  // written.
                  sb.append("\n")

                val output = sb.toString
                complete(HttpEntity(ContentTypes.`text/plain(UTF-8)`, output))
              case None =>
                complete(errorResponse("Activity has no response yet", StatusCodes.NotFound))
          case Left(err) => complete(errorResponse(err.message, err.statusCode))
      case scala.util.Success(None) =>
        complete(errorResponse("Activity not found", StatusCodes.NotFound))
      case scala.util.Failure(e) =>
        logger.debug(s"Failed to get activity output [activityId=$activityId, error=${e.getMessage}]")
        logger.error("Failed to get activity output")
        complete(errorResponse("Failed to get activity output", StatusCodes.InternalServerError))

  private def conversationActivitiesRoute(
    conversationId: String,
    publicKey: String,
    appCtx: ServiceDefinitions.Services
  ): Route =
    // Ownership is checked inline here, in the same order as `verifyConversationOwnership`: an
    // unknown conversation gives 404 and a key mismatch gives 403, before any activities are read.
    appCtx.conversationStore.findConversation(conversationId) match
      case scala.util.Success(Some(conversation)) =>
        if conversation.publicKey != publicKey then
          complete(errorResponse("Access denied", StatusCodes.Forbidden))
        else
          // A successful lookup with no activities returns an empty JSON array.
          appCtx.conversationStore.listAllActivities(conversationId) match
            case scala.util.Success(activities) =>
              val response = Json.fromValues(
                activities.map: a =>
                  val inputPreview = a.input.rawText.map: text =>
                    if text.length > 200 then text.take(200) + "..."
                    else text
                  val base = Json.obj(
                    "id" -> Json.fromString(a.id),
                    "status" -> Json.fromString(a.status.toString.toLowerCase),
                    "createdAt" -> Json.fromString(a.createdAt.toString)
                  )
                  inputPreview.fold(base): preview =>
                    base.deepMerge(Json.obj("inputPreview" -> Json.fromString(preview)))
              )
              completeJson(response)
            case scala.util.Failure(e) =>
              logger.debug(s"Failed to get activities for conversation [conversationId=$conversationId, error=${e.getMessage}]")
              logger.error("Failed to get conversation activities")
              complete(errorResponse("Failed to get conversation activities", StatusCodes.InternalServerError))
      case scala.util.Success(None) =>
        complete(errorResponse("Conversation not found", StatusCodes.NotFound))
      case scala.util.Failure(e) =>
        logger.debug(s"Failed to get conversation [conversationId=$conversationId, error=${e.getMessage}]")
        logger.error("Failed to get conversation")
        complete(errorResponse("Failed to get conversation", StatusCodes.InternalServerError))

  /**
   * Shared by the activity detail and output handlers. It returns `Right(())` when the
   * conversation's key equals `publicKey`; otherwise it returns an `ApiError` that the caller
   * turns straight into the reply.
   */
  private def verifyConversationOwnership(
    conversationId: String,
    publicKey: String,
    appCtx: ServiceDefinitions.Services
  ): Either[ErrorHandler.ApiError, Unit] =
    import scala.util.{Success, Failure}

    appCtx.conversationStore.findConversation(conversationId) match
      case Success(Some(conversation)) =>
        if conversation.publicKey == publicKey then Right(())
        else Left(ErrorHandler.ApiError("Access denied", StatusCodes.Forbidden))
      case Success(None) =>
        Left(ErrorHandler.ApiError("Conversation not found", StatusCodes.NotFound))
      // A store failure is reported as 500, so the caller cannot tell it from a real access
      // decision except by the status code.
      case Failure(e) =>
        logger.debug(s"Failed to verify ownership [conversationId=$conversationId, error=${e.getMessage}]")
        logger.error("Failed to verify ownership")
        Left(ErrorHandler.ApiError("Failed to verify ownership", StatusCodes.InternalServerError))
