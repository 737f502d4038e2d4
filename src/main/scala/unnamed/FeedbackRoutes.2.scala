package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser._
import io.circe.Json
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Duration
import java.util.UUID
import scala.concurrent.duration._
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success, Try}
import unnamed.OpenApiDocs._
import unnamed.OpenApiModels.PathItem
import unnamed.ServiceDefinitions.Services as AppContext

/**
 * User feedback endpoint
 *
 * Handles POST /api/v1/feedback
 * for bug reports, feature requests, and general feedback.
 * Requires session authentication.
 * Activity-based lookups and resolves check that the requester owns the activity's conversation.
 */
object FeedbackRoutes extends LazyLogging {
  import JsonResponses.{errorResponse as error, completeJson as ok}

  val openApiPaths: Map[String, PathItem] = Map(
    "/api/v1/feedback" -> postPath(
      operation(
        "Submit user feedback",
        List(feedbackTag),
        okResponse("Feedback submitted", objectSchema("submitted" -> booleanSchema(), "feedbackId" -> stringSchema())),
        Nil,
        sec,
        "Submit feedback (bug, feature, or general). Forwarded to platform if configured. Also accepts instrument responses with {requestId, response}.",
        None,
        Some(requestBody(objectSchema("type" -> enumSchema("bug", "feature", "general"), "message" -> stringSchema(), "activityId" -> optional(stringSchema()))))
      )
    ),
    "/api/v1/feedback/request-id/{activityId}" -> getPath(
      operation(
        "Get pending feedback instrument request ID",
        List(feedbackTag),
        okResponse("Feedback request ID lookup", objectSchema("found" -> booleanSchema(), "requestId" -> stringSchema())),
        List(pathParam("activityId", "Activity ID", stringSchema())),
        sec,
        "Look up the request ID of a pending user feedback instrument for a given activity.",
        None,
        None
      )
    ),
    "/api/v1/feedback/request-id" -> getPath(
      operation(
        "Generate feedback request ID",
        List(feedbackTag),
        jsonResponses("Feedback request ID", objectSchema("feedbackId" -> stringSchema())),
        Nil,
        sec,
        "",
        None,
        None
      )
    )
  )

