/*
 * Serves four session-protected HTTP endpoints under api/v1/knowledge/platform and describes them
 * for OpenAPI. Each endpoint passes its request to one PlatformKnowledgeSync handler and turns the
 * handler's Either result into a JSON response. apiRoute builds that handler from the application
 * context, giving it an import-progress callback tied to the SSE bus when one exists. It then
 * nests path prefixes down to platformEndpoints, where session authentication wraps all four
 * paths. Upload, download and shared-download are POSTs whose ImportError results map to 503, 403
 * or 500, while status is a GET.
 */
package unnamed

import unnamed.ServiceDefinitions.Services as AppContext
import com.typesafe.scalalogging.LazyLogging
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.*

/**
 * Platform Knowledge Routes - REST API for uploading/downloading knowledge with platform
 * 
 * Provides:
 * - Upload knowledge to platform endpoint
 * - Download knowledge from platform endpoint  
 * - Shared knowledge download endpoint
 * - Platform sync status endpoint
 */
object PlatformKnowledgeRoutes extends LazyLogging:
  
  // OpenAPI endpoint definitions
  val openApiPaths =
    // The upload response counts successes, failures and the total, and may carry a list of error
    // strings, which is marked optional here.
    val uploadResultSchema = OpenApiDocs.objectSchema(
      "success" -> OpenApiDocs.integerSchema(),
      "failed" -> OpenApiDocs.integerSchema(),
      "total" -> OpenApiDocs.integerSchema(),
      "errors" -> OpenApiDocs.optional(OpenApiDocs.arraySchema(OpenApiDocs.stringSchema()))
    )
    // This schema is used for both the download and the shared-download responses, so any edit to
    // it changes the documentation of both.
    val downloadResultSchema = OpenApiDocs.objectSchema(
      "imported" -> OpenApiDocs.integerSchema(),
      "errors" -> OpenApiDocs.arraySchema(OpenApiDocs.stringSchema())
    )
    // planSlug is optional, while the three connectivity flags are always listed in the documented
    // status object.
    val statusSchema = OpenApiDocs.objectSchema(
      "connected" -> OpenApiDocs.booleanSchema(),
      "hasApiKey" -> OpenApiDocs.booleanSchema(),
      "enabled" -> OpenApiDocs.booleanSchema(),
      "planSlug" -> OpenApiDocs.optional(OpenApiDocs.stringSchema())
    )
    // These keys are written by hand and are not derived from the route tree, so renaming a path
    // segment in the routes below means editing the matching key here too.
    Map(
      "/api/v1/knowledge/platform/upload" -> OpenApiDocs.postPath(
        OpenApiDocs.operation(
          summary = "Upload knowledge items to platform",
          parameters = List(
            OpenApiDocs.sessionParameter
          ),
          requestBody = Some(OpenApiDocs.jsonRequestBody(OpenApiDocs.objectSchema(
            "ids" -> OpenApiDocs.arraySchema(OpenApiDocs.stringSchema())
          ))),
          responses = OpenApiDocs.responses(
            successDescription = "Upload result",
            successSchema = uploadResultSchema
          ),
          security = OpenApiDocs.sec,
          description = "Uploads specified knowledge items to the connected platform."
        )
      ),
      "/api/v1/knowledge/platform/download" -> OpenApiDocs.postPath(
        OpenApiDocs.operation(
          summary = "Download knowledge items from platform",
          parameters = List(
            OpenApiDocs.sessionParameter
          ),
          requestBody = Some(OpenApiDocs.jsonRequestBody(OpenApiDocs.objectSchema(
            "type" -> OpenApiDocs.optional(OpenApiDocs.stringSchema()),
            "ids" -> OpenApiDocs.optional(OpenApiDocs.arraySchema(OpenApiDocs.stringSchema()))
          ))),
          responses = OpenApiDocs.responses(
            successDescription = "Download result",
            successSchema = downloadResultSchema
          ),
          security = OpenApiDocs.sec,
          description = "Downloads knowledge items from the connected platform, optionally filtered by type or IDs."
        )
      ),
      "/api/v1/knowledge/platform/shared-download" -> OpenApiDocs.postPath(
        OpenApiDocs.operation(
          summary = "Download shared knowledge items from platform",
          parameters = List(
            OpenApiDocs.sessionParameter
          ),
          requestBody = Some(OpenApiDocs.jsonRequestBody(OpenApiDocs.objectSchema(
            "type" -> OpenApiDocs.optional(OpenApiDocs.stringSchema())
          ))),
          responses = OpenApiDocs.responses(
            successDescription = "Shared download result",
            successSchema = downloadResultSchema
          ),
          security = OpenApiDocs.sec,
          description = "Downloads shared knowledge items from the connected platform, scoped to the user's plan tier, optionally filtered by type."
        )
      ),
      "/api/v1/knowledge/platform/status" -> OpenApiDocs.getPath(
        OpenApiDocs.operation(
          summary = "Get platform knowledge sync status",
          parameters = List(
            OpenApiDocs.sessionParameter
          ),
          responses = OpenApiDocs.responses(
            successDescription = "Platform knowledge status",
            successSchema = statusSchema
          ),
          security = OpenApiDocs.sec,
          description = "Returns the current platform connectivity and knowledge sync status."
        )
      )
    )
  
  /**
   * Create the API routes with the application context
   */
  def apiRoute(appContext: AppContext)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // This value becomes the implicit timeout parameter that knowledgeRoute, platformRoute and
    // platformEndpoints receive.
    given Timeout = Timeout(60, TimeUnit.SECONDS)

    val knowledgeStore = appContext.knowledgeStore
    val platformConfigRef = appContext.platformConfigRef
    val accountInfoRef = appContext.accountInfoRef
    // Option(...) yields None when the embedding service field is null, whereas the NLP service is
    // wrapped in Some as it is, even if it were null.
    val embeddingService = Option(appContext.swappableEmbeddingService)
    val nlp = Some(appContext.nlpService)

    // Import progress callback that publishes to SSE clients
    val onProgress: KnowledgeImportEvent => Unit = appContext.sseEventBus match
      // Without an SSE bus the callback discards every event, so the handler can report progress
      // unconditionally.
      case Some(bus) => progress => bus.broadcastImportProgress(progress)
      case None      => _ => ()

    // The handler is built once for each apiRoute call, so all four endpoints share it and any
    // state it keeps.
    val handler = PlatformKnowledgeSync(
      knowledgeStore,
      platformConfigRef,
      accountInfoRef,
      embeddingService,
      None,
      nlp,
      context,
      onProgress
    )
    
    // Together with the nested prefixes below, this produces full paths such as
    // api/v1/knowledge/platform/upload, matching the OpenAPI keys above.
    pathPrefix("api" / "v1") {
      knowledgeRoute(appContext, handler)
    }
  
  // ============================================================================
  // MAIN ROUTE COMPOSITION
  // ============================================================================
  
  private def knowledgeRoute(
    appContext: AppContext,
    h: PlatformKnowledgeSync
  )(implicit system: ActorSystem[?], context: ExecutionContext, timeout: Timeout): Route =
    pathPrefix("knowledge") {
      platformRoute(appContext, h)
    }
  
  private def platformRoute(
    appContext: AppContext,
    h: PlatformKnowledgeSync
  )(implicit system: ActorSystem[?], context: ExecutionContext, timeout: Timeout): Route =
    pathPrefix("platform") {
      platformEndpoints(appContext, h)
    }
  
  private def platformEndpoints(
    appContext: AppContext,
    h: PlatformKnowledgeSync
  )(implicit system: ActorSystem[?], context: ExecutionContext, timeout: Timeout): Route =
    // All platform endpoints require a valid session
    AuthDirectives.authenticateSession(appContext.sessionManager) { _ =>
      // path matches only when the rest of the URL is exactly that segment, so a request for
      // platform/upload/extra matches none of these alternatives.
      concat(
        path("upload") {
          uploadRoute(h)
        },
        path("download") {
          downloadRoute(h)
        },
        path("shared-download") {
          sharedDownloadRoute(h)
        },
        path("status") {
          statusRoute(h)
        }
      )
    }
  
  // ============================================================================
  // INDIVIDUAL ENDPOINTS - Focus on direct handler calls
  // ============================================================================
  
  private def uploadRoute(h: PlatformKnowledgeSync): Route =
    // post rejects other methods, so a GET to upload falls through the concat and ends as a
    // rejection rather than reaching the handler.
    post(handleUpload(h))
  
  private def handleUpload(h: PlatformKnowledgeSync): Route =
    // The body is decoded into the request type before the handler runs, and the handler's result
    // is a plain Either, so it is complete before the response is built.
    JsonResponses.jsonEntity[PlatformKnowledgeUploadRequest] { request =>
      h.uploadKnowledge(request) match
        case Right(outcome) => 
          JsonResponses.completeJson(outcome)
        case Left(error) =>
          error match
            case ImportError.ConfigError(reason) =>
              complete(unavailableResponse(reason))
            // This guard must precede the unguarded OperationError case. For example, a reason of
            // "platform returned 403" or one containing KNOWLEDGE_LIMIT_REACHED yields 403
            // Forbidden with that reason, while any other reason yields 500.
            case ImportError.OperationError(reason) if reason.contains("403") || reason.contains("KNOWLEDGE_LIMIT_REACHED") =>
              complete(forbiddenResponse(reason))
            case ImportError.OperationError(reason) =>
              complete(internalErrorResponse(reason))
            // Remaining ImportError variants become 500, with the error's string form after an
            // "Upload error:" prefix.
            case _ =>
              complete(uploadErrorResponse(error))
    }
  
  private def downloadRoute(h: PlatformKnowledgeSync): Route =
    post(handleDownload(h))
  
  private def handleDownload(h: PlatformKnowledgeSync): Route =
    JsonResponses.jsonEntity[PlatformKnowledgeDownloadRequest] { request =>
      // Unlike upload, download has no 403 branch, so every OperationError becomes 500 with a
      // "Download failed:" prefix.
      h.downloadKnowledge(request) match
        case Right(outcome) => 
          JsonResponses.completeJson(outcome)
        case Left(error) =>
          error match
            case ImportError.ConfigError(reason) =>
              complete(downloadUnavailableResponse(reason))
            case ImportError.OperationError(reason) =>
              complete(downloadFailedResponse(reason))
            case _ =>
              complete(downloadErrorResponse(error))
    }
  
  private def sharedDownloadRoute(h: PlatformKnowledgeSync): Route =
    // The request timeout is raised to 180 seconds for this endpoint only. The other endpoints
    // keep the server's default request timeout.
    post(withRequestTimeout(180.seconds)(handleSharedDownload(h)))

  private def handleSharedDownload(h: PlatformKnowledgeSync): Route =
    JsonResponses.jsonEntity[PlatformSharedKnowledgeDownloadRequest] { request =>
      // The error mapping mirrors download: ConfigError gives 503 and any other failure gives 500,
      // each with a shared-download-specific prefix.
      h.downloadSharedKnowledge(request) match
        case Right(outcome) =>
          JsonResponses.completeJson(outcome)
        case Left(error) =>
          error match
            case ImportError.ConfigError(reason) =>
              complete(sharedDownloadUnavailableResponse(reason))
            case ImportError.OperationError(reason) =>
              complete(sharedDownloadFailedResponse(reason))
            case _ =>
              complete(sharedDownloadErrorResponse(error))
    }

  private def statusRoute(h: PlatformKnowledgeSync): Route =
    get(statusResponse(h))
  
  private def statusResponse(h: PlatformKnowledgeSync): Route =
    // Because the get and path directives take their inner route by name, this block runs again
    // for each matching request, so the status is read fresh each time.
    val status = h.getSyncStatus
    JsonResponses.completeJson(status)
  
  // ============================================================================
  // STANDARD ERROR RESPONSES - Reusable patterns
  // ============================================================================
  
  private def unavailableResponse(message: String) =
    // Used for upload ConfigError, and sends the reason unchanged with 503.
    JsonResponses.errorResponse(message, StatusCodes.ServiceUnavailable)
  
  private def forbiddenResponse(message: String) =
    // Reached only through the 403 or KNOWLEDGE_LIMIT_REACHED substring guard in handleUpload.
    JsonResponses.errorResponse(message, StatusCodes.Forbidden)

  private def internalErrorResponse(message: String) =
    // Sends the upload OperationError reason with no prefix, unlike the download variants.
    JsonResponses.errorResponse(message, StatusCodes.InternalServerError)

  private def uploadErrorResponse(error: ImportError) =
    // Interpolates the error value itself, so the body shows the ImportError's string form rather
    // than just a reason.
    JsonResponses.errorResponse(s"Upload error: $error", StatusCodes.InternalServerError)

  private def downloadUnavailableResponse(message: String) =
    // Same 503 shape as unavailableResponse, kept apart so download messages can change on their
    // own.
    JsonResponses.errorResponse(message, StatusCodes.ServiceUnavailable)

  private def downloadFailedResponse(message: String) =
    // Prefixes the reason, so "timeout" becomes "Download failed: timeout".
    JsonResponses.errorResponse(s"Download failed: $message", StatusCodes.InternalServerError)

  private def downloadErrorResponse(error: ImportError) =
    // Covers ImportError variants other than ConfigError and OperationError on download.
    JsonResponses.errorResponse(s"Download error: $error", StatusCodes.InternalServerError)

  private def sharedDownloadUnavailableResponse(message: String) =
    // ConfigError on shared download gives 503 with the bare reason.
    JsonResponses.errorResponse(message, StatusCodes.ServiceUnavailable)

  private def sharedDownloadFailedResponse(message: String) =
    // Prefixes the reason, so "timeout" becomes "Shared download failed: timeout".
    JsonResponses.errorResponse(s"Shared download failed: $message", StatusCodes.InternalServerError)

  private def sharedDownloadErrorResponse(error: ImportError) =
    // Covers the remaining ImportError variants on shared download, using the error's string form.
    JsonResponses.errorResponse(s"Shared download error: $error", StatusCodes.InternalServerError)
