/*
 * Serves two session-authenticated POST endpoints under /api/v1/knowledge, one that exports local
 * knowledge items as a JSON bundle and one that imports such a bundle, and also holds the OpenAPI
 * path entries that describe them. For each request, authentication runs first and a
 * KnowledgeImporter is then built for that request. The importer's progress callback publishes to
 * the SSE event bus for the caller's public key, or does nothing when no bus is configured. Export
 * and import both return an Either: Right is serialized as the JSON reply, and Left is logged and
 * answered with 400.
 */
package unnamed

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import com.typesafe.scalalogging.LazyLogging

import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.concurrent.duration.*
import OpenApiDocs.*
import OpenApiModels.PathItem
import unnamed.ServiceDefinitions.Services as AppContext
import AuthDirectives.authenticateSession

/** Offline knowledge transfer: export local knowledge items as a JSON
  * bundle and import such a bundle.
  */
object KnowledgeBundleRoutes extends LazyLogging:

  /**
   * Built once when the object is first used; getOpenApiPaths hands back this same map.
   */
  private val openApiPaths: Map[String, PathItem] =
    // One enum schema is shared by the export filter and the bundle item schema, so both list the
    // same three type values.
    val knowledgeType = enumSchema("skill", "antipattern", "entity")
    val bundleSchema = objectSchema(
      "format" -> stringField("Bundle format marker, always 'lumen-knowledge-bundle'"),
      "version" -> integerField("Bundle format version"),
      "exportedAt" -> optional(stringField("ISO-8601 timestamp of the export")),
      "items" -> arraySchema(objectSchema(
        "knowledgeType" -> knowledgeType,
        "name" -> stringField()
      ))
    )
    // Describes the import reply: how many items were imported, how many failed, and their error
    // messages.
    val importResultSchema = objectSchema(
      "imported" -> integerField(),
      "failed" -> integerField(),
      "errors" -> arraySchema(stringField())
    )
    // In the export request schema both filter fields are optional, so an empty JSON object is a
    // valid body.
    Map(
      "/api/v1/knowledge/export" -> postPath(operation(
        summary = "Export knowledge transfer bundle",
        tags = List(knowledgeTag),
        requestBody = Some(jsonBody(objectSchema(
          "knowledgeTypes" -> optional(arraySchema(knowledgeType)),
          "ids" -> optional(arraySchema(stringField()))
        ))),
        responses = okResponse("Knowledge transfer bundle", bundleSchema) ++
          Map("400" -> badRequestResponse, "401" -> unauthorizedResponse),
        security = sec,
        description = "Serializes local knowledge items (skills, antipatterns, entities) into a portable JSON bundle for offline transfer to another Lumen instance. No platform connection is required. Vector embeddings are never exported; the importing instance rebuilds them."
      )),
      "/api/v1/knowledge/import" -> postPath(operation(
        summary = "Import knowledge transfer bundle",
        tags = List(knowledgeTag),
        requestBody = Some(jsonBody(bundleSchema)),
        responses = okResponse("Bundle import result", importResultSchema) ++
          Map("400" -> badRequestResponse, "401" -> unauthorizedResponse),
        security = sec,
        description = "Persists a bundle produced by the export endpoint. Every item becomes a NEW knowledge item (fresh id, reset timestamps, offline-import source) and is re-embedded; existing items are never merged or overwritten. A bundle containing any malformed item is rejected whole, before any write."
      ))
    )

  def getOpenApiPaths: Map[String, PathItem] = openApiPaths

  def routes(appContext: AppContext, system: ActorSystem[?])(using ec: ExecutionContext): Route =
    given ActorSystem[?] = system
    // Puts the actor system and a 60-second Timeout in scope as givens for the directives and
    // calls below that need them.
    given Timeout = Timeout(60, TimeUnit.SECONDS)

    pathPrefix("api" / "v1") {
      pathPrefix("knowledge") {
        authenticateSession(appContext.sessionManager) { authContext =>
          // Captured so that import progress events are addressed to the authenticated identity.
          val publicKey = authContext.identity.publicKey
          // Built per request so the import's progress events go to the
          // caller's own client.
          val importer = new KnowledgeImporter(
            appContext.knowledgeStore,
            Option(appContext.swappableEmbeddingService),
            appContext.knowledgeIndexer,
            nlpService = Some(appContext.nlpService)
          )(using
            ec,
            appContext.sseEventBus match
              case Some(eventBus) => event => eventBus.publishImportProgress(event, publicKey)
              case None => _ => ()
          )

          // Only the paths export and import match here; any other path under knowledge is
          // rejected by the router.
          concat(
            path("export") {
              post {
                // The body is decoded as a KnowledgeExportRequest first, and exportBundle returns
                // a plain Either rather than a Future, so the route completes directly.
                JsonResponses.jsonEntity[KnowledgeExportRequest] { request =>
                  importer.exportBundle(request) match
                    case Right(bundle) => JsonResponses.completeJson(bundle)
                    case Left(message) =>
                      logger.warn(s"Rejected knowledge bundle export: $message")
                      complete(JsonResponses.errorResponse(message, StatusCodes.BadRequest))
                }
              }
            },
            path("import") {
              post {
                // Import embeds every item, so it gets a longer request timeout.
                withRequestTimeout(180.seconds) {
                  JsonResponses.jsonEntity[KnowledgeBundle] { bundle =>
                    // A Left means the bundle was refused; the message is logged at warn level and
                    // echoed to the client in a 400 error body.
                    importer.importBundle(bundle) match
                      case Right(result) => JsonResponses.completeJson(result)
                      case Left(message) =>
                        logger.warn(s"Rejected knowledge bundle import: $message")
                        complete(JsonResponses.errorResponse(message, StatusCodes.BadRequest))
                  }
                }
              }
            }
          )
        }
      }
    }
