/*
 * Serves six authenticated POST endpoints under /api/v1/knowledge/pipeline and holds a static
 * OpenAPI description of the same paths. Each request passes session authentication and a
 * "learning" feature check. It is then turned into a typed message for the knowledgeManager actor
 * through the ask pattern. The Either the actor replies with becomes a JSON body on Right or a
 * JSON error with a mapped status on Left. Enrich, dedup and refine first resolve the caller's
 * agent language and send it with the caller's public key. The two confirm endpoints forward
 * approvals decoded from the body and send neither.
 */
package unnamed

import unnamed.OpenApiModels.PathItem
import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import org.apache.pekko.http.scaladsl.model.StatusCodes

import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.DurationInt

/**
 * Holds two separate values: getOpenApiPaths, a map from each endpoint path to its documented POST
 * operation, and routes, which actually serves those paths. Each documented operation adds a 403
 * entry to its JSON responses. All but audit declare a request body whose field names (itemIds,
 * clusters, dedupApprovals, refineApprovals, refineProposals) match the fields the handlers read
 * from the decoded request types. The map is not derived from the routes, so a new endpoint must
 * be added to both by hand. The logger from LazyLogging is passed to every ask-result handler.
 */
object KnowledgePipelineRoutes extends LazyLogging:

  // ---------- OpenAPI support ----------
  
  // OpenAPI path definitions
  val getOpenApiPaths: Map[String, PathItem] = Map(
    "/api/v1/knowledge/pipeline/audit" -> unnamed.OpenApiDocs.postPath(
      unnamed.OpenApiDocs.operation(
        summary = "Run full knowledge audit",
        responses = unnamed.OpenApiDocs.jsonResponses("Audit report", unnamed.OpenApiDocs.objectSchema()) ++ Map("403" -> unnamed.OpenApiDocs.forbiddenResponse),
        description = "LLM-powered audit of the entire knowledge base.",
        tags = List(unnamed.OpenApiDocs.knowledgeTag)
      )
    ),
    "/api/v1/knowledge/pipeline/enrich" -> unnamed.OpenApiDocs.postPath(
      unnamed.OpenApiDocs.operation(
        summary = "Enrich knowledge items",
        responses = unnamed.OpenApiDocs.jsonResponses("Enrichment result", unnamed.OpenApiDocs.objectSchema()) ++ Map("403" -> unnamed.OpenApiDocs.forbiddenResponse),
        description = "LLM-powered enrichment of knowledge item metadata.",
        tags = List(unnamed.OpenApiDocs.knowledgeTag),
        requestBody = Some(unnamed.OpenApiDocs.requestSchema(unnamed.OpenApiDocs.objectSchema(
          "itemIds" -> unnamed.OpenApiDocs.property(unnamed.OpenApiDocs.arraySchema(unnamed.OpenApiDocs.stringSchema()))
        )))
      )
    ),
    "/api/v1/knowledge/pipeline/dedup" -> unnamed.OpenApiDocs.postPath(
      unnamed.OpenApiDocs.operation(
        summary = "Generate deduplication proposal",
        responses = unnamed.OpenApiDocs.jsonResponses("Deduplication proposal", unnamed.OpenApiDocs.objectSchema()) ++ Map("403" -> unnamed.OpenApiDocs.forbiddenResponse),
        tags = List(unnamed.OpenApiDocs.knowledgeTag),
        requestBody = Some(unnamed.OpenApiDocs.requestSchema(unnamed.OpenApiDocs.objectSchema(
          "clusters" -> unnamed.OpenApiDocs.property(unnamed.OpenApiDocs.objectSchema())
        )))
      )
    ),
    "/api/v1/knowledge/pipeline/dedup/confirm" -> unnamed.OpenApiDocs.postPath(
      unnamed.OpenApiDocs.operation(
        summary = "Confirm deduplication",
        responses = unnamed.OpenApiDocs.jsonResponses("Deduplication result", unnamed.OpenApiDocs.objectSchema()) ++ Map("403" -> unnamed.OpenApiDocs.forbiddenResponse),
        tags = List(unnamed.OpenApiDocs.knowledgeTag),
        requestBody = Some(unnamed.OpenApiDocs.requestSchema(unnamed.OpenApiDocs.objectSchema(
          "dedupApprovals" -> unnamed.OpenApiDocs.property(unnamed.OpenApiDocs.objectSchema())
        )))
      )
    ),
    "/api/v1/knowledge/pipeline/refine" -> unnamed.OpenApiDocs.postPath(
      unnamed.OpenApiDocs.operation(
        summary = "Generate refinement proposal",
        responses = unnamed.OpenApiDocs.jsonResponses("Refinement proposal", unnamed.OpenApiDocs.objectSchema()) ++ Map("403" -> unnamed.OpenApiDocs.forbiddenResponse),
        tags = List(unnamed.OpenApiDocs.knowledgeTag),
        requestBody = Some(unnamed.OpenApiDocs.requestSchema(unnamed.OpenApiDocs.objectSchema(
          "itemIds" -> unnamed.OpenApiDocs.property(unnamed.OpenApiDocs.arraySchema(unnamed.OpenApiDocs.stringSchema()))
        )))
      )
    ),
    "/api/v1/knowledge/pipeline/refine/confirm" -> unnamed.OpenApiDocs.postPath(
      unnamed.OpenApiDocs.operation(
        summary = "Confirm refinement",
        responses = unnamed.OpenApiDocs.jsonResponses("Refinement result", unnamed.OpenApiDocs.objectSchema()) ++ Map("403" -> unnamed.OpenApiDocs.forbiddenResponse),
        tags = List(unnamed.OpenApiDocs.knowledgeTag),
        requestBody = Some(unnamed.OpenApiDocs.requestSchema(unnamed.OpenApiDocs.objectSchema(
          "refineApprovals" -> unnamed.OpenApiDocs.property(unnamed.OpenApiDocs.objectSchema()),
          "refineProposals" -> unnamed.OpenApiDocs.property(unnamed.OpenApiDocs.objectSchema())
        )))
      )
    )
  )

  /**
   * Builds the route tree from appContext. appContext supplies the session manager, used for
   * authentication, the feature check and language lookup, the i18n service, also used for
   * language lookup, and the knowledgeManager actor that every endpoint asks. The given
   * ActorSystem is what the typed ask pattern needs to send messages with a reply timeout.
   */
  def routes(
    appContext: ServiceDefinitions.Services
  )(using ActorSystem[?], ExecutionContext): Route =
    // Used implicitly by every ask below. If knowledgeManager has not replied within 120 seconds,
    // the ask future fails instead of completing with an Either, and that failure is left to
    // JsonResponses.onAskResult. It has the same value as the request timeout set on the pipeline
    // prefix.
    given Timeout = Timeout(120, TimeUnit.SECONDS)

    // The nested prefixes each consume part of the path. For a request to
    // /api/v1/knowledge/pipeline/refine/confirm, only "refine/confirm" is left for the inner path
    // matchers. Requests outside this prefix are rejected at this point, before authentication
    // runs.
    pathPrefix("api" / "v1"):
      pathPrefix("knowledge"):
        pathPrefix("pipeline"):
          // Sets the HTTP request timeout for every pipeline endpoint to 120 seconds, the same
          // value as the ask Timeout above. The audit, enrich, dedup and refine operations are
          // documented as LLM-powered.
          withRequestTimeout(120.seconds):
            // Authentication wraps everything below, so no request body is decoded and no actor is
            // asked without a valid session. The resulting authContext carries the caller's
            // identity. Its publicKey is used to resolve the agent language and is also sent as
            // the publicKey field of the enrich, dedup and refine messages. Audit and both confirm
            // endpoints do not use it.
            AuthDirectives.authenticateSession(appContext.sessionManager):
              authContext =>
                // Every endpoint, including the confirm steps, sits behind this "learning" check,
                // so a session without the feature reaches none of them. Enrich, dedup and refine
                // each wait on onSuccess for AgentLanguageResolver before building their message.
                // A failed language lookup therefore ends the request before knowledgeManager is
                // asked.
                AuthDirectives.requireFeatureEnabled(appContext.sessionManager, "learning")(authContext):
                  // Each path matcher needs the remaining path to match in full, so "dedup" never
                  // catches "dedup/confirm", whatever the branch order. Errors map as follows:
                  // OperationFailed gives 500, ConfigurationError gives 503, and any other
                  // KnowledgeError gives 404 with its string form in the message. Audit has no
                  // ConfigurationError case, so that error takes its 404 branch. Both confirm
                  // endpoints decode ImprovementConfirmRequest with optional fields. A refine
                  // confirm body holding only refineApprovals matches (Some, None), falls to the
                  // wildcard case and gets 400 without asking the actor.
                  concat(
                    path("audit"):
                      post:
                        val result = appContext.knowledgeManager.ask[Either[KnowledgeError, AuditReport]](
                          ref => KnowledgeProtocol.ImprovementAudit(replyTo = ref)
                        )
                        JsonResponses.onAskResult(logger, result, "knowledge audit"):
                          case Right(report) =>
                            JsonResponses.completeJson(report)
                          case Left(err) =>
                            err match
                              case KnowledgeError.OperationFailed(reason) =>
                                complete(JsonResponses.errorResponse(s"Audit failed: $reason", StatusCodes.InternalServerError))
                              case other =>
                                complete(JsonResponses.errorResponse(s"Audit error: $other", StatusCodes.NotFound))
                    ,
                    path("enrich"):
                      post:
                        JsonResponses.jsonEntity[ImprovementEnrichRequest]:
                          request =>
                            onSuccess(AgentLanguageResolver.resolveAgentLanguage(authContext.identity.publicKey, appContext.sessionManager, appContext.i18nService)):
                              language =>
                                JsonResponses.onAskResult(logger, appContext.knowledgeManager.ask[Either[KnowledgeError, EnrichResult]](
                                  ref => KnowledgeProtocol.ImprovementEnrich(request.itemIds, ref, publicKey = Some(authContext.identity.publicKey), language = Some(language))
                                ), "enrich knowledge"):
                                  case Right(result) =>
                                    JsonResponses.completeJson(result)
                                  case Left(err) =>
                                    err match
                                      case KnowledgeError.ConfigurationError(reason) =>
                                        complete(JsonResponses.errorResponse(s"Enrich configuration error: $reason", StatusCodes.ServiceUnavailable))
                                      case KnowledgeError.OperationFailed(reason) =>
                                        complete(JsonResponses.errorResponse(s"Enrich failed: $reason", StatusCodes.InternalServerError))
                                      case other =>
                                        complete(JsonResponses.errorResponse(s"Enrich error: $other", StatusCodes.NotFound))
                    ,
                    path("dedup" / "confirm"):
                      post:
                        JsonResponses.jsonEntity[ImprovementConfirmRequest]:
                          request =>
                            request.dedupApprovals match
                              case Some(approvals) =>
                                JsonResponses.onAskResult(logger, appContext.knowledgeManager.ask[Either[KnowledgeError, ImprovementConfirmResult]](
                                  ref => KnowledgeProtocol.ImprovementDedupConfirm(approvals, ref)
                                ), "dedup confirm"):
                                  case Right(result) =>
                                    JsonResponses.completeJson(result)
                                  case Left(err) =>
                                    err match
                                      case KnowledgeError.ConfigurationError(reason) =>
                                        complete(JsonResponses.errorResponse(s"Dedup confirm configuration error: $reason", StatusCodes.ServiceUnavailable))
                                      case KnowledgeError.OperationFailed(reason) =>
                                        complete(JsonResponses.errorResponse(s"Dedup confirm failed: $reason", StatusCodes.InternalServerError))
                                      case other =>
                                        complete(JsonResponses.errorResponse(s"Dedup confirm error: $other", StatusCodes.NotFound))
                              case None =>
                                complete(JsonResponses.errorResponse("Missing dedupApprovals in request body", StatusCodes.BadRequest))
                    ,
                    path("dedup"):
                      post:
                        JsonResponses.jsonEntity[ImprovementDedupRequest]:
                          request =>
                            onSuccess(AgentLanguageResolver.resolveAgentLanguage(authContext.identity.publicKey, appContext.sessionManager, appContext.i18nService)):
                              language =>
                                val result = appContext.knowledgeManager.ask[Either[KnowledgeError, DedupProposal]](
                                  ref => KnowledgeProtocol.ImprovementDedup(request.clusters, ref, publicKey = Some(authContext.identity.publicKey), language = Some(language))
                                )
                                JsonResponses.onAskResult(logger, result, "dedup knowledge"):
                                  case Right(proposal) =>
                                    JsonResponses.completeJson(proposal)
                                  case Left(err) =>
                                    err match
                                      case KnowledgeError.ConfigurationError(reason) =>
                                        complete(JsonResponses.errorResponse(s"Dedup configuration error: $reason", StatusCodes.ServiceUnavailable))
                                      case KnowledgeError.OperationFailed(reason) =>
                                        complete(JsonResponses.errorResponse(s"Dedup failed: $reason", StatusCodes.InternalServerError))
                                      case other =>
                                        complete(JsonResponses.errorResponse(s"Dedup error: $other", StatusCodes.NotFound))
                    ,
                    path("refine" / "confirm"):
                      post:
                        JsonResponses.jsonEntity[ImprovementConfirmRequest]:
                          request =>
                            (request.refineApprovals, request.refineProposals) match
                              case (Some(approvals), Some(proposals)) =>
                                JsonResponses.onAskResult(logger, appContext.knowledgeManager.ask[Either[KnowledgeError, ImprovementConfirmResult]](
                                  ref => KnowledgeProtocol.ImprovementRefineConfirm(approvals, proposals, ref)
                                ), "refine confirm"):
                                  case Right(result) =>
                                    JsonResponses.completeJson(result)
                                  case Left(err) =>
                                    err match
                                      case KnowledgeError.ConfigurationError(reason) =>
                                        complete(JsonResponses.errorResponse(s"Refine confirm configuration error: $reason", StatusCodes.ServiceUnavailable))
                                      case KnowledgeError.OperationFailed(reason) =>
                                        complete(JsonResponses.errorResponse(s"Refine confirm failed: $reason", StatusCodes.InternalServerError))
                                      case other =>
                                        complete(JsonResponses.errorResponse(s"Refine confirm error: $other", StatusCodes.NotFound))
                              case _ =>
                                complete(JsonResponses.errorResponse("Missing refineApprovals and/or refineProposals in request body", StatusCodes.BadRequest))
                    ,
                    path("refine"):
                      post:
                        JsonResponses.jsonEntity[ImprovementRefineRequest]:
                          request =>
                            onSuccess(AgentLanguageResolver.resolveAgentLanguage(authContext.identity.publicKey, appContext.sessionManager, appContext.i18nService)):
                              language =>
                                val result = appContext.knowledgeManager.ask[Either[KnowledgeError, RefineProposal]](
                                  ref => KnowledgeProtocol.ImprovementRefine(request.itemIds, ref, publicKey = Some(authContext.identity.publicKey), language = Some(language))
                                )
                                JsonResponses.onAskResult(logger, result, "refine knowledge"):
                                  case Right(proposal) =>
                                    JsonResponses.completeJson(proposal)
                                  case Left(err) =>
                                    err match
                                      case KnowledgeError.ConfigurationError(reason) =>
                                        complete(JsonResponses.errorResponse(s"Refine configuration error: $reason", StatusCodes.ServiceUnavailable))
                                      case KnowledgeError.OperationFailed(reason) =>
                                        complete(JsonResponses.errorResponse(s"Refine failed: $reason", StatusCodes.InternalServerError))
                                      case other =>
                                        complete(JsonResponses.errorResponse(s"Refine error: $other", StatusCodes.NotFound))
                  )
