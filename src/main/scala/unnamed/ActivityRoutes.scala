/*
 * Serves the HTTP endpoints under /api/v1 for a conversation's activities: listing them, reading
 * one, reading a stored action output, recent log lines and attachments, and stopping, cueing or
 * resubmitting a running activity. It also holds the OpenAPI path descriptions for several of
 * these endpoints. Each route authenticates first, then either asks the conversation manager actor
 * and maps its typed reply to JSON, or reads the conversation store and data directory directly.
 * Ownership checks compare the conversation's publicKey with the session's key, and agent callers
 * pass through with no requester key. Stop, cue and resubmit get an actor from a shared concurrent
 * map that forwards activity updates to the SSE bus for the conversation owner.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.SystemLogBuffer
import io.circe.Json
import io.circe.syntax.*
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.http.scaladsl.model.StatusCodes.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.nio.file.{Files, Paths}
import java.util.{Base64, UUID}
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}
import scala.concurrent.duration.*
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

/**
 * Holds no per-request state; the one shared mutable value is the adapter map further down, which
 * outlives any single request.
 */
object ActivityRoutes extends LazyLogging:

  /** OpenAPI path definitions for activity endpoints */
  val openApiPaths: Map[String, OpenApiModels.PathItem] = Map(
    "/api/v1/conversations/{conversationId}/activities" -> OpenApiDocs.getPath(
      OpenApiDocs.operation(
        summary = "List activities for conversation",
        tags = List(OpenApiDocs.activitiesTag),
        parameters = List(
          OpenApiDocs.pathParam("conversationId", "Conversation ID"),
          OpenApiDocs.queryParam("limit", "Maximum results", OpenApiDocs.integerSchema()),
          OpenApiDocs.queryParam("offset", "Result offset", OpenApiDocs.integerSchema())
        ),
        responses = OpenApiDocs.okResponse(
          "Activity list with usage stats",
          OpenApiDocs.objectSchema(
            "activities" -> OpenApiDocs.arraySchema(OpenApiDocs.objectSchema()),
            "usage" -> OpenApiDocs.objectSchema()
          )
        ),
        security = OpenApiDocs.sec
      )
    ),
    "/api/v1/activities/{activityId}" -> OpenApiDocs.getPath(
      OpenApiDocs.operation(
        summary = "Get activity",
        tags = List(OpenApiDocs.activitiesTag),
        parameters = List(
          OpenApiDocs.pathParam("activityId", "Activity ID")
        ),
        responses = OpenApiDocs.okResponse("Activity detail", OpenApiDocs.objectSchema()) ++
          Map("404" -> OpenApiDocs.notFoundResponse),
        security = OpenApiDocs.sec
      )
    ),
    "/api/v1/activities/{activityId}/stop" -> OpenApiDocs.postPath(
      OpenApiDocs.operation(
        summary = "Stop a running activity",
        tags = List(OpenApiDocs.activitiesTag),
        parameters = List(
          OpenApiDocs.pathParam("activityId", "Activity ID"),
          OpenApiDocs.actionIndexParam
        ),
        responses = OpenApiDocs.successResponse(
          "Activity stopped",
          OpenApiDocs.objectSchema("stopped" -> OpenApiDocs.booleanSchema())
        ) ++
          Map("403" -> OpenApiDocs.forbiddenResponse) ++
          OpenApiDocs.errorResponses,
        security = OpenApiDocs.sec
      )
    ),
    "/api/v1/activities/{activityId}/cue" -> OpenApiDocs.postPath(
      OpenApiDocs.operation(
        summary = "Inject cue into a running activity",
        tags = List(OpenApiDocs.activitiesTag),
        parameters = List(
          OpenApiDocs.pathParam("activityId", "Activity ID"),
          OpenApiDocs.actionIndexParam
        ),
        requestBody = Some(OpenApiDocs.jsonBody(OpenApiDocs.objectSchema("cue" -> OpenApiDocs.stringSchema()))),
        responses = OpenApiDocs.successResponse(
          "Cue sent",
          OpenApiDocs.objectSchema("sent" -> OpenApiDocs.booleanSchema())
        ) ++
          Map("403" -> OpenApiDocs.forbiddenResponse) ++
          OpenApiDocs.errorResponses,
        security = OpenApiDocs.sec
      )
    ),
    "/api/v1/activities/{activityId}/resubmit" -> OpenApiDocs.postPath(
      OpenApiDocs.operation(
        summary = "Resubmit an earlier prompt",
        tags = List(OpenApiDocs.activitiesTag),
        parameters = List(
          OpenApiDocs.pathParam("activityId", "The activity whose prompt is edited"),
          OpenApiDocs.actionIndexParam
        ),
        requestBody = Some(OpenApiDocs.jsonBody(OpenApiDocs.objectSchema("message" -> OpenApiDocs.stringSchema()))),
        responses = OpenApiDocs.resubmitResponses ++
          OpenApiDocs.errorResponses ++
          Map(
            "403" -> OpenApiDocs.forbiddenResponse,
            "404" -> OpenApiDocs.notFoundResponse,
            "409" -> OpenApiDocs.conflictResponse("A later activity is still running"),
            "503" -> OpenApiDocs.conflictResponse("Cognition not configured")
          ),
        security = OpenApiDocs.sec
      )
    ),
    "/api/v1/activities/{activityId}/attachments/{attachmentId}" -> OpenApiDocs.getPath(
      OpenApiDocs.operation(
        summary = "Get activity attachment",
        tags = List(OpenApiDocs.activitiesTag),
        parameters = List(
          OpenApiDocs.pathParam("activityId", "Activity ID"),
          OpenApiDocs.pathParam("attachmentId", "Attachment ID"),
          OpenApiDocs.actionIndexParam
        ),
        responses = OpenApiDocs.successResponse(
          "Attachment data",
          OpenApiDocs.objectSchema(
            "activityId" -> OpenApiDocs.stringSchema(),
            "attachmentId" -> OpenApiDocs.stringSchema(),
            "base64" -> OpenApiDocs.stringSchema()
          )
        ) ++
          Map(
            "403" -> OpenApiDocs.forbiddenResponse,
            "404" -> OpenApiDocs.notFoundResponse
          ) ++
          OpenApiDocs.errorResponses,
        security = OpenApiDocs.sec
      )
    )
  )

  /**
   * Builds the whole route tree for one actor system; every request-scoped value is created inside
   * the directives, so the returned Route can serve concurrent requests.
   */
  def routes(appContext: ServiceDefinitions.Services, notificationHub: SseEventBus)(using
    system: ActorSystem[?],
    ec: ExecutionContext
  ): Route =
    // Bounds every ask to the conversation manager, and is also passed explicitly to the
    // authentication directives so they use the same 30-second limit.
    given timeout: Timeout = Timeout(30, TimeUnit.SECONDS)

    pathPrefix("api" / "v1") {
      // Alternatives are tried in order: a request that does not match the conversations branch is
      // rejected there and falls through to the activities branch.
      concat(
        // GET /api/v1/conversations/{conversationId}/activities
        pathPrefix("conversations" / Segment) { conversationId =>
          // Matches only the exact path ending in "activities"; anything longer under a
          // conversation id is rejected here.
          path("activities") {
            get {
              AuthDirectives.authenticateSession(appContext.sessionManager)(using system, timeout) { session =>
                val publicKey = session.identity.publicKey
                // Missing query values fall back to defaults, so a bare request lists with limit
                // 20 and offset 0; non-integer values are rejected by the directive.
                parameters("limit".as[Int].?(20), "offset".as[Int].?(0)) { (limit, offset) =>
                  // The ask pattern needs a function from the reply address to the message, so the
                  // request is built lazily and the actor replies to a temporary ref.
                  val request = (replyTo: ActorRef[ConversationProtocol.ListActivitiesResult]) =>
                    ConversationProtocol.ListActivities(publicKey, conversationId, limit, offset, replyTo)

                  // onAskResult turns a timed-out or failed ask into an error response under the
                  // "list activities" label; the partial function below handles only the two typed
                  // replies.
                  JsonResponses.onAskResult(logger, appContext.conversationManager.ask(request), "list activities") {
                    case ConversationProtocol.ListActivitiesSuccess(activities, conversationUsageStats) =>
                      JsonResponses.completeJson(Json.obj(
                        "activities" -> activities.asJson,
                        "usage" -> conversationUsageStats.asJson
                      ))
                    // No status is passed, so the helper's default status for errors is used.
                    case ConversationProtocol.ListActivitiesFailure(error) =>
                      complete(JsonResponses.errorResponse(error))
                  }
                }
              }
            }
          }
        },
        // Activity-specific routes
        pathPrefix("activities" / Segment) { activityId =>
          // Every route below shares the captured activityId; because get and post are separate
          // branches, a wrong method is rejected by one branch and the next is tried.
          concat(
            // GET /api/v1/activities/{activityId}
            pathEnd {
              // pathEnd limits this branch to the bare activity path, so sub-paths such as stop or
              // logs fall through to their own branches.
              get {
                AuthDirectives.authenticateSession(appContext.sessionManager)(using system, timeout) { session =>
                  val publicKey = session.identity.publicKey
                  val request = (replyTo: ActorRef[ConversationProtocol.GetActivityResult]) =>
                    ConversationProtocol.GetActivity(publicKey, activityId, replyTo)

                  JsonResponses.onAskResult(logger, appContext.conversationManager.ask(request), "get activity") {
                    case ConversationProtocol.GetActivitySuccess(activity) =>
                      JsonResponses.completeJson(activity)
                    case ConversationProtocol.GetActivityFailure(error) =>
                      // Any failure reply from GetActivity is reported as 404, whatever its cause.
                      complete(JsonResponses.errorResponse(error, NotFound))
                  }
                }
              }
            },
            // GET /api/v1/activities/{activityId}/output/{actionIndex}
            path("output" / IntNumber) { actionIndex =>
              // IntNumber only matches a non-negative decimal integer that fits an Int, so a path
              // like output/abc or output/-1 does not reach this handler.
              get {
                AuthDirectives.authenticateSession(appContext.sessionManager)(using system, timeout) { session =>
                  val publicKey = session.identity.publicKey
                  // Two lookups resolve the owner: activity to conversationId, then conversation
                  // to publicKey. A store failure yields 500, a missing record 404.
                  appContext.conversationStore.findActivity(activityId) match
                    case Success(Some(activity)) =>
                      appContext.conversationStore.findConversation(activity.conversationId) match
                        case Success(Some(conversation)) =>
                          // Only the conversation's owner may read output here; agent tokens are
                          // not accepted on this route.
                          if conversation.publicKey == publicKey then
                            val config = appContext.config
                            // Action files live under a per-conversation directory built from the
                            // configured data root plus the conversation title and id.
                            val dataPath = Paths.get(config.dataDir)
                            val conversationDir =
                              ConversationDirectories.conversationPath(dataPath, conversation.title, conversation.id)
                            // None means no stored JSON for that action index, which is reported
                            // as 404 rather than an empty body.
                            ArtifactPaths.readActionJson(conversationDir, activityId, actionIndex) match {
                              case Some(content) =>
                                JsonResponses.completeJson(Json.obj(
                                  "activityId" -> Json.fromString(activityId),
                                  "actionIndex" -> Json.fromInt(actionIndex),
                                  "content" -> Json.fromString(content)
                                ))
                              case None =>
                                complete(JsonResponses.errorResponse("Output not found", NotFound))
                            }
                          else
                            complete(JsonResponses.errorResponse("Access denied", Forbidden))
                        case Success(None) =>
                          complete(JsonResponses.errorResponse("Conversation not found", NotFound))
                        // The exception text is logged only at debug level, while the error line
                        // and the client message stay generic.
                        case Failure(e) =>
                          logger.debug("Failed to verify ownership [activityId={}, error={}]", activityId, e.getMessage)
                          logger.error("Failed to verify ownership")
                          complete(JsonResponses.errorResponse("Failed to verify ownership", InternalServerError))
                    case Success(None) =>
                      complete(JsonResponses.errorResponse("Activity not found", NotFound))
                    case Failure(e) =>
                      logger.debug("Failed to get action output [error={}]", e.getMessage)
                      logger.error("Failed to get action output")
                      complete(JsonResponses.errorResponse("Failed to get action output", InternalServerError))
                }
              }
            },
            // POST /api/v1/activities/{activityId}/stop
            path("stop") {
              post {
                // Agent callers arrive as Left and sessions as Right; the agent case passes no
                // requester, so the ownership check that follows admits it without comparing keys.
                AuthDirectives.authenticateAgentOrSession(appContext.sessionManager, activityId)(using system, timeout) {
                  case Left(_) =>
                    stopActivity(activityId, None, appContext, notificationHub)
                  case Right(session) =>
                    // A session caller's key becomes the requester, so stopping only succeeds when
                    // that key owns the activity's conversation.
                    stopActivity(activityId, Some(session.identity.publicKey), appContext, notificationHub)
                }
              }
            },
            // POST /api/v1/activities/{activityId}/cue
            path("cue") {
              post {
                AuthDirectives.authenticateAgentOrSession(appContext.sessionManager, activityId)(using system, timeout) {
                  case Left(_) =>
                    injectCue(activityId, None, appContext, notificationHub)
                  case Right(session) =>
                    injectCue(activityId, Some(session.identity.publicKey), appContext, notificationHub)
                }
              }
            },
            // POST /api/v1/activities/{activityId}/resubmit
            path("resubmit") {
              post {
                AuthDirectives.authenticateSession(appContext.sessionManager)(using system, timeout) { session =>
                  val publicKey = session.identity.publicKey
                  // Reads the whole body into memory, failing if it is not received within one
                  // second, so it can be parsed as a string.
                  extractStrictEntity(1.second) { entity =>
                    val bodyJson = entity.data.utf8String
                    // Folds the three ways the body can be bad into one Left message. Examples:
                    // "abc" gives "Invalid JSON: ...", {"message":5} gives "Missing or invalid
                    // 'message' field: ...", {"message":""} gives "Message must not be empty".
                    val parsed: Either[String, String] =
                      io.circe.parser.parse(bodyJson) match
                        case Right(json) =>
                          json.hcursor.get[String]("message") match
                            case Right(msg) if msg.nonEmpty => Right(msg)
                            case Right(_) => Left("Message must not be empty")
                            case Left(err) => Left(s"Missing or invalid 'message' field: ${err.getMessage}")
                        case Left(err) =>
                          Left(s"Invalid JSON: ${err.getMessage}")

                    parsed match
                      case Right(message) =>
                        // The body is validated before the ownership lookup, so a malformed
                        // request is answered without touching the store.
                        withActivityOwnership(activityId, Some(publicKey), appContext) { conversation =>
                          // Only the first eight characters of the requester key are written to
                          // the log.
                          logger.info("Resubmitting activity {} at the request of {}", activityId, publicKey.take(8))
                          // The adapter is keyed by the conversation owner's key, so updates from
                          // the resubmitted run are published to that owner's SSE stream.
                          val adapter = notificationAdapter(notificationHub, conversation.publicKey)
                          val request = (replyTo: ActorRef[ConversationProtocol.ResubmitResult]) =>
                            ConversationProtocol.ResubmitActivity(publicKey, activityId, message, adapter, replyTo)

                          JsonResponses.onAskResult(logger, appContext.conversationManager.ask(request), "resubmit activity") {
                            case ConversationProtocol.ResubmitSuccess(response) =>
                              JsonResponses.completeJson(response, Created)
                            case ConversationProtocol.ResubmitFailure(error) =>
                              // Maps the failure code to an HTTP status; for example "CONFLICT"
                              // gives 409 and "COGNITION_NOT_CONFIGURED" gives 503, while any code
                              // not listed, such as an empty string, falls back to 400.
                              val code = error.code match
                                case "FORBIDDEN" => Forbidden
                                case "CONFLICT" => Conflict
                                case "COGNITION_NOT_CONFIGURED" => ServiceUnavailable
                                case "NOT_FOUND" => NotFound
                                case _ => BadRequest
                              complete(JsonResponses.heftyError(error, code))
                          }
                        }
                      // Here message is the validation text built above, returned with the
                      // helper's default error status.
                      case Left(message) =>
                        complete(JsonResponses.errorResponse(message))
                  }
                }
              }
            },
            // GET /api/v1/activities/{activityId}/logs — recent log entries for this activity
            path("logs") {
              get {
                AuthDirectives.authenticateSession(appContext.sessionManager)(using system, timeout) { session =>
                  val publicKey = session.identity.publicKey
                  // The ownership check runs before the limit parameter is read, so a foreign or
                  // unknown activity is refused whatever the query says.
                  withActivityOwnership(activityId, Some(publicKey), appContext) { _ =>
                    parameters("limit".as[Int].?(100)) { limit =>
                      // Keeps the limit in 1 to 500: limit=1000 becomes 500, limit=0 or -5 becomes
                      // 1, limit=42 stays 42, and a missing limit is 100.
                      val clamped = if (limit > 500) 500 else if (limit <= 0) 1 else limit
                      // Entries below INFO are filtered out by the buffer; each entry's optional
                      // activityId becomes JSON null when absent.
                      val entries = SystemLogBuffer.recentForActivity(activityId, clamped, minimumLevel = Some("INFO"))
                      JsonResponses.completeJson(Json.obj(
                        "logs" -> entries.map(e => Json.obj(
                          "timestamp" -> Json.fromString(e.timestamp.toString),
                          "level" -> Json.fromString(e.level),
                          "logger" -> Json.fromString(e.logger),
                          "message" -> Json.fromString(e.message),
                          "activityId" -> e.activityId.fold(Json.Null)(Json.fromString)
                        )).asJson
                      ))
                    }
                  }
                }
              }
            },
            // GET /api/v1/activities/{activityId}/attachments/{attachmentId}
            path("attachments" / Segment) { attachmentId =>
              get {
                // Attachments accept both agent and session callers; only the session branch
                // carries a key for the ownership comparison.
                AuthDirectives.authenticateAgentOrSession(appContext.sessionManager, activityId)(using system, timeout) {
                  case Left(_) =>
                    getAttachment(activityId, attachmentId, None, appContext)
                  case Right(session) =>
                    getAttachment(activityId, attachmentId, Some(session.identity.publicKey), appContext)
                }
              }
            }
          )
        }
      )
    }

  // --- Helpers ---

  /** One notification adapter per actor system and owner key, reused across requests. */
  private val notificationAdapters =
    // Keyed by actor system as well as owner key, so more than one actor system sharing this
    // object never reuses an adapter spawned in another system; computeIfAbsent creates at most
    // one entry per key.
    new ConcurrentHashMap[(ActorSystem[?], String), ActorRef[ActivityNotification]]()

  /** Returns an actor that forwards activity updates to the notification hub for the given owner. */
  private[unnamed] def notificationAdapter(notificationHub: SseEventBus, publicKey: String)(using
    system: ActorSystem[?],
    ec: ExecutionContext
  ): ActorRef[ActivityNotification] =
    // The first call for an owner spawns a system actor, and later calls reuse it. The random UUID
    // in the name keeps each name unique, because systemActorOf rejects a name that is already in use.
    notificationAdapters.computeIfAbsent((system, publicKey), _ => system.systemActorOf(
      Behaviors.receiveMessage[ActivityNotification] { update =>
        // Each update is published under the key captured when the adapter was created, not under
        // the key of whichever request later reuses it.
        notificationHub.publishActivity(update, publicKey)
        // The adapter keeps no state between messages and never stops itself, so it lives as long
        // as its actor system.
        Behaviors.same
      },
      s"activity-notification-adapter-${UUID.randomUUID()}"
    ))

  /** Runs the inner route with the activity's conversation, if the requester (when given) owns it. */
  private def withActivityOwnership(
    activityId: String,
    requester: Option[String],
    appContext: ServiceDefinitions.Services
  )(inner: Conversation => Route): Route =
    // Looks up the activity and then its conversation; each store call returns a Try of an Option,
    // so there are three outcomes at each step: found, missing (404) or failed (500).
    appContext.conversationStore.findActivity(activityId) match
      case Success(Some(activity)) =>
        appContext.conversationStore.findConversation(activity.conversationId) match
          case Success(Some(conversation)) =>
            // Option.forall is true for None, so an agent request (requester None) always passes;
            // Some(key) passes only when key equals the conversation's publicKey.
            if requester.forall(_ == conversation.publicKey) then inner(conversation)
            else
              // The denial is logged with the full requester key, or "<agent>" when none is given,
              // before returning 403.
              logger.warn(
                "Denied access to activity {} for requester {}: requester does not own its conversation",
                activityId,
                requester.getOrElse("<agent>")
              )
              complete(JsonResponses.errorResponse("Access denied", Forbidden))
          case Success(None) =>
            complete(JsonResponses.errorResponse("Conversation not found", NotFound))
          // The error message and exception text are logged at debug level only; the client sees a
          // fixed message with status 500.
          case Failure(e) =>
            logger.debug("Failed to verify ownership [activityId={}, error={}]", activityId, e.getMessage)
            logger.error("Failed to verify ownership")
            complete(JsonResponses.errorResponse("Failed to verify ownership", InternalServerError))
      case Success(None) =>
        complete(JsonResponses.errorResponse("Activity not found", NotFound))
      // A failure reading the activity itself is distinguished from a failure reading its
      // conversation by a different client message.
      case Failure(e) =>
        logger.debug("Failed to look up activity [activityId={}, error={}]", activityId, e.getMessage)
        logger.error("Failed to look up activity")
        complete(JsonResponses.errorResponse("Failed to look up activity", InternalServerError))

  private def stopActivity(
    activityId: String,
    requester: Option[String],
    appContext: ServiceDefinitions.Services,
    notificationHub: SseEventBus
  )(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // Ownership is verified before anything is sent to the conversation manager, so a refused
    // request never reaches the actor.
    withActivityOwnership(activityId, requester, appContext) { conversation =>
      logger.info(
        "Stopping activity {} on conversation {} at the request of {}",
        activityId,
        conversation.id,
        requester.getOrElse("<agent>")
      )
      // The adapter is chosen by the owner's key even when an agent asked for the stop, so
      // notifications always go to the conversation owner.
      val adapter = notificationAdapter(notificationHub, conversation.publicKey)
      // Sent with tell rather than ask: the manager's handling and any failure are not awaited,
      // and the requester is forwarded so the actor can tell agent from session.
      appContext.conversationManager ! ConversationProtocol.StopActivity(activityId, conversation.id, adapter, requester)
      // Reports stopped=true as soon as the message is queued, which does not mean the activity
      // has already stopped.
      JsonResponses.completeJson(Map("stopped" -> true))
    }

  private def injectCue(
    activityId: String,
    requester: Option[String],
    appContext: ServiceDefinitions.Services,
    notificationHub: SseEventBus
  )(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // The body must arrive within one second and is held in memory; parsing happens before the
    // ownership lookup, so a bad body is answered first.
    extractStrictEntity(1.second) { entity =>
      val bodyJson = entity.data.utf8String
      val parsed: Either[String, String] =
        io.circe.parser.parse(bodyJson) match
          case Right(json) =>
            // A cue must be a non-empty JSON string: {"cue":"go"} passes, {"cue":""} is refused as
            // empty, and {} or {"cue":1} fails decoding with the field error message.
            json.hcursor.get[String]("cue") match
              case Right(cue) if cue.nonEmpty => Right(cue)
              case Right(_) => Left("Cue must not be empty")
              case Left(err) => Left(s"Missing or invalid 'cue' field: ${err.getMessage}")
          case Left(err) =>
            Left(s"Invalid JSON: ${err.getMessage}")

      parsed match
        case Right(cue) =>
          // Uses the requester passed in from the route, so agent callers skip the key comparison
          // while session callers must own the conversation.
          withActivityOwnership(activityId, requester, appContext) { conversation =>
            logger.info(
              "Injecting cue into activity {} on conversation {} at the request of {}",
              activityId,
              conversation.id,
              requester.getOrElse("<agent>")
            )
            val adapter = notificationAdapter(notificationHub, conversation.publicKey)
            // Fire-and-forget tell; the manager receives the owner-keyed adapter so progress from
            // the cue reaches the owner's SSE stream.
            appContext.conversationManager ! ConversationProtocol.InjectCue(
              activityId,
              conversation.id,
              cue,
              adapter,
              requester
            )
            // sent=true only confirms that the message was handed to the manager.
            JsonResponses.completeJson(Map("sent" -> true))
          }
        case Left(message) =>
          complete(JsonResponses.errorResponse(message))
    }

  private def getAttachment(
    activityId: String,
    attachmentId: String,
    requester: Option[String],
    appContext: ServiceDefinitions.Services
  ): Route =
    // All file access happens inside the ownership check, so a refused or unknown activity never
    // touches the data directory.
    withActivityOwnership(activityId, requester, appContext) { conversation =>
      val config = appContext.config
      val dataPath = Paths.get(config.dataDir)
      val conversationDir = ConversationDirectories.conversationPath(dataPath, conversation.title, conversation.id)
      // The attachment is located by id within the owning conversation's directory; None is
      // reported as 404.
      ArtifactPaths.findAttachment(conversationDir, attachmentId) match {
        case Some(filePath) =>
          try {
            // The file is read fully into memory and Base64 adds about a third, so a 3 MB file
            // becomes a 4 MB string in the response.
            val bytes = Files.readAllBytes(filePath)
            val base64 = Base64.getEncoder.encodeToString(bytes)
            val fileName = filePath.getFileName.toString
            // The media type is derived only from the file name, not from the file's bytes.
            val mediaType = MimeTypes.fromFileName(fileName).mediaType.value
            // The response echoes both ids and adds the file name, absolute server path, media
            // type and raw byte count alongside the encoded data.
            JsonResponses.completeJson(
              Json.obj(
                "activityId" -> Json.fromString(activityId),
                "attachmentId" -> Json.fromString(attachmentId),
                "fileName" -> Json.fromString(fileName),
                "filePath" -> Json.fromString(filePath.toAbsolutePath.toString),
                "mediaType" -> Json.fromString(mediaType),
                "sizeBytes" -> Json.fromLong(bytes.length.toLong),
                "base64" -> Json.fromString(base64)
              )
            )
          } catch {
            // Any exception while reading, encoding or building the response is caught here and
            // turned into a 500 with a fixed message; the path and cause go only to the debug log.
            case e: Exception =>
              logger.debug(s"Failed to read attachment file [filePath=${filePath}, error=${e.getMessage}]")
              logger.error("Failed to read attachment")
              complete(JsonResponses.errorResponse("Failed to read attachment", InternalServerError))
          }
        // Reached when no attachment with this id exists in the conversation directory, even
        // though the activity itself was found and owned.
        case None =>
          complete(JsonResponses.errorResponse("Attachment not found", NotFound))
      }
    }
