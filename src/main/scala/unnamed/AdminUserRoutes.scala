/*
 * Serves the admin user-management HTTP API under api/v1/admin/users and builds its OpenAPI path
 * description. userRoutes mounts the prefix and a 30-second ask timeout. userPathRoutes
 * authenticates the caller as an admin. It then turns each request into an ask to the session
 * manager actor and maps each typed reply to a JSON body or an error status. openApiPaths is a
 * fixed map built once and returned by getOpenApiPaths. It is written by hand beside the routes,
 * so a change to one must be mirrored in the other.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.common.HeftyError.{InternalError, NotFound}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import unnamed.ServiceDefinitions.Services as AppContext
import unnamed.AuthDirectives.*
import OpenApiModels.*
import OpenApiDocs.*
import JsonResponses.*
import UserResponseEncoder.given
import UpdateUserDecoder.given
import UpdateUserStatusDecoder.given

import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext

import org.apache.pekko.http.scaladsl.model.StatusCodes

/**
 * The logger records store failures before a generic 500 is sent. The SessionManager import below
 * supplies the command and result types used in every ask.
 */
object AdminUserRoutes extends LazyLogging:

  import hefty.core.session.SessionManager.*

  /**
   * The implicit ActorSystem is what the ask pattern needs to schedule its timeout. The
   * ExecutionContext is only passed through to userPathRoutes.
   */
  def userRoutes(appContext: AppContext)(implicit system: ActorSystem[?], context: ExecutionContext): Route =
    // This given becomes the implicit Timeout of userPathRoutes, so it bounds every ask below. If
    // the actor does not reply within 30 seconds, the ask's future fails with a timeout instead of
    // a result.
    given Timeout = Timeout(30, TimeUnit.SECONDS)
    // The four segments are consumed here, so the inner routes match only what follows, for
    // example "abc/password" in /api/v1/admin/users/abc/password.
    pathPrefix("api" / "v1" / "admin" / "users"):
      // Only the session manager is taken from the context; every user operation goes through that
      // one actor.
      userPathRoutes(appContext.sessionManager)
  end userRoutes

  /**
   * Returns the same precomputed map on every call; nothing is rebuilt per request.
   */
  def getOpenApiPaths: Map[String, PathItem] = openApiPaths

  /**
   * The keys repeat the route paths of userPathRoutes with {publicKey} standing for the Segment
   * matcher. Renaming a route path does not update them.
   */
  private val openApiPaths: Map[String, PathItem] =
    // Subtracting "404" drops that key from the map okResponse returns, so the listing documents
    // no not-found case. The route passes limit through as an Option and defaults only offset to
    // 0, so any default for limit comes from the actor.
    val listUsersOp = operation(
      tags        = List("Admin"),
      summary     = "List users",
      responses   = okResponse("User list (total is the full user count, independent of limit/offset)",
                        arraySchema(objectSchema())) - "404",
      parameters  = List(
        queryParam("limit", "Maximum users to return (default 50; 0 or negative lists all)", intSchema()),
        queryParam("offset", "Number of users to skip (default 0)", intSchema()),
      ),
      security    = sec,
    )
    // The documented fields match what the route reads from CreateUserRequest: username,
    // displayName, password, roles and priority. The server fills in the creating admin's key and
    // the reply address.
    val createUserOp = operation(
      tags        = List("Admin"),
      summary     = "Create user",
      requestBody = Some(jsonBody(objectSchema(
        "username"    -> stringSchema(),
        "displayName" -> nullable(stringSchema()),
        "password"    -> stringSchema(),
        "roles"       -> arraySchema(stringSchema()),
        "priority"    -> nullable(intSchema()),
      ))),
      responses   = defaultResponses - "404",
      security    = sec,
    )
    // The three {publicKey} methods share one PathItem because they share one URL. get and delete
    // add a 404 entry with ++ on top of okResponse. password and status use putOnly because only
    // PUT is routed there.
    Map(
      "/api/v1/admin/users" -> getAndPost(listUsersOp, createUserOp),
      "/api/v1/admin/users/{publicKey}" -> PathItem(
        get = Some(operation(
          tags       = List("Admin"),
          summary    = "Get user",
          responses  = okResponse("User detail", objectSchema()) ++ Map("404" -> notFoundResponse),
          parameters = List(pathParam("publicKey", "User public key", publicKeySchema)),
          security   = sec,
        )),
        put = Some(operation(
          tags       = List("Admin"),
          summary    = "Update user",
          responses  = okResponse("User updated", objectSchema()),
          parameters = List(pathParam("publicKey", "User public key", publicKeySchema)),
          security   = sec,
          requestBody = Some(jsonBody(objectSchema(
            "displayName"  -> nullable(stringSchema("Absent field = leave unchanged; explicit null = clear")),
            "roles"        -> nullable(arraySchema(stringSchema("Absent field = leave unchanged"))),
            "customRoleId" -> nullable(stringSchema("Absent field = leave unchanged; explicit null = clear assignment")),
            "priority"     -> nullable(intSchema("Absent field = leave unchanged")),
          ))),
        )),
        delete = Some(operation(
          tags       = List("Admin"),
          summary    = "Delete user",
          responses  = okResponse("User deleted", successSchema) ++ Map("404" -> notFoundResponse),
          parameters = List(pathParam("publicKey", "User public key", publicKeySchema)),
          security   = sec,
        )),
      ),
      "/api/v1/admin/users/{publicKey}/password" -> putOnly(operation(
        tags        = List("Admin"),
        summary     = "Admin password reset",
        responses   = okResponse("Password reset", successSchema),
        parameters  = List(pathParam("publicKey", "User public key", publicKeySchema)),
        security    = sec,
        requestBody = Some(jsonBody(objectSchema("password" -> stringSchema()))),
      )),
      "/api/v1/admin/users/{publicKey}/status" -> putOnly(operation(
        tags        = List("Admin"),
        summary     = "Update user status",
        responses   = okResponse("Status updated", successSchema),
        parameters  = List(pathParam("publicKey", "User public key", publicKeySchema)),
        security    = sec,
        requestBody = Some(jsonBody(objectSchema("status" -> stringSchema()))),
      )),
    )

  /**
   * The Timeout arrives implicitly from the given in userRoutes. It is in scope for every
   * sessionManager.ask below.
   */
  private def userPathRoutes(sessionManager: ActorRef[Command])
                             (implicit system: ActorSystem[?], context: ExecutionContext, timeout: Timeout): Route =
    // The body runs with c, the authenticated admin's context. Every branch below sits inside this
    // directive, so no user operation is reached without it.
    authenticateAdmin(sessionManager): c =>
      // This is the acting admin's key, and every command gets it as its first argument. The
      // Segment values below name the target user instead, for example DeleteUser(publicKey,
      // publicKeyToDelete, _).
      val publicKey = c.identity.publicKey
      // concat tries the alternatives in order until one accepts. POST and GET on the bare prefix
      // hit the first two. path requires the path to end after its matchers, so PUT /abc/password
      // never reaches a path(Segment) branch. The three path(Segment) alternatives differ only by
      // method: PUT /abc is rejected by get and falls through to the put branch. In each command
      // the underscore is the reply ActorRef that ask supplies. Replies map the same way in every
      // branch: Denied gives 400, NotFound gives 404, StoreFailure is logged and becomes a generic
      // 500, and Failure(s) goes to failureResponse. A created user returns 201.
      concat(
        pathEndOrSingleSlash:
          post:
            jsonEntity[CreateUserRequest]: req =>
              onAskResult(logger,
                sessionManager.ask[CreateUserResult](
                  CreateUser(publicKey, req.username, req.displayName, req.password, req.roles, _, req.priority)
                ),
                "create user",
              ): result =>
                result match
                  case CreateUserSuccess(user) =>
                    completeJson(user, StatusCodes.Created)
                  case CreateUserDenied(e) =>
                    complete(errorResponse(e, StatusCodes.BadRequest))
                  case CreateUserStoreFailure(e) =>
                    logger.error("Failed to create user: {}", e.message, e.cause.orNull)
                    complete(errorResponse(InternalError("Failed to create user"), StatusCodes.InternalServerError))
                  case CreateUserFailure(s) =>
                    complete(failureResponse(s))
        ,
        pathEndOrSingleSlash:
          get:
            parameters("limit".as[Int].optional, "offset".as[Int].optional): (limit, offset) =>
              onAskResult(logger,
                sessionManager.ask[ListUsersResult](ListUsers(publicKey, _, limit, offset.getOrElse(0))),
                "list users",
              ): result =>
                result match
                  case ListUsersSuccess(users) =>
                    completeJson(users)
                  case ListUsersStoreFailure(e) =>
                    logger.error("Failed to list users: {}", e.message, e.cause.orNull)
                    complete(errorResponse(InternalError("Failed to list users"), StatusCodes.InternalServerError))
        ,
        path(Segment / "password"): publicKeyToReset =>
          put:
            // Admin password reset
            jsonEntity[AdminPasswordResetRequest]: req =>
              onAskResult(logger,
                sessionManager.ask[UpdateUserPasswordResult](UpdateUserPassword(publicKey, publicKeyToReset, req.password, _)),
                "admin password reset",
              ): result =>
                result match
                  case UpdateUserPasswordSuccess              => completeJson(SuccessResponse(true))
                  case UpdateUserPasswordDenied(e)            =>
                    complete(errorResponse(e, StatusCodes.BadRequest))
                  case UpdateUserPasswordNotFound             =>
                    complete(errorResponse(NotFound("User", publicKeyToReset), StatusCodes.NotFound))
                  case UpdateUserPasswordStoreFailure(e)      =>
                    logger.debug(s"Failed to reset password for user [publicKey=$publicKeyToReset, error=${e.message}]")
                    logger.error(s"Failed to update user password", e.cause.orNull)
                    complete(errorResponse(InternalError("Failed to update user password"), StatusCodes.InternalServerError))
                  case UpdateUserPasswordFailure(s)           =>
                    complete(failureResponse(s))
        ,
        path(Segment / "status"): publicKeyToUpdate =>
          put:
            jsonEntity[UpdateUserStatusRequest]: req =>
              onAskResult(logger,
                sessionManager.ask[UpdateUserStatusResult](UpdateUserStatus(publicKey, publicKeyToUpdate, req.status, _)),
                "update user status",
              ): result =>
                result match
                  case UpdateUserStatusSuccess              => completeJson(SuccessResponse(true))
                  case UpdateUserStatusDenied(e)            =>
                    complete(errorResponse(e, StatusCodes.BadRequest))
                  case UpdateUserStatusNotFound             =>
                    complete(errorResponse(NotFound("User", publicKeyToUpdate), StatusCodes.NotFound))
                  case UpdateUserStatusStoreFailure(e)      =>
                    logger.debug(s"Failed to update status for user [publicKey=$publicKeyToUpdate, error=${e.message}]")
                    logger.error(s"Failed to update user status", e.cause.orNull)
                    complete(errorResponse(InternalError("Failed to update user status"), StatusCodes.InternalServerError))
                  case UpdateUserStatusFailure(s)           =>
                    complete(failureResponse(s))
        ,
        path(Segment): publicKeyToGet =>
          get:
            onAskResult(logger,
              sessionManager.ask[GetUserResult](GetUser(publicKey, publicKeyToGet, _)),
              "get user",
            ): result =>
              result match
                case GetUserSuccess(user)      =>
                  completeJson(user)
                case GetUserNotFound           =>
                  complete(errorResponse(NotFound("User", publicKeyToGet), StatusCodes.NotFound))
                case GetUserStoreFailure(e) =>
                  logger.debug(s"Failed to load user [publicKey=$publicKeyToGet, error=${e.message}]")
                  logger.error(s"Failed to load user", e.cause.orNull)
                  complete(errorResponse(InternalError("Failed to load user"), StatusCodes.InternalServerError))
        ,
        path(Segment): publicKeyToUpdate =>
          put:
            jsonEntity[UpdateUserRequest]: req =>
              onAskResult(logger,
                sessionManager.ask[UpdateUserResult](
                  UpdateUser(publicKey, publicKeyToUpdate, req.displayName, req.roles, req.customRoleId, _, req.priority)
                ),
                "update user",
              ): result =>
                result match
                  case UpdateUserSuccess(user) =>
                    completeJson(user)
                  case UpdateUserDenied(e) =>
                    complete(errorResponse(e, StatusCodes.BadRequest))
                  case UpdateUserNotFound =>
                    complete(errorResponse(NotFound("User", publicKeyToUpdate), StatusCodes.NotFound))
                  case UpdateUserStoreFailure(e) =>
                    logger.debug(s"Failed to update user [publicKey=$publicKeyToUpdate, error=${e.message}]")
                    logger.error(s"Failed to update user", e.cause.orNull)
                    complete(errorResponse(InternalError("Failed to update user"), StatusCodes.InternalServerError))
                  case UpdateUserFailure(s) =>
                    complete(failureResponse(s))
        ,
        path(Segment): publicKeyToDelete =>
          delete:
            onAskResult(logger,
              sessionManager.ask[DeleteUserResult](DeleteUser(publicKey, publicKeyToDelete, _)),
              "delete user",
            ): result =>
              result match
                case DeleteUserSuccess =>
                  completeJson(SuccessResponse(true))
                case DeleteUserDenied(e) =>
                  complete(errorResponse(e, StatusCodes.BadRequest))
                case DeleteUserNotFound =>
                  complete(errorResponse(NotFound("User", publicKeyToDelete), StatusCodes.NotFound))
                case DeleteUserStoreFailure(e) =>
                  logger.debug(s"Failed to delete user [publicKey=$publicKeyToDelete, error=${e.message}]")
                  logger.error(s"Failed to delete user", e.cause.orNull)
                  complete(errorResponse(InternalError("Failed to delete user"), StatusCodes.InternalServerError))
                case DeleteUserFailure(s) =>
                  complete(failureResponse(s))
      )

end AdminUserRoutes
