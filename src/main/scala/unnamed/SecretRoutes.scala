/*
 * Serves the authenticated secrets API under /api/v1/secrets and describes the same endpoints as
 * OpenAPI path items. Each request first passes session authentication, and the caller's public
 * key then scopes every read, write and delete to that identity. The secrets are stored under the
 * configured data directory. SecretResolver calls return a Try, and each route turns the result
 * into a JSON reply or an error status.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.*
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

import AuthModels.*
import JsonResponses.{errorResponse, given}
import OpenApiDocs.given
import OpenApiModels.*
import unnamed.ServiceDefinitions.Services as AppContext

import SecretMeta.given

object SecretRoutes extends LazyLogging:

  /**
   * OpenAPI entries for the collection path (GET and POST) and the per-key path (DELETE). The GET
   * entry removes 400 and 404 from the standard OK responses because listing takes no input. The
   * POST entry declares 201 and 409 on top of the default responses.
   */
  private val openApiPaths: Map[String, PathItem] = Map(
    "/api/v1/secrets" -> OpenApiDocs.pathItem(
      get = OpenApiDocs.operation(
        summary = "List secret metadata",
        tags = List(OpenApiDocs.secretsTag),
        responses = OpenApiDocs.okResponses(
          "Secret metadata list",
          OpenApiDocs.arraySchema(OpenApiDocs.objectSchema())
        ) - "400" - "404",
        description =
          "Returns secret keys and descriptions. Values are never exposed."
      ),
      post = OpenApiDocs.operation(
        summary = "Create or update a secret",
        tags = List(OpenApiDocs.secretsTag),
        requestBody = Some(OpenApiDocs.jsonRequestBody(OpenApiDocs.objectSchema(
          "key" -> OpenApiDocs.property(OpenApiDocs.stringSchema()),
          "value" -> OpenApiDocs.property(OpenApiDocs.stringSchema()),
          "description" -> OpenApiDocs.property(OpenApiDocs.nullable(OpenApiDocs.stringSchema()))
        ))),
        responses = Map(
          "201" -> ApiResponse(
            description = "Secret created",
            content = Map("application/json" -> ApiMediaType(
              schema = Some(OpenApiDocs.objectSchema(
                "key" -> OpenApiDocs.property(OpenApiDocs.stringSchema())
              ))
            ))
          ),
          "409" -> OpenApiDocs.alreadyExistsResponse
        ) ++ OpenApiDocs.defaultResponses
      )
    ),
    "/api/v1/secrets/{key}" -> OpenApiDocs.pathItemDelete(
      delete = OpenApiDocs.operation(
        summary = "Delete a secret",
        tags = List(OpenApiDocs.secretsTag),
        parameters = List(OpenApiDocs.keyParameter("key", "Secret key")),
        responses = OpenApiDocs.deleteResponses ++ OpenApiDocs.defaultResponses
      )
    )
  )

  /**
   * Package-private accessor that returns the OpenAPI path map unchanged, so other code in the
   * unnamed package can read it.
   */
  private[unnamed] def getOpenApiPaths: Map[String, PathItem] =
    openApiPaths

  def routes(appContext: AppContext)(using ActorSystem[?], ExecutionContext): Route =
    given Timeout = Timeout(30, TimeUnit.SECONDS)
    pathPrefix("api" / "v1") {
      pathPrefix("secrets") {
        // Every route below runs only after the session is authenticated. The data directory path
        // is rebuilt for each request from the config.
        AuthDirectives.authenticateSession(appContext.sessionManager) { (authContext: AuthContext) =>
          val publicKey = authContext.identity.publicKey
          val path = Paths.get(appContext.config.dataDir)

          concat(
            get {
              // On failure the exception is logged with its stack trace, but the client only gets
              // a generic message with status 500.
              SecretResolver.readSecrets(path, publicKey) match
                case Success(secrets) =>
                  JsonResponses.completeJson(secrets)
                case Failure(e) =>
                  logger.error(s"Failed to list secrets: ${e.getMessage}", e)
                  complete(ToResponseMarshallable(errorResponse(
                    "Failed to list secrets", StatusCodes.InternalServerError
                  )))
            },
            post {
              // The request body is decoded into SetSecretParams before the secret is saved under
              // the caller's public key.
              JsonResponses.jsonEntity[SetSecretParams] { request =>
                SecretResolver.saveSecret(path, publicKey, request.key, request.value, request.description) match
                  case Success(_) =>
                    // The 201 reply echoes back only the key, never the submitted value.
                    complete(ToResponseMarshallable(JsonResponses.withStatus(
                      Json.obj("key" -> Json.fromString(request.key)),
                      StatusCodes.Created
                    )))
                  // A conflict is detected by a substring match on the exception message. For
                  // example, a failure whose message contains "already exists" becomes a 409 that
                  // returns that message to the client, while any other failure falls through to
                  // 500.
                  case Failure(e) if e.getMessage.contains("already exists") =>
                    complete(ToResponseMarshallable(errorResponse(
                      e.getMessage, StatusCodes.Conflict
                    )))
                  case Failure(e) =>
                    // The key and error text are logged only at debug level, and the error-level
                    // entry carries the stack trace.
                    logger.debug(s"Failed to set secret [key=${request.key}, error=${e.getMessage}]")
                    logger.error("Failed to set secret", e)
                    complete(ToResponseMarshallable(errorResponse(
                      "Failed to set secret", StatusCodes.InternalServerError
                    )))
              }
            },
            pathPrefix(Segment) { key =>
              // Handles DELETE on /api/v1/secrets/{key}, where Segment binds exactly one path
              // segment as the key.
              delete {
                // The store is looked up from the data directory on each request, and the delete
                // is limited to the caller's public key.
                SecretResolver.storeFor(path).deleteSecret(publicKey, key) match
                  // deleteSecret returns false when no secret with this key exists for the caller, which
                  // maps to 404 rather than 500.
                  case Success(true) =>
                    complete(ToResponseMarshallable(StatusCodes.NoContent))
                  case Success(false) =>
                    complete(ToResponseMarshallable(errorResponse(
                      s"Secret '$key' not found", StatusCodes.NotFound
                    )))
                  // A failed delete is logged like a failed save and reported as a generic 500.
                  case Failure(e) =>
                    logger.debug(s"Failed to delete secret [key=$key, error=${e.getMessage}]")
                    logger.error("Failed to delete secret", e)
                    complete(ToResponseMarshallable(errorResponse(
                      "Failed to delete secret", StatusCodes.InternalServerError
                    )))
              }
            }
          )
        }
      }
    }
