/*
 * Serves the authenticated knowledge-base and user-feedback HTTP endpoints under /api/v1, and
 * supplies their OpenAPI path descriptions. route joins feedbackRoute with the knowledge routes,
 * and every knowledge branch asks the knowledge manager actor, then maps its reply or
 * KnowledgeError to a JSON response and status code. The feedback POST either completes a pending
 * JsonRequestBroker request or records new feedback, which is optionally forwarded to a configured
 * platform over plain HTTP. Activity-based feedback calls check that the caller's public key owns
 * the activity's conversation before acting. getOpenApiPaths merges the two static path maps for
 * the API document.
 */
package unnamed

import unnamed.ServiceDefinitions.Services as AppContext
import unnamed.KnowledgeProtocol.*

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import com.typesafe.scalalogging.LazyLogging
import io.circe.parser._
import io.circe.Json

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Duration
import java.util.UUID
import java.util.concurrent.TimeUnit
import scala.concurrent.duration.*
import scala.concurrent.ExecutionContext
import OpenApiModels.{ApiMediaType as MediaType, ApiResponse, PathItem}
import scala.util.{Failure, Success, Try}

/**
 * Holds the knowledge routes, the feedback routes and the OpenAPI descriptions of both, sharing
 * one logger.
 */
object FeedbackRoutes extends LazyLogging:

  /**
   * Static OpenAPI description of the knowledge endpoints, built once when the object is
   * initialised and merged with feedbackOpenApiPaths by getOpenApiPaths.
   */
  private val openApiPaths: Map[String, PathItem] =
    // Query parameters of the list operation, matching what the GET handler reads; the handler
    // defaults limit to 50 and offset to 0 when they are absent.
    val listParameters = List(
      OpenApiDocs.queryParam("knowledgeType", "Filter by type", OpenApiDocs.stringSchema()),
      OpenApiDocs.queryParam("status", "Filter by status", OpenApiDocs.stringSchema()),
      OpenApiDocs.queryParam("category", "Filter by category", OpenApiDocs.stringSchema()),
      OpenApiDocs.queryParam("limit", "Maximum results", OpenApiDocs.integerSchema()),
      OpenApiDocs.queryParam("offset", "Result offset", OpenApiDocs.integerSchema())
    )
    // Shared {ids: [string]} body used by both the delete and the consolidate operations.
    val idsBody = OpenApiDocs.jsonRequestBody(
      OpenApiDocs.objectSchema("ids" -> OpenApiDocs.arraySchema(OpenApiDocs.stringSchema()))
    )
    // Rebuild answers 202 rather than 200, and the common error responses are appended to that
    // map.
    val rebuildResponses = Map(
      "202" -> ApiResponse(
        "Rebuild accepted",
        Map("application/json" -> MediaType(Some(OpenApiDocs.objectSchema())))
      )
    ) ++ OpenApiDocs.errorResponses
    // Keys are URL templates; getAndDelete, getAndPut, getOnly and postOnly choose which HTTP
    // methods each path item documents.
    Map(
      "/api/v1/knowledge" -> OpenApiDocs.getAndDelete(
        OpenApiDocs.operation(
          "List knowledge items",
          List(OpenApiDocs.knowledgeTag),
          OpenApiDocs.responses("Knowledge list", OpenApiDocs.objectSchema()),
          listParameters
        ),
        OpenApiDocs.operation(
          "Delete knowledge items",
          List(OpenApiDocs.knowledgeTag),
          requestBody = Some(idsBody),
          responses = OpenApiDocs.responses("Deletion result", OpenApiDocs.objectSchema())
        )
      ),
      "/api/v1/knowledge/{id}" -> OpenApiDocs.getAndPut(
        OpenApiDocs.operation(
          "Get knowledge item",
          List(OpenApiDocs.knowledgeTag),
          parameters = List(OpenApiDocs.pathParameter("id", "Knowledge item ID", OpenApiDocs.idSchema)),
          responses = OpenApiDocs.responses("Knowledge item", OpenApiDocs.objectSchema()) ++
            Map("404" -> OpenApiDocs.notFound)
        ),
        OpenApiDocs.operation(
          "Update knowledge item",
          List(OpenApiDocs.knowledgeTag),
          parameters = List(OpenApiDocs.pathParameter("id", "Knowledge item ID", OpenApiDocs.idSchema)),
          requestBody = Some(
            OpenApiDocs.jsonRequestBody(
              OpenApiDocs.objectSchema(
                "title" -> OpenApiDocs.optional(OpenApiDocs.stringSchema()),
                "content" -> OpenApiDocs.optional(OpenApiDocs.stringSchema()),
                "category" -> OpenApiDocs.optional(OpenApiDocs.stringSchema()),
                "knowledgeType" -> OpenApiDocs.optional(OpenApiDocs.stringSchema())
              )
            )
          ),
          responses = OpenApiDocs.responses("Updated knowledge item", OpenApiDocs.objectSchema())
        )
      ),
      "/api/v1/knowledge/stats" -> OpenApiDocs.getOnly(
        OpenApiDocs.operation(
          "Get knowledge statistics",
          List(OpenApiDocs.knowledgeTag),
          OpenApiDocs.responses("Knowledge stats", OpenApiDocs.objectSchema()) - "400" - "404"
        )
      ),
      "/api/v1/knowledge/consolidate" -> OpenApiDocs.postOnly(
        OpenApiDocs.operation(
          "Generate consolidation proposal",
          List(OpenApiDocs.knowledgeTag),
          requestBody = Some(idsBody),
          responses = OpenApiDocs.responses("Consolidation proposal", OpenApiDocs.objectSchema())
        )
      ),
      "/api/v1/knowledge/consolidate/confirm" -> OpenApiDocs.postOnly(
        OpenApiDocs.operation(
          "Confirm consolidation",
          List(OpenApiDocs.knowledgeTag),
          requestBody = Some(
            OpenApiDocs.jsonRequestBody(
              OpenApiDocs.objectSchema(
                "ids" -> OpenApiDocs.arraySchema(OpenApiDocs.stringSchema()),
                "proposal" -> OpenApiDocs.stringSchema()
              )
            )
          ),
          responses = OpenApiDocs.responses("Consolidation result", OpenApiDocs.objectSchema())
        )
      ),
      "/api/v1/knowledge/rebuild-embeddings" -> OpenApiDocs.postOnly(
        OpenApiDocs.operation(
          "Rebuild knowledge embeddings",
          List(OpenApiDocs.knowledgeTag),
          rebuildResponses,
          description = "Long-running operation to rebuild vector embeddings."
        )
      ),
      "/api/v1/knowledge/consolidation-candidates" -> OpenApiDocs.getOnly(
        OpenApiDocs.operation(
          "Find consolidation candidates",
          List(OpenApiDocs.knowledgeTag),
          OpenApiDocs.responses("Consolidation suggestions", OpenApiDocs.objectSchema())
        )
      ),
      "/api/v1/knowledge/import-files" -> OpenApiDocs.postOnly(
        OpenApiDocs.operation(
          "Import knowledge from local files",
          List(OpenApiDocs.knowledgeTag),
          requestBody = Some(
            OpenApiDocs.jsonRequestBody(
              OpenApiDocs.objectSchema(
                "files" -> OpenApiDocs.arraySchema(
                  OpenApiDocs.objectSchema(
                    "name" -> OpenApiDocs.stringSchema(),
                    "content" -> OpenApiDocs.stringSchema()
                  )
                ),
                "importSessionId" -> OpenApiDocs.optional(OpenApiDocs.stringSchema())
              )
            )
          ),
          responses = OpenApiDocs.responses(
            "File import result",
            OpenApiDocs.objectSchema(
              "imported" -> OpenApiDocs.integerSchema(),
              "failed" -> OpenApiDocs.integerSchema(),
              "skipped" -> OpenApiDocs.optional(OpenApiDocs.integerSchema()),
              "errors" -> OpenApiDocs.arraySchema(
                OpenApiDocs.objectSchema(
                  "file" -> OpenApiDocs.stringSchema(),
                  "error" -> OpenApiDocs.stringSchema()
                )
              )
            )
          )
        )
      )
    )

  /**
   * Merges both maps with ++; their keys do not overlap, so neither map overrides the other.
   */
  def getOpenApiPaths: Map[String, PathItem] = openApiPaths ++ feedbackOpenApiPaths

  /**
   * Builds the combined route, taking the application services plus an implicit actor system and
   * execution context, which are passed on explicitly to feedbackRoute.
   */
  def route(
      appContext: AppContext
  )(using
      system: ActorSystem[?],
      ec: ExecutionContext
  ): Route =
    // Given ask timeout picked up by every knowledgeManager.ask below; a reply that is slower than
    // 60 seconds fails the ask future.
    given askTimeout: Timeout = Timeout(60, TimeUnit.SECONDS)

    // concat tries feedbackRoute first, and only when it rejects does the request fall through to
    // the knowledge routes under the same /api/v1 prefix.
    concat(feedbackRoute(appContext, system, ec), pathPrefix("api" / "v1") {
      // Every knowledge branch below is authenticated first, so authContext is available to each
      // of them.
      pathPrefix("knowledge") {
        // Session authentication runs before the import service is built, so that service is
        // created anew for each authenticated request to the knowledge prefix.
        AuthDirectives.authenticateSession(appContext.sessionManager) { authContext =>
          // importService is None when no knowledge indexer is configured; the import-files branch
          // checks this and answers 503.
          val importService = appContext.knowledgeIndexer.map { indexer =>
            // The service gets the swappable cognition and embedding providers, the store, the
            // indexer and the NLP service, all taken from the application context.
            new FileImportService(
              appContext.swappableCognitionProvider,
              appContext.knowledgeStore,
              appContext.swappableEmbeddingService,
              indexer,
              Some(appContext.nlpService),
              progressListener = appContext.sseEventBus match {
                // With an SSE bus, import progress events are published to the caller's public
                // key, so only that user's stream receives them.
                case Some(bus) =>
                  event => bus.publishImportProgress(event, authContext.identity.publicKey)
                // Without a bus, progress events are dropped by a no-op listener.
                case None =>
                  _ => ()
              },
              sessionRegistry = RegistryDefaults.getShared,
              usageSink = UsageSinks.UserUsageSink(Some(appContext.sessionManager), Some(authContext.identity.publicKey))
            )
          }

          // Alternatives are tried in order; the fixed names such as stats must come before
          // path(Segment), which would otherwise capture them as an item id.
          concat(
            path("import-files") {
              // Import runs only for POST, with a request timeout widened to 180 seconds for long
              // imports.
              post {
                // Overrides the server request timeout for this branch only, allowing the import
                // up to 180 seconds.
                withRequestTimeout(180.seconds) {
                  // The body is decoded as FileImportRequest; a body that does not decode never
                  // reaches the handler.
                  JsonResponses.jsonEntity[FileImportRequest] { request =>
                    // Checked per request, because the indexer may be missing from the application
                    // context.
                    if importService.isEmpty then
                      complete(
                        JsonResponses.errorResponse(
                          "File import service is unavailable: knowledge indexer is not configured",
                          StatusCodes.ServiceUnavailable
                        )
                      )
                    else
                      // The agent language is resolved before importing; if that future fails,
                      // onSuccess fails the route instead of starting an import.
                      onSuccess(AgentLanguageResolver.resolveAgentLanguage(
                        authContext.identity.publicKey,
                        appContext.sessionManager,
                        appContext.i18nService
                      )) { language =>
                        // Each import call gets a new random activity ID.
                        val importActivityId = UUID.randomUUID().toString
                        // Import success returns the service response with 200, and any failed
                        // future becomes a 500 carrying the exception message.
                        onComplete(importService.get.importFiles(request, importActivityId, language = Some(language))) {
                          case Success(response) =>
                            JsonResponses.completeJson(response, StatusCodes.OK)
                          case Failure(e) =>
                            logger.warn(s"File import failed: ${e.getMessage}")
                            complete(
                              JsonResponses.errorResponse(
                                s"File import failed: ${e.getMessage}",
                                StatusCodes.InternalServerError
                              )
                            )
                        }
                      }
                  }
                }
              }
            },
            path("stats") {
              // Asks the manager for statistics with a plain ActorRef reply, so no KnowledgeError
              // cases are matched here.
              get {
                // onAskResult takes the logger, the ask future and a description of the action,
                // then hands the reply to the block when the ask succeeds.
                JsonResponses.onAskResult(
                  logger,
                  appContext.knowledgeManager.ask((replyTo: org.apache.pekko.actor.typed.ActorRef[KnowledgeStats]) => GetStats(replyTo)),
                  "get knowledge stats"
                ) { stats =>
                  JsonResponses.completeJson(stats)
                }
              }
            },
            path("rebuild-embeddings") {
              // Starts an embedding rebuild and replies 202 Accepted, since the operation is
              // documented as long-running.
              post {
                JsonResponses.onAskResult(
                  logger,
                  appContext.knowledgeManager.ask((replyTo: AskResult[KnowledgeRebuildEmbeddingsResponse]) =>
                    RebuildEmbeddings(replyTo)
                  ),
                  "rebuild embeddings"
                ) {
                  // Error mapping: ConfigurationError gives 503, OperationFailed gives 500, and
                  // any other KnowledgeError falls through to 404.
                  case Right(response) =>
                    JsonResponses.completeJson(response, StatusCodes.Accepted)
                  case Left(KnowledgeError.ConfigurationError(reason)) =>
                    complete(
                      JsonResponses.errorResponse(
                        s"Rebuild embeddings configuration error: $reason",
                        StatusCodes.ServiceUnavailable
                      )
                    )
                  case Left(KnowledgeError.OperationFailed(reason)) =>
                    complete(
                      JsonResponses.errorResponse(
                        s"Rebuild embeddings error: $reason",
                        StatusCodes.InternalServerError
                      )
                    )
                  case Left(error) =>
                    complete(
                      JsonResponses.errorResponse(
                        s"Rebuild embeddings error: $error",
                        StatusCodes.NotFound
                      )
                    )
                }
              }
            },
            path("consolidate" / "confirm") {
              post {
                // The confirm step resends the chosen ids together with the proposal text produced
                // by the consolidate step.
                JsonResponses.jsonEntity[KnowledgeConsolidateConfirmRequest] { request =>
                  // Same status mapping as rebuild: ConfigurationError gives 503, OperationFailed
                  // gives 500, and other errors give 404.
                  JsonResponses.onAskResult(
                    logger,
                    appContext.knowledgeManager.ask((replyTo: AskResult[KnowledgeConsolidateConfirmResponse]) =>
                      ConsolidateKnowledgeConfirm(request.ids, request.proposal, replyTo)
                    ),
                    "confirm consolidation"
                  ) {
                    case Right(response) =>
                      JsonResponses.completeJson(response)
                    case Left(KnowledgeError.ConfigurationError(reason)) =>
                      complete(
                        JsonResponses.errorResponse(
                          s"Consolidation confirm configuration error: $reason",
                          StatusCodes.ServiceUnavailable
                        )
                      )
                    case Left(KnowledgeError.OperationFailed(reason)) =>
                      complete(
                        JsonResponses.errorResponse(
                          s"Consolidation confirm error: $reason",
                          StatusCodes.InternalServerError
                        )
                      )
                    case Left(error) =>
                      complete(
                        JsonResponses.errorResponse(
                          s"Consolidation confirm error: $error",
                          StatusCodes.NotFound
                        )
                      )
                  }
                }
              }
            },
            path("consolidate") {
              post {
                // Produces a consolidation proposal for the given ids, in the caller's agent
                // language and tagged with their public key.
                JsonResponses.jsonEntity[KnowledgeConsolidateRequest] { request =>
                  // Language resolution must finish before the ask, because the language is part
                  // of the ConsolidateKnowledge message.
                  onSuccess(AgentLanguageResolver.resolveAgentLanguage(
                    authContext.identity.publicKey,
                    appContext.sessionManager,
                    appContext.i18nService
                  )) { language =>
                    // Only OperationFailed is mapped to 500 here; every other KnowledgeError,
                    // ConfigurationError included, gives 404.
                    JsonResponses.onAskResult(
                      logger,
                      appContext.knowledgeManager.ask((replyTo: AskResult[KnowledgeConsolidateResponse]) =>
                        ConsolidateKnowledge(request.ids, replyTo, Some(authContext.identity.publicKey), Some(language))
                      ),
                      "consolidate knowledge"
                    ) {
                      case Right(response) =>
                        JsonResponses.completeJson(response)
                      case Left(KnowledgeError.OperationFailed(reason)) =>
                        complete(
                          JsonResponses.errorResponse(
                            s"Consolidation process error: $reason",
                            StatusCodes.InternalServerError
                          )
                        )
                      case Left(error) =>
                        complete(
                          JsonResponses.errorResponse(
                            s"Consolidation error: $error",
                            StatusCodes.NotFound
                          )
                        )
                    }
                  }
                }
              }
            },
            path("consolidation-candidates") {
              get {
                // Takes no input; the manager picks the candidates itself, and errors map as in
                // consolidate, with 500 for OperationFailed and 404 for the rest.
                JsonResponses.onAskResult(
                  logger,
                  appContext.knowledgeManager.ask((replyTo: AskResult[KnowledgeConsolidationSuggestionsResponse]) =>
                    FindConsolidationCandidates(replyTo)
                  ),
                  "find consolidation candidates"
                ) {
                  case Right(response) =>
                    JsonResponses.completeJson(response)
                  case Left(KnowledgeError.OperationFailed(reason)) =>
                    complete(
                      JsonResponses.errorResponse(
                        s"Consolidation candidates process error: $reason",
                        StatusCodes.InternalServerError
                      )
                    )
                  case Left(error) =>
                    complete(
                      JsonResponses.errorResponse(
                        s"Consolidation candidates error: $error",
                        StatusCodes.NotFound
                      )
                    )
                }
              }
            },
            get {
              // The list matches only /knowledge or /knowledge/ exactly, so deeper paths fall
              // through to the branches after it.
              pathEndOrSingleSlash {
                // Missing limit and offset become 50 and 0; a value that does not parse as Int
                // rejects the request.
                parameters(
                  "knowledgeType".as[String].?,
                  "status".as[String].?,
                  "category".as[String].?,
                  "limit".as[Int].?(50),
                  "offset".as[Int].?(0)
                ) { (knowledgeType, status, category, limit, offset) =>
                  // Case-insensitive lookup of the type name; an unknown name such as
                  // knowledgeType=foo yields None, so the list is then not filtered by type at
                  // all.
                  val typeOpt = knowledgeType.flatMap { t =>
                    KnowledgeType.values.find(_.toString.equalsIgnoreCase(t))
                  }
                  JsonResponses.onAskResult(
                    logger,
                    appContext.knowledgeManager.ask((replyTo: org.apache.pekko.actor.typed.ActorRef[KnowledgeListResponse]) =>
                      ListKnowledge(typeOpt, status, category, limit, offset, replyTo)
                    ),
                    "list knowledge"
                  ) { response =>
                    JsonResponses.completeJson(response)
                  }
                }
              }
            },
            delete {
              // Bulk delete on the collection path, taking the ids from a JSON body.
              pathEndOrSingleSlash {
                // The body holds the ids to delete, and the manager's KnowledgeDeleteResponse is
                // returned as it stands.
                JsonResponses.jsonEntity[KnowledgeDeleteRequest] { request =>
                  JsonResponses.onAskResult(
                    logger,
                    appContext.knowledgeManager.ask((replyTo: org.apache.pekko.actor.typed.ActorRef[KnowledgeDeleteResponse]) =>
                      DeleteKnowledge(request.ids, replyTo)
                    ),
                    "delete knowledge"
                  ) { response =>
                    JsonResponses.completeJson(response)
                  }
                }
              }
            },
            path(Segment) { id =>
              // Methods for a single item id; a method other than GET or PUT is rejected by both
              // branches.
              concat(
                get {
                  // Maps ItemNotFound to 404, ConfigurationError to 503 and OperationFailed to
                  // 500.
                  JsonResponses.onAskResult(
                    logger,
                    appContext.knowledgeManager.ask((replyTo: AskResult[KnowledgeGetResponse]) =>
                      GetKnowledge(id, replyTo)),
                    "get knowledge"
                  ) {
                    case Right(response) =>
                      JsonResponses.completeJson(response)
                    case Left(KnowledgeError.ItemNotFound(_)) =>
                      complete(
                        JsonResponses.errorResponse(
                          "Knowledge item not found",
                          StatusCodes.NotFound
                        )
                      )
                    case Left(KnowledgeError.ConfigurationError(reason)) =>
                      complete(
                        JsonResponses.errorResponse(
                          s"Configuration error: $reason",
                          StatusCodes.ServiceUnavailable
                        )
                      )
                    case Left(KnowledgeError.OperationFailed(reason)) =>
                      complete(
                        JsonResponses.errorResponse(
                          s"Knowledge operation failed: $reason",
                          StatusCodes.InternalServerError
                        )
                      )
                  }
                },
                put {
                  // The body is decoded as KnowledgeUpdateRequest, and then the id from the URL is
                  // applied.
                  JsonResponses.jsonEntity[KnowledgeUpdateRequest] { request =>
                    // Copies the body field by field but takes the id from the URL segment, so any
                    // id sent in the body is ignored.
                    val updated = KnowledgeUpdateRequest(
                      id = id,
                      name = request.name,
                      description = request.description,
                      category = request.category,
                      guidance = request.guidance,
                      indicators = request.indicators,
                      triggerConditions = request.triggerConditions,
                      keywords = request.keywords,
                      requiredInstruments = request.requiredInstruments,
                      aliases = request.aliases,
                      statements = request.statements,
                      status = request.status
                    )
                    // The update uses the same error-to-status mapping as the get branch.
                    JsonResponses.onAskResult(
                      logger,
                      appContext.knowledgeManager.ask((replyTo: AskResult[KnowledgeUpdateResponse]) =>
                        UpdateKnowledge(updated, replyTo)),
                      "update knowledge"
                    ) {
                      case Right(response) =>
                        JsonResponses.completeJson(response)
                      case Left(KnowledgeError.ItemNotFound(_)) =>
                        complete(
                          JsonResponses.errorResponse(
                            "Knowledge item not found",
                            StatusCodes.NotFound
                          )
                        )
                      case Left(KnowledgeError.ConfigurationError(reason)) =>
                        complete(
                          JsonResponses.errorResponse(
                            s"Configuration error: $reason",
                            StatusCodes.ServiceUnavailable
                          )
                        )
                      case Left(KnowledgeError.OperationFailed(reason)) =>
                        complete(
                          JsonResponses.errorResponse(
                            s"Knowledge operation failed: $reason",
                            StatusCodes.InternalServerError
                          )
                        )
                    }
                  }
                }
              )
            }
          )
        }
      }
    })

  /**
   * User feedback endpoint
   *
   * Handles POST /api/v1/feedback
   * for bug reports, feature requests, and general feedback.
   * Requires session authentication.
   * Activity-based lookups and resolves check that the requester owns the activity's conversation.
   */
  import JsonResponses.{errorResponse as error, completeJson as ok}

  /** A submitted feedback: its type (bug, feature or general), its text and the activity it is about, if any. */
  private final case class FeedbackBody(feedbackType: String, message: String, activityId: Option[String])

  /**
   * OpenAPI description of the three feedback endpoints, built with the OpenApiDocs helpers
   * imported wildcard-style into this block.
   */
  private val feedbackOpenApiPaths: Map[String, PathItem] = {
    import unnamed.OpenApiDocs._
    Map(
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
  }

  /**
   * User feedback endpoint routes
   */
  private def feedbackRoute(
    implicit ctx: AppContext,
    system: ActorSystem[_],
    ec: ExecutionContext
  ): Route = {
    // Implicit 30-second timeout that stays in scope for the feedback routes.
    implicit lazy val timeout: org.apache.pekko.util.Timeout = org.apache.pekko.util.Timeout(30, java.util.concurrent.TimeUnit.SECONDS)

    // Fallback record of feedback in the application log, used when platform forwarding is
    // disabled or fails.
    def logFeedback(body: FeedbackBody, feedbackId: String): Unit = {
      // Adds the activity only when one was given: Some("a1") yields ", activityId=a1", and None
      // yields an empty suffix.
      val activitySuffix = body.activityId.fold("")(id => s", activityId=$id")
      logger.info(s"[Feedback $feedbackId] type=${body.feedbackType}$activitySuffix: ${body.message}")
    }

    // Matched under /api/v1/feedback, and every feedback branch requires an authenticated session.
    pathPrefix("api" / "v1") {
      pathPrefix("feedback") {
        AuthDirectives.authenticateSession(ctx.sessionManager) { authContext =>
          // The caller's public key, compared with conversation.publicKey in each ownership check
          // below.
          val publicKey = authContext.identity.publicKey

          // POST has no path directive, so it matches any path under /feedback; the GET branches
          // follow it.
          concat(
            post {
              // First try to parse as an instrument response {requestId, response}
              // If that fails, fall back to the original feedback submission format
              extractStrictEntity(1.second) { entity =>
                // Decoded as UTF-8, then parsed again in the feedback branch if it is not an
                // instrument response.
                val body = entity.data.utf8String
                // A body is treated as an instrument response whenever it is JSON with a string
                // requestId field. A missing or invalid JSON body yields None here and is handled
                // by the feedback branch.
                val maybeInstrumentResponse = parse(body).toOption.flatMap { json =>
                  val cursor = json.hcursor
                   // A missing response field becomes Json.Null, so {"requestId":"r1"} completes
                   // r1 with null.
                   for {
                     requestId <- cursor.get[String]("requestId").toOption
                   } yield (requestId, cursor.downField("response").as[Json].getOrElse(Json.Null))
                }

                // Dispatches on the first parse: an instrument response resolves a pending
                // request, and anything else is handled as a new feedback submission.
                maybeInstrumentResponse match {
                  case Some((requestId, responseJson)) =>
                    // Resolve instrument request
                    // Validate that the requester owns this request (authorization)
                    JsonRequestBroker.activityForRequest(requestId) match {
                      // The request is linked to an activity: walk from the activity to its
                      // conversation and compare its owner with the caller.
                      case Some(activityId) =>
                        ctx.conversationStore.findActivity(activityId) match {
                          case Success(Some(activity)) =>
                            ctx.conversationStore.findConversation(activity.conversationId) match {
                              // Only the owner's call completes the request; success in the reply
                              // reports whether the broker found and completed it.
                              case Success(Some(conversation)) if conversation.publicKey == publicKey =>
                                // Ownership verified — resolve the pending request
                                val resolved = JsonRequestBroker.completeRequest(requestId, responseJson)
                                logger.info(s"User feedback instrument response for $requestId: resolved=$resolved")
                                ok(Json.obj("success" -> Json.fromBoolean(resolved)))
                              // The conversation exists but belongs to another key, so the call is
                              // refused with 403.
                              case Success(Some(_)) =>
                                logger.warn("Denied feedback resolve for request {} on activity {}: requester does not own its conversation", requestId, activityId)
                                complete(error("Access denied", StatusCodes.Forbidden))
                              case Success(None) =>
                                complete(error("Conversation not found", StatusCodes.NotFound))
                              // The exception detail is logged only at debug level, while the
                              // error log and the response carry a generic message.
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
                      // The broker has no activity for this request id, so it is completed without
                      // any ownership check.
                      case None =>
                        logger.debug(s"Resolving feedback request without activity attribution (legacy path) [requestId=$requestId]")
                        logger.warn("Resolving feedback request without activity attribution (legacy path)")
                        val resolved = JsonRequestBroker.completeRequest(requestId, responseJson)
                        ok(Json.obj("success" -> Json.fromBoolean(resolved)))
                    }

                  case None =>
                    // Submit new feedback
                    parse(body) match {
                      case Left(failure) =>
                        complete(error(s"Invalid JSON: ${failure.getMessage}"))
                      case Right(json) =>
                        // Checks run in order and stop at the first failure: a missing type, then
                        // a type outside bug/feature/general, then a missing message. A non-string
                        // activityId is dropped rather than rejected.
                        val validated = (for {
                          feedbackType <- json.hcursor.get[String]("type")
                          _ <- if (List("bug", "feature", "general").contains(feedbackType)) Right(())
                               else Left(io.circe.DecodingFailure(s"Invalid feedback type: $feedbackType. Must be 'bug', 'feature', or 'general'", Nil))
                          message <- json.hcursor.get[String]("message")
                        } yield FeedbackBody(feedbackType, message, json.hcursor.get[String]("activityId").toOption)).left.map(_.message)
 
                        // The first failed check's message becomes the error response; a valid
                        // body proceeds to forwarding or logging.
                        validated match {
                          case Right(feedback) =>
                            // A fresh id for each submission, echoed to the caller and sent with
                            // the forwarded payload.
                            val feedbackId = UUID.randomUUID().toString

                            // Check if platform forwarding is enabled
                            val platform = ctx.platformConfigRef.get()

                            // Forwarding needs both the enabled flag and an API key; otherwise the
                            // feedback is only written to the log.
                            if (platform.enabled && platform.apiKey.isDefined) {
                              // Forward to platform
                              Try {
                                // activityId is sent as JSON null when absent, so the field is
                                // always present in the payload.
                                val payload = Json.obj(
                                  "feedbackId" -> Json.fromString(feedbackId),
                                  "type" -> Json.fromString(feedback.feedbackType),
                                  "message" -> Json.fromString(feedback.message),
                                  "activityId" -> feedback.activityId.fold(Json.Null)(Json.fromString)
 )

                                // A new client per submission, with a 10-second connect timeout
                                // and a 15-second request timeout.
                                val client = HttpClient.newBuilder()
                                  .connectTimeout(Duration.ofSeconds(10))
                                  .build()

                                // Stripping one trailing slash keeps the joined path to a single
                                // slash: a base ending in "/" and one without both give base +
                                // "/api/feedback".
                                val base = platform.url.stripSuffix("/")
                                val request = HttpRequest.newBuilder()
                                  .uri(URI.create(s"$base/api/feedback"))
                                  .timeout(Duration.ofSeconds(15))
                                  .header("Content-Type", "application/json")
                                  .header("X-API-Key", platform.apiKey.get)
                                  .POST(HttpRequest.BodyPublishers.ofString(payload.noSpaces))
                                  .build()

                                // Synchronous send; the route does not answer until the platform
                                // responds or the timeout expires.
                                val response = client.send(request, HttpResponse.BodyHandlers.ofString())

                                // Any 2xx status counts as delivered; any other status throws, so
                                // it lands in the Failure case with the status and body in the
                                // message.
                                if (response.statusCode() >= 200 && response.statusCode() < 300) {
                                  ()
                                } else {
                                  throw new RuntimeException(s"Platform API returned status ${response.statusCode()}: ${response.body()}")
                                }
                              } match {
                                // Successful forwarding logs only the id, not the message text.
                                case Success(_) =>
                                  logger.info(s"Feedback $feedbackId forwarded to platform")
                                // On any forwarding failure the feedback is logged locally
                                // instead, and the caller still receives submitted=true.
                                case Failure(e) =>
                                  logger.debug(s"Failed to forward feedback to platform [feedbackId=$feedbackId, error=${e.getMessage}]")
                                  logger.warn("Failed to forward feedback to platform")
                                  logFeedback(feedback, feedbackId)
                              }
                            } else {
                              logFeedback(feedback, feedbackId)
                            }

                            // Returned whether the feedback was forwarded or only logged.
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
                        // When no pending request exists the reply is found=false with an empty
                        // requestId, not a 404.
                        JsonRequestBroker.requestForActivity(activityId) match {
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
                      // Same denial as the POST resolve path: the conversation belongs to a
                      // different public key.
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
                  // A store failure gives 500, with the detail logged only at debug level.
                  case Failure(e) =>
                    logger.debug(s"Failed to look up activity [activityId=$activityId, error=${e.getMessage}]")
                    logger.error("Failed to look up activity")
                    complete(error("Failed to look up activity", StatusCodes.InternalServerError))
                }
              }
            },

            // generate a feedback request ID for tracking
            path("request-id") {
              // Only generates a random UUID and returns it; nothing is stored.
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
