/*
 * Serves persona records under /api/v1/personas and describes the same paths in an OpenAPI map.
 * Creating, updating and deleting go through admin authentication, while listing and fetching go
 * through session authentication and are filtered by the caller's roles. Each handler calls the
 * persona store directly, matches on the returned Try, and turns a store failure into a 500 with a
 * fixed message while the detail goes to the log. Nothing in the routes reads openApiPaths, so a
 * change to one is not reflected in the other.
 */
package unnamed

import unnamed.ServiceDefinitions.Services as AppContext
import unnamed.OpenApiModels.PathItem
import com.typesafe.scalalogging.LazyLogging

import java.util.UUID
import hefty.core.common.HeftyError
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.time.Instant
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}

/**
 * Holds no mutable state. Persistence goes through appContext.personaStore and authentication
 * through appContext.sessionManager, both supplied per call to personaRoutes.
 */
object PersonaRoutes extends LazyLogging {
  /**
   * Keys are OpenAPI path templates, and `{id}` matches the Segment extracted in the routes.
   * Response maps start from shared helpers and are then adjusted: the list operation removes 400
   * and 404, create removes 404, get adds 403 and 404, update and delete add 404.
   */
  val openApiPaths: Map[String, PathItem] = Map(
    "/api/v1/personas" -> OpenApiDocs.pathItem(
      OpenApiDocs.operation(
        summary = "List accessible personas",
        tags = List(OpenApiDocs.personaTag),
        responses = OpenApiDocs.standardResponses(
          "Persona list",
          OpenApiDocs.objectSchema("personas" -> OpenApiDocs.arraySchema(OpenApiDocs.objectSchema()))
        ) - "400" - "404",
        security = OpenApiDocs.sec,
        description = "Returns personas accessible to the caller. Admin/Owner sees all."
      ),
      OpenApiDocs.operation(
        summary = "Create persona",
        tags = List(OpenApiDocs.personaTag),
        requestBody = Some(OpenApiDocs.createRequestBody(OpenApiDocs.objectSchema(
          "name" -> OpenApiDocs.property(OpenApiDocs.stringSchema()),
          "description" -> OpenApiDocs.property(OpenApiDocs.property(OpenApiDocs.stringSchema())),
          "systemPromptPreamble" -> OpenApiDocs.property(OpenApiDocs.stringSchema()),
          "providerPreference" -> OpenApiDocs.property(OpenApiDocs.objectSchema(
            "provider" -> OpenApiDocs.property(OpenApiDocs.stringSchema()),
            "textModel" -> OpenApiDocs.property(OpenApiDocs.stringSchema())
          )),
          "allowedRiskLevel" -> OpenApiDocs.property(OpenApiDocs.enumSchema(
            "ReadOnly", "NetworkRead", "LocalWrite", "SystemExecute", "NetworkWrite", "Critical"
          ))
        ))),
        responses = OpenApiDocs.createResponses - "404",
        security = OpenApiDocs.sec
      )
    ),
    "/api/v1/personas/{id}" -> PathItem(
      get = Some(OpenApiDocs.operation(
        summary = "Get persona",
        tags = List(OpenApiDocs.personaTag),
        parameters = List(OpenApiDocs.pathParam("id", "Persona ID")),
        responses = OpenApiDocs.standardResponses("Persona detail", OpenApiDocs.objectSchema()) ++ Map(
          "403" -> OpenApiDocs.forbiddenResponse,
          "404" -> OpenApiDocs.notFoundResponse
        ),
        security = OpenApiDocs.sec
      )),
      put = Some(OpenApiDocs.operation(
        summary = "Update persona",
        tags = List(OpenApiDocs.personaTag),
        parameters = List(OpenApiDocs.pathParam("id", "Persona ID")),
        requestBody = Some(OpenApiDocs.createRequestBody(OpenApiDocs.objectSchema(
          "name" -> OpenApiDocs.property(OpenApiDocs.property(OpenApiDocs.stringSchema())),
          "description" -> OpenApiDocs.property(OpenApiDocs.property(OpenApiDocs.stringSchema())),
          "systemPromptPreamble" -> OpenApiDocs.property(OpenApiDocs.property(OpenApiDocs.stringSchema())),
          "providerPreference" -> OpenApiDocs.property(OpenApiDocs.objectSchema(
            "provider" -> OpenApiDocs.property(OpenApiDocs.stringSchema()),
            "textModel" -> OpenApiDocs.property(OpenApiDocs.stringSchema())
          )),
          "allowedRiskLevel" -> OpenApiDocs.property(
            OpenApiDocs.enumSchema(
              "ReadOnly", "NetworkRead", "LocalWrite", "SystemExecute", "NetworkWrite", "Critical"
            ).copy(
              description = Some("Explicit null clears the ceiling; omitting keeps the stored value")
            )
          )
        ))),
        responses = OpenApiDocs.standardResponses("Persona updated", OpenApiDocs.objectSchema()) ++ Map(
          "404" -> OpenApiDocs.notFoundResponse
        ),
        security = OpenApiDocs.sec
      )),
      delete = Some(OpenApiDocs.operation(
        summary = "Delete persona",
        tags = List(OpenApiDocs.personaTag),
        parameters = List(OpenApiDocs.pathParam("id", "Persona ID")),
        responses = OpenApiDocs.deleteResponses ++ Map("404" -> OpenApiDocs.notFoundResponse),
        security = OpenApiDocs.sec
      ))
    )
  )

