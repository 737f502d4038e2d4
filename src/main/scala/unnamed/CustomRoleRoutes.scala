/*
 * Serves admin HTTP endpoints that create, list, read, update and delete custom roles by turning
 * each request into an ask to the session manager actor and mapping its typed reply to a JSON
 * response. routes sets a 30-second ask timeout and supplies the session manager as a given.
 * roleRoutes then authenticates the caller as an admin and passes the caller's public key to each
 * per-method route. Each operation has an ask helper that pattern-matches the reply cases, with
 * small inline helpers building the error bodies. A separate map of OpenAPI path items describes
 * the same endpoints for documentation.
 */
package unnamed

import hefty.core.common.HeftyError
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import com.typesafe.scalalogging.LazyLogging

import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import unnamed.ServiceDefinitions.Services as AppContext
import OpenApiModels.PathItem
import OpenApiDocs.*

/** Custom role management endpoints under /api/v1/admin/roles.
  */
object CustomRoleRoutes extends LazyLogging:

  import CustomRole.given
  import CreateCustomRoleRequest.given
  import UpdateCustomRoleRequest.given

  /**
   * The givens declared here flow through roleRoutes into every helper's using clause. The
   * 30-second Timeout therefore bounds each ask to the session manager, so a silent actor makes
   * the ask fail rather than leaving the request waiting.
   */
  def routes(using appContext: AppContext, system: ActorSystem[?], context: ExecutionContext): Route =
    given Timeout = Timeout(30, TimeUnit.SECONDS)
    given ActorRef[SessionManager.Command] = appContext.sessionManager
    // Only paths under api/v1/admin/roles reach roleRoutes. The remainder, either empty or a
    // single id segment, is matched there.
    pathPrefix("api" / "v1" / "admin" / "roles") {
      roleRoutes
    }

  /**
   * Conflict replies wrap the actor's own message in a ConflictError with status 409, so the
   * client sees why the name or state clashed.
   */
  private inline def conflictResponse(msg: String) =
    JsonResponses.errorResponse(HeftyError.ConflictError(msg), StatusCodes.Conflict)

  private inline def createFailureResponse =
    JsonResponses.errorResponse(HeftyError.InternalError("Failed to create custom role"), StatusCodes.InternalServerError)

  /**
   * No explicit status is passed here, so the status is whatever the single-argument
   * JsonResponses.errorResponse chooses.
   */
  private inline def createErrorResponse(msg: String) =
    JsonResponses.errorResponse(msg)

  /**
   * Decodes a CreateCustomRoleRequest body, asks the session manager to create the role on behalf
   * of callerKey, and maps each of the four create results to a response.
   */
  private inline def createWithBody(callerKey: String)(using ActorRef[SessionManager.Command], ActorSystem[?], ExecutionContext, Timeout): Route =
    JsonResponses.jsonEntity[CreateCustomRoleRequest] { req =>
      // The request is converted to role settings before the ask, and name and description travel
      // as their own message fields beside those settings.
      val config = CreateCustomRoleRequest.toRoleSettings(req)
      // The underscore in the message is the reply-to ref that ask creates, so the command is only
      // built once that temporary ref exists.
      JsonResponses.onAskResult[SessionManager.CreateCustomRoleResult](
        logger,
        summon[ActorRef[SessionManager.Command]].ask[SessionManager.CreateCustomRoleResult](
          SessionManager.CreateCustomRole(callerKey, req.name, req.description, config, _)
        ),
        "create custom role"
      ) {
        // A new role answers 201 Created with the role as the body, unlike update and get, which
        // use completeJson's default status.
        case SessionManager.CreateCustomRoleSuccess(role) => JsonResponses.completeJson(role, StatusCodes.Created)
        case SessionManager.CreateCustomRoleConflict(msg) => complete(conflictResponse(msg))
        // The store error's message and cause go only to the log; the client gets a fixed "Failed
        // to create custom role" body with status 500.
        case SessionManager.CreateCustomRoleStoreFailure(e) =>
          logger.error("Failed to create custom role: {}", e.message, e.cause.orNull)
          complete(createFailureResponse)
        case SessionManager.CreateCustomRoleFailure(msg) => complete(createErrorResponse(msg))
      }
    }

  /**
   * Only POST reaches the body parser. Any other method is rejected, so concat in roleRoutes can
   * try the next alternative on the same path.
   */
  private inline def createRoute(callerKey: String)(using ActorRef[SessionManager.Command], ActorSystem[?], ExecutionContext, Timeout): Route =
    post {
      createWithBody(callerKey)
    }

  /**
   * Asks for the roles visible to callerKey; a success returns the collection as JSON, and a store
   * failure is logged and answered with a generic 500.
   */
  private inline def listRolesAsk(callerKey: String)(using ActorRef[SessionManager.Command], ActorSystem[?], ExecutionContext, Timeout): Route =
    JsonResponses.onAskResult[SessionManager.ListCustomRolesResult](
      logger,
      summon[ActorRef[SessionManager.Command]].ask[SessionManager.ListCustomRolesResult](
        SessionManager.ListCustomRoles(callerKey, _)
      ),
      "list custom roles"
    ) {
      case SessionManager.ListCustomRolesSuccess(roles) =>
        JsonResponses.completeJson(roles)
      case SessionManager.ListCustomRolesStoreFailure(e) =>
        logger.error("Failed to list custom roles: {}", e.message, e.cause.orNull)
        complete(listRolesFailureResponse)
    }

  private inline def listRolesFailureResponse =
    JsonResponses.errorResponse(HeftyError.InternalError("Failed to list custom roles"), StatusCodes.InternalServerError)

  private inline def listRolesRoute(callerKey: String)(using ActorRef[SessionManager.Command], ActorSystem[?], ExecutionContext, Timeout): Route =
    get {
      listRolesAsk(callerKey)
    }

  private inline def notFoundResponse(id: String) =
    JsonResponses.errorResponse(HeftyError.NotFound("Custom role", id), StatusCodes.NotFound)

  private inline def loadFailureResponse =
    JsonResponses.errorResponse(HeftyError.InternalError("Failed to load custom role"), StatusCodes.InternalServerError)

  /**
   * Fetches one role by the id from the path; the reply decides between 200, 404 and 500.
   */
  private inline def getRoleAsk(callerKey: String, id: String)(using ActorRef[SessionManager.Command], ActorSystem[?], ExecutionContext, Timeout): Route =
    JsonResponses.onAskResult[SessionManager.GetCustomRoleResult](
      logger,
      summon[ActorRef[SessionManager.Command]].ask[SessionManager.GetCustomRoleResult](
        SessionManager.GetCustomRole(callerKey, id, _)
      ),
      "get custom role"
    ) {
      case SessionManager.GetCustomRoleSuccess(role)   => JsonResponses.completeJson(role)
      // The 404 body names the requested id, so an unknown id such as "abc" is echoed back as
      // "Custom role" "abc".
      case SessionManager.GetCustomRoleNotFound         => complete(notFoundResponse(id))
      case SessionManager.GetCustomRoleStoreFailure(e)  =>
        // The id and error message are logged at debug level, while the error-level line carries
        // only the cause, keeping the role id out of the error log.
        logger.debug(s"Failed to load custom role [roleId=$id, error=${e.message}]")
        logger.error("Failed to load custom role", e.cause.orNull)
        complete(loadFailureResponse)
    }

  private inline def updateNotFoundResponse(id: String) =
    JsonResponses.errorResponse(HeftyError.NotFound("Custom role", id), StatusCodes.NotFound)

  private inline def updateConflictResponse(msg: String) =
    JsonResponses.errorResponse(HeftyError.ConflictError(msg), StatusCodes.Conflict)

  private inline def updateFailureResponse =
    JsonResponses.errorResponse(HeftyError.InternalError("Failed to update custom role"), StatusCodes.InternalServerError)

  private inline def updateErrorResponse(msg: String) =
    JsonResponses.errorResponse(msg)

  /**
   * The whole decoded request is sent as the update payload alongside its name and description.
   * The actor decides how absent fields affect the stored role; this code only maps the five reply
   * kinds to responses.
   */
  private inline def updateWithBody(callerKey: String, id: String)(using ActorRef[SessionManager.Command], ActorSystem[?], ExecutionContext, Timeout): Route =
    JsonResponses.jsonEntity[UpdateCustomRoleRequest] { req =>
      JsonResponses.onAskResult[SessionManager.UpdateCustomRoleResult](
        logger,
        summon[ActorRef[SessionManager.Command]].ask[SessionManager.UpdateCustomRoleResult](
          SessionManager.UpdateCustomRole(callerKey, id, req.name, req.description, req, _)
        ),
        "update custom role"
      ) {
        case SessionManager.UpdateCustomRoleSuccess(role)     => JsonResponses.completeJson(role)
        case SessionManager.UpdateCustomRoleNotFound          => complete(updateNotFoundResponse(id))
        case SessionManager.UpdateCustomRoleConflict(msg)     => complete(updateConflictResponse(msg))
        case SessionManager.UpdateCustomRoleStoreFailure(e)   =>
          logger.debug(s"Failed to update custom role [roleId=$id, error=${e.message}]")
          logger.error("Failed to update custom role", e.cause.orNull)
          complete(updateFailureResponse)
        case SessionManager.UpdateCustomRoleFailure(msg)      => complete(updateErrorResponse(msg))
      }
    }

  /**
   * Only PUT reaches the body parser for an id path; other methods fall through to the next
   * alternative in roleRoutes.
   */
  private inline def updateRoute(callerKey: String, id: String)(using ActorRef[SessionManager.Command], ActorSystem[?], ExecutionContext, Timeout): Route =
    put {
      updateWithBody(callerKey, id)
    }

  private inline def deleteNotFoundResponse(id: String) =
    JsonResponses.errorResponse(HeftyError.NotFound("Custom role", id), StatusCodes.NotFound)

  private inline def deleteFailureResponse =
    JsonResponses.errorResponse(HeftyError.InternalError("Failed to delete custom role"), StatusCodes.InternalServerError)

  private inline def deleteErrorResponse(msg: String) =
    JsonResponses.errorResponse(msg)

  /**
   * Deletes the role with the given id for callerKey. Success carries no role, so the response
   * body is PathDeleteBody(true).
   */
  private inline def deleteRoleAsk(callerKey: String, id: String)(using ActorRef[SessionManager.Command], ActorSystem[?], ExecutionContext, Timeout): Route =
    JsonResponses.onAskResult[SessionManager.DeleteCustomRoleResult](
      logger,
      summon[ActorRef[SessionManager.Command]].ask[SessionManager.DeleteCustomRoleResult](
        SessionManager.DeleteCustomRole(callerKey, id, _)
      ),
      "delete custom role"
    ) {
      case SessionManager.DeleteCustomRoleSuccess           => JsonResponses.completeJson(PathDeleteBody(true))
      case SessionManager.DeleteCustomRoleNotFound          => complete(deleteNotFoundResponse(id))
      case SessionManager.DeleteCustomRoleStoreFailure(e)   =>
        logger.debug(s"Failed to delete custom role [roleId=$id, error=${e.message}]")
        logger.error("Failed to delete custom role", e.cause.orNull)
        complete(deleteFailureResponse)
      case SessionManager.DeleteCustomRoleFailure(msg)      => complete(deleteErrorResponse(msg))
    }

  /**
   * All alternatives sit inside admin authentication, and the authenticated identity's public key
   * is passed as callerKey to each ask. concat tries the alternatives in order. For example, PUT
   * /api/v1/admin/roles/abc fails both pathEndOrSingleSlash blocks because "/abc" remains, binds
   * id "abc" in the first Segment block, is rejected by get there, and is finally handled by the
   * second Segment block's put.
   */
  private def roleRoutes(using sessionManager: ActorRef[SessionManager.Command], system: ActorSystem[?], context: ExecutionContext, timeout: Timeout): Route =
    AuthDirectives.authenticateAdmin(sessionManager)(using system, context, timeout) { auth =>
      val publicKey: String = auth.identity.publicKey
      concat(
        pathEndOrSingleSlash {
          createRoute(publicKey)
        },
        pathEndOrSingleSlash {
          listRolesRoute(publicKey)
        },
        path(Segment) { id =>
          get {
            getRoleAsk(publicKey, id)
          }
        },
        path(Segment) { id =>
          updateRoute(publicKey, id)
        },
        path(Segment) { id =>
          deleteRoute(publicKey, id)
        }
      )
    }

  /**
   * Only DELETE reaches deleteRoleAsk; with no later alternative, other methods on an id path end
   * in rejection.
   */
  private inline def deleteRoute(callerKey: String, id: String)(using ActorRef[SessionManager.Command], ActorSystem[?], ExecutionContext, Timeout): Route =
    delete {
      deleteRoleAsk(callerKey, id)
    }

  // OpenAPI documentation of the endpoints above
  private val openApiPaths: Map[String, PathItem] = Map(
    "/api/v1/admin/roles" -> getAndPost(
      operation(
        summary = "List custom roles",
        tags = List("Admin"),
        responses = successResponses("Custom role list", arrayOf(objectSchema())) - "404" - "400",
        security = sec
      ),
      operation(
        summary = "Create custom role",
        tags = List("Admin"),
        responses = standardApiResponses - "404" ++ Map("409" -> conflictApiResponse),
        security = sec,
        requestBody = Some(jsonBody(objectSchema(
          "name" -> stringSchema(),
          "description" -> optionalSchema(stringSchema()),
          "allowedInstruments" -> optionalSchema(arrayOf(stringSchema())),
          "allowedCategories" -> optionalSchema(arrayOf(stringSchema())),
          "allowedOrigins" -> optionalSchema(arrayOf(stringSchema())),
          "maxRiskLevel" -> optionalSchema(stringSchema()),
          "accessMode" -> optionalSchema(stringSchema()),
          "deniedInstruments" -> optionalSchema(arrayOf(stringSchema())),
          "disabledFeatures" -> optionalSchema(arrayOf(stringSchema())),
          "allowedPersonas" -> optionalSchema(arrayOf(stringSchema()))
        )))
      )
    ),
    "/api/v1/admin/roles/{id}" -> PathItem(
      get = Some(operation(
        summary = "Get custom role",
        tags = List("Admin"),
        responses = successResponses("Custom role detail", objectSchema()) ++ Map("404" -> notFoundApiResponse),
        parameters = List(pathParam("id", "Custom role ID", idSchema)),
        security = sec
      )),
      put = Some(operation(
        summary = "Update custom role",
        tags = List("Admin"),
        responses = successResponses("Custom role updated", objectSchema()) ++ Map("404" -> notFoundApiResponse, "409" -> conflictApiResponse),
        parameters = List(pathParam("id", "Custom role ID", idSchema)),
        security = sec,
        requestBody = Some(jsonBody(objectSchema(
          "name" -> optionalSchema(stringSchema()),
          "description" -> optionalSchema(stringSchema()),
          "allowedInstruments" -> optionalSchema(arrayOf(stringSchema("Provided field replaces; omitted keeps existing; [] clears"))),
          "allowedCategories" -> optionalSchema(arrayOf(stringSchema("Provided field replaces; omitted keeps existing; [] clears"))),
          "allowedOrigins" -> optionalSchema(arrayOf(stringSchema("Provided field replaces; omitted keeps existing; [] clears"))),
          "maxRiskLevel" -> optionalSchema(stringSchema()),
          "accessMode" -> optionalSchema(stringSchema()),
          "deniedInstruments" -> optionalSchema(arrayOf(stringSchema("Provided field replaces; omitted keeps existing; [] clears"))),
          "disabledFeatures" -> optionalSchema(arrayOf(stringSchema("Provided field replaces; omitted keeps existing; [] clears"))),
          "allowedPersonas" -> optionalSchema(arrayOf(stringSchema("Provided field replaces; omitted keeps existing; [] clears")))
        )))
      )),
      delete = Some(operation(
        summary = "Delete custom role",
        tags = List("Admin"),
        responses = successResponses("Custom role deleted", deletedSchema) ++ Map("404" -> notFoundApiResponse),
        parameters = List(pathParam("id", "Custom role ID", idSchema)),
        security = sec
      ))
    )
  )

  /**
   * Returns the prebuilt documentation map, which mirrors the routes above. The list entry drops
   * 404 and 400 from the standard success responses, and create drops 404 and adds 409.
   */
  def getOpenApiPaths: Map[String, PathItem] = openApiPaths