  /**
   * User feedback endpoint routes
   */
  def route(
    implicit ctx: AppContext,
    system: ActorSystem[_],
    ec: ExecutionContext
  ): Route = {
    implicit lazy val timeout: org.apache.pekko.util.Timeout = org.apache.pekko.util.Timeout(30, java.util.concurrent.TimeUnit.SECONDS)

    def logFeedback(body: FeedbackBody, feedbackId: String): Unit = {
      val activitySuffix = body.activityId.fold("")(id => s", activityId=$id")
      logger.info(s"[Feedback $feedbackId] type=${body.feedbackType}$activitySuffix: ${body.message}")
    }

    pathPrefix("api" / "v1") {
      pathPrefix("feedback") {
        AuthDirectives.authenticateSession(ctx.sessionManager) { identity =>
          val publicKey = identity.identity.publicKey

          concat(
            post {
              // First try to parse as an instrument response {requestId, response}
              // If that fails, fall back to the original feedback submission format
              extractStrictEntity(1.second) { entity =>
                val body = entity.data.utf8String
                val maybeInstrumentResponse = parse(body).toOption.flatMap { json =>
                  val cursor = json.hcursor
                   for {
                     requestId <- cursor.get[String]("requestId").toOption
                   } yield (requestId, cursor.downField("response").as[Json].getOrElse(Json.Null))
                }

                maybeInstrumentResponse match {
                  case Some((requestId, responseJson)) =>
                    // Resolve instrument request
                    // Validate that the requester owns this request (authorization)
                    FeedbackInstruments.activityIdFor(requestId) match {
                      case Some(activityId) =>
                        ctx.conversationStore.findActivity(activityId) match {
                          case Success(Some(activity)) =>
                            ctx.conversationStore.findConversation(activity.conversationId) match {
                              case Success(Some(conversation)) if conversation.publicKey == publicKey =>
                                // Ownership verified — resolve the pending request
                                val resolved = FeedbackInstruments.resolve(requestId, responseJson)
                                logger.info(s"User feedback instrument response for $requestId: resolved=$resolved")
                                ok(Json.obj("success" -> Json.fromBoolean(resolved)))
                              case Success(Some(_)) =>
                                logger.warn("Denied feedback resolve for request {} on activity {}: requester does not own its conversation", requestId, activityId)
                                complete(error("Access denied", StatusCodes.Forbidden))
                              case Success(None) =>
                                complete(error("Conversation not found", StatusCodes.NotFound))
                              case Failure(e) =>
                                logger.debug(s"Failed to verify ownership for feedback request [requestId=$requestId, error=${e.getMessage}]")
                                logger.error("Failed to verify ownership")
                                complete(error("Failed to verify ownership", StatusCodes.InternalServerError))
                            }
                          case Success(None) =>
                            complete(error("Activity not found", StatusCodes.NotFound))
                          case Failure(e) =>
                            logger.debug(s"Failed to verify ownership for feedback request [requestId=$requestId, error=${e.getMessage}]")
                            logger.error("Failed to verify ownership")
                            complete(error("Failed to verify ownership", StatusCodes.InternalServerError))
                        }
                      case None =>
                        logger.debug(s"Resolving feedback request without activity attribution (legacy path) [requestId=$requestId]")
                        logger.warn("Resolving feedback request without activity attribution (legacy path)")
                        val resolved = FeedbackInstruments.resolve(requestId, responseJson)
                        ok(Json.obj("success" -> Json.fromBoolean(resolved)))
                    }

                  case None =>
                    // Submit new feedback
                    parse(body) match {
                      case Left(failure) =>
                        complete(error(s"Invalid JSON: ${failure.getMessage}"))
                      case Right(json) =>
                        val validated = (for {
                          feedbackType <- json.hcursor.get[String]("type")
                          _ <- if (List("bug", "feature", "general").contains(feedbackType)) Right(())
                               else Left(io.circe.DecodingFailure(s"Invalid feedback type: $feedbackType. Must be 'bug', 'feature', or 'general'", Nil))
                          message <- json.hcursor.get[String]("message")
                        } yield FeedbackBody(feedbackType, message, json.hcursor.get[String]("activityId").toOption)).left.map(_.message)
 
                        validated match {
                          case Right(feedback) =>
                            val feedbackId = UUID.randomUUID().toString

                            // Check if platform forwarding is enabled
                            val platform = ctx.platformConfigRef.get()

                            if (platform.enabled && platform.apiKey.isDefined) {
                              // Forward to platform
                              Try {
                                val payload = Json.obj(
                                  "feedbackId" -> Json.fromString(feedbackId),
                                  "type" -> Json.fromString(feedback.feedbackType),
                                  "message" -> Json.fromString(feedback.message),
                                  "activityId" -> feedback.activityId.fold(Json.Null)(Json.fromString)
 )

                                val client = HttpClient.newBuilder()
                                  .connectTimeout(Duration.ofSeconds(10))
                                  .build()

                                val base = platform.url.stripSuffix("/")
                                val request = HttpRequest.newBuilder()
                                  .uri(URI.create(s"$base/api/feedback"))
                                  .timeout(Duration.ofSeconds(15))
                                  .header("Content-Type", "application/json")
                                  .header("X-API-Key", platform.apiKey.get)
                                  .POST(HttpRequest.BodyPublishers.ofString(payload.noSpaces))
                                  .build()

                                val response = client.send(request, HttpResponse.BodyHandlers.ofString())

                                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                                  ()
                                } else {
                                  throw new RuntimeException(s"Platform API returned status ${response.statusCode()}: ${response.body()}")
                                }
                              } match {
                                case Success(_) =>
                                  logger.info(s"Feedback $feedbackId forwarded to platform")
                                case Failure(e) =>
                                  logger.debug(s"Failed to forward feedback to platform [feedbackId=$feedbackId, error=${e.getMessage}]")
                                  logger.warn("Failed to forward feedback to platform")
                                  logFeedback(feedback, feedbackId)
                              }
                            } else {
                              logFeedback(feedback, feedbackId)
                            }

                            ok(Json.obj(
                              "submitted" -> Json.fromBoolean(true),
                              "feedbackId" -> Json.fromString(feedbackId)
                            ))

                          case Left(message) =>
                            complete(error(message))
                        }
                    }
                }
              }
            },

            // look up the pending feedback request ID for an activity the requester owns
            path("request-id" / Segment) { activityId =>
              get {
                ctx.conversationStore.findActivity(activityId) match {
                  case Success(Some(activity)) =>
                    ctx.conversationStore.findConversation(activity.conversationId) match {
                      case Success(Some(conversation)) if conversation.publicKey == publicKey =>
                        FeedbackInstruments.pendingRequestId(activityId) match {
                          case Some(requestId) =>
                            ok(Json.obj(
                              "found" -> Json.fromBoolean(true),
                              "requestId" -> Json.fromString(requestId)
                            ))
                          case None =>
                            ok(Json.obj(
                              "found" -> Json.fromBoolean(false),
                              "requestId" -> Json.fromString("")
                            ))
                        }
                      case Success(Some(_)) =>
                        logger.warn("Denied feedback request-id lookup for activity {}: requester does not own its conversation", activityId)
                        complete(error("Access denied", StatusCodes.Forbidden))
                      case Success(None) =>
                        complete(error("Conversation not found", StatusCodes.NotFound))
                      case Failure(e) =>
                        logger.debug(s"Failed to verify ownership [activityId=$activityId, error=${e.getMessage}]")
                        logger.error("Failed to verify ownership")
                        complete(error("Failed to verify ownership", StatusCodes.InternalServerError))
                    }
                  case Success(None) =>
                    complete(error("Activity not found", StatusCodes.NotFound))
                  case Failure(e) =>
                    logger.debug(s"Failed to look up activity [activityId=$activityId, error=${e.getMessage}]")
                    logger.error("Failed to look up activity")
                    complete(error("Failed to look up activity", StatusCodes.InternalServerError))
                }
              }
            },

            // generate a feedback request ID for tracking
            path("request-id") {
              get {
                val feedbackId = UUID.randomUUID().toString
                ok(Json.obj("feedbackId" -> Json.fromString(feedbackId)))
              }
            }
          )
        }
      }
    }
  }
}