  /**
   * Builds one Route for the whole persona prefix. The caller must provide an ActorSystem and an
   * ExecutionContext as givens.
   */
  def personaRoutes(
                     appContext: AppContext,
                   )(using system: ActorSystem[?], ec: ExecutionContext): Route = {
    // Puts a 30-second Timeout in scope as a given for any call in this route tree that needs one
    // implicitly.
    given Timeout = Timeout(30, TimeUnit.SECONDS)

    pathPrefix("api" / "v1" / "personas") {
      // Branch order matters. The admin branch is tried first. If it rejects a request, for
      // example a GET that none of its method directives accept, concat falls through to the
      // session branch, which handles only GET.
      concat(
        AuthDirectives.authenticateAdmin(appContext.sessionManager) { _ =>
          concat(
            pathEndOrSingleSlash {
              post {
                // Creates a persona. The server generates the id from a random UUID, so the
                // request body cannot choose it.
                JsonResponses.jsonEntity[CreatePersonaRequest] { body =>
                  // One instant fills both trailing timestamp arguments, so a new persona starts
                  // with equal created and updated times.
                  val now = Instant.now()
                  val persona = Persona(
                    UUID.randomUUID().toString,
                    body.name,
                    body.description,
                    body.systemPromptPreamble,
                    body.providerPreference,
                    body.allowedRiskLevel,
                    now,
                    now
                  )
                  appContext.personaStore.savePersona(persona) match {
                    case Success(_) =>
                      logger.info("Created persona {}", persona.id)
                      // These debug lines are written only for optional settings present on the
                      // new persona.
                      persona.providerPreference.foreach { preference =>
                        logger.debug(
                          "Persona {} prefers provider {} with text model {}",
                          persona.id,
                          preference.provider,
                          preference.textModel
                        )
                      }
                      persona.allowedRiskLevel.foreach { level =>
                        logger.debug("Persona {} created with allowed risk level {}", persona.id, level)
                      }
                      JsonResponses.completeJson(persona, StatusCodes.Created)
                    case Failure(e) =>
                      // The converted error is used only for the log. The client always receives
                      // the fixed "Failed to create persona" message.
                      val err = ErrorCodec.toHeftyError(e)
                      logger.error("Failed to create persona: {}", err.message, err.cause.orNull)
                      complete(JsonResponses.errorResponse(
                        HeftyError.InternalError("Failed to create persona"),
                        StatusCodes.InternalServerError
                      ))
                  }
                }
              }
            },
            path(Segment) { id =>
              // This path(Segment) block completes only PUT. Any other method is rejected here,
              // and concat then tries the following delete block with the same segment.
              put {
                JsonResponses.jsonEntity[UpdatePersonaRequest] { body =>
                  // The persona is read before the merge, so an unknown id gives 404 and no new
                  // record is created.
                  appContext.personaStore.findPersona(id) match {
                    case Success(Some(existing)) =>
                      // Fields absent from the request keep their stored values
                      val updated = existing.copy(
                        name = body.name.getOrElse(existing.name),
                        description = body.description.orElse(existing.description),
                        systemPromptPreamble = body.systemPromptPreamble.getOrElse(existing.systemPromptPreamble),
                        providerPreference = body.providerPreference.getOrElse(existing.providerPreference),
                        allowedRiskLevel = body.allowedRiskLevel.getOrElse(existing.allowedRiskLevel),
                        updatedAt = Instant.now()
                      )
                      // After the merge the whole record is saved. Description uses orElse on a
                      // single Option, so a request can replace it but never clear it.
                      appContext.personaStore.savePersona(updated) match {
                        case Success(_) =>
                          logger.info("Updated persona {}", id)
                          // allowedRiskLevel in the request is an Option of an Option. None (field
                          // absent) keeps the stored level and logs nothing, Some(None) clears it,
                          // and Some(Some(level)) sets it. providerPreference goes through the
                          // same getOrElse shape.
                          body.allowedRiskLevel.foreach {
                            case Some(level) =>
                              logger.debug("Persona {} allowed risk level set to {}", id, level)
                            case None =>
                              logger.debug("Persona {} allowed risk level cleared", id)
                          }
                          // Returns the merged record as it was written, including the new
                          // updatedAt.
                          JsonResponses.completeJson(updated)
                        case Failure(e) =>
                          val err = ErrorCodec.toHeftyError(e)
                          logger.error("Failed to update persona: {}", err.message, err.cause.orNull)
                          complete(JsonResponses.errorResponse(
                            HeftyError.InternalError("Failed to update persona"),
                            StatusCodes.InternalServerError
                          ))
                      }
                    // A missing id is reported through HeftyError.NotFound, unlike the delete and
                    // get handlers, which pass a plain message string.
                    case Success(None) =>
                      complete(JsonResponses.errorResponse(HeftyError.NotFound("Persona", id), StatusCodes.NotFound))
                    case Failure(e) =>
                      val err = ErrorCodec.toHeftyError(e)
                      logger.error("Failed to update persona: {}", err.message, err.cause.orNull)
                      complete(JsonResponses.errorResponse(
                        HeftyError.InternalError("Failed to update persona"),
                        StatusCodes.InternalServerError
                      ))
                  }
                }
              }
            },
            path(Segment) { id =>
              // Looks up the persona before deleting it, so a missing id gets 404 and the response
              // does not depend on what deletePersona does with unknown ids.
              delete {
                appContext.personaStore.findPersona(id) match {
                  case Success(Some(_)) =>
                    appContext.personaStore.deletePersona(id) match {
                      case Success(_) =>
                        logger.info("Deleted persona {}", id)
                        // A successful delete answers with 204 and no body.
                        complete(StatusCodes.NoContent)
                      case Failure(e) =>
                        // The debug line carries the id and message. The error line that follows
                        // carries the exception itself.
                        logger.debug("Failed to delete persona [personaId={}, error={}]", id, e.getMessage)
                        logger.error("Failed to delete persona", e)
                        complete(JsonResponses.errorResponse(
                          "Failed to delete persona",
                          StatusCodes.InternalServerError
                        ))
                    }
                  case Success(None) =>
                    complete(JsonResponses.errorResponse(s"Persona $id not found", StatusCodes.NotFound))
                  // A lookup failure before deletion is reported with the same message as a failed
                  // delete, so the client cannot tell the two apart.
                  case Failure(e) =>
                    logger.debug("Failed to check persona for deletion [personaId={}, error={}]", id, e.getMessage)
                    logger.error("Failed to check persona for deletion", e)
                    complete(JsonResponses.errorResponse(
                      "Failed to delete persona",
                      StatusCodes.InternalServerError
                    ))
                }
              }
            }
          )
        },
        AuthDirectives.authenticateSession(appContext.sessionManager) { session =>
          // The public key identifies the caller to the role lookup and appears in shortened form
          // in denial logs.
          val publicKey = session.identity.publicKey
          // Admin and Owner roles see every persona
          val isPrivileged = session.identity.roles.exists(role => role == Role.Admin || role == Role.Owner)
          // Custom roles are fetched before any path or method is matched. The lookup therefore
          // runs for every request reaching this branch, privileged callers included. If the
          // future fails, onSuccess fails the route, and none of the Failure cases below handle
          // it.
          onSuccess(UserRolesLookup.fetchUserRoles(appContext, publicKey)) { customRoleConfig =>
            concat(
              pathEndOrSingleSlash {
                get {
                  // Loads every persona and filters in memory. A store failure ends in 500 before
                  // any filtering happens.
                  appContext.personaStore.listPersonas() match {
                    case Success(personas) =>
                      // Privileged callers skip the filter entirely, so customRoleConfig only
                      // matters for other roles.
                      val visible =
                        if (isPrivileged) personas
                        else {
                          val (permitted, denied) =
                            // partition keeps the store's order in both halves, so the response
                            // order matches listPersonas.
                            personas.partition(persona => PersonaAccess.isPersonaAllowed(persona.id, customRoleConfig))
                          // Each hidden persona gets its own debug line. publicKey.take(8) logs at
                          // most the first eight characters, and a key shorter than eight is
                          // logged whole.
                          denied.foreach { persona =>
                            logger.debug(
                              "Denied persona {} for caller [publicKeyPrefix={}]",
                              persona.id,
                              publicKey.take(8)
                            )
                          }
                          permitted
                        }
                      // The list is wrapped under a personas key to match the documented list
                      // schema.
                      JsonResponses.completeJson(Map("personas" -> visible))
                    case Failure(e) =>
                      logger.error("Failed to list personas: {}", e.getMessage, e)
                      complete(JsonResponses.errorResponse(
                        "Failed to list personas",
                        StatusCodes.InternalServerError
                      ))
                  }
                }
              },
              path(Segment) { id =>
                get {
                  appContext.personaStore.findPersona(id) match {
                    // Existence is checked before access, so an unknown id gives 404 whatever the
                    // caller's roles.
                    case Success(None) =>
                      complete(JsonResponses.errorResponse(s"Persona $id not found", StatusCodes.NotFound))
                    case Success(Some(persona)) =>
                      // Only non-privileged callers are checked against customRoleConfig. For
                      // example, a caller whose roles do not permit this id gets 403, while an
                      // Admin or Owner gets the persona.
                      if (!isPrivileged && !PersonaAccess.isPersonaAllowed(persona.id, customRoleConfig)) {
                        logger.debug(
                          "Denied persona {} for caller [publicKeyPrefix={}]",
                          persona.id,
                          publicKey.take(8)
                        )
                        complete(JsonResponses.errorResponse("Access denied", StatusCodes.Forbidden))
                      } else {
                        JsonResponses.completeJson(persona)
                      }
                    case Failure(e) =>
                      // As in delete, the id and message go to debug and the full exception goes
                      // to the error log.
                      logger.debug("Failed to get persona [personaId={}, error={}]", id, e.getMessage)
                      logger.error("Failed to get persona", e)
                      complete(JsonResponses.errorResponse(
                        "Failed to get persona",
                        StatusCodes.InternalServerError
                      ))
                  }
                }
              }
            )
          }
        }
      )
    }
  }

}
