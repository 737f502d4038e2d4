/*
 * Serves the authentication endpoints under /api/v1/auth and describes them for OpenAPI.
 * authRoutes is the single public entry: it supplies a 30-second ask Timeout, strips the path
 * prefix and hands off to authPathRoutes, which picks a handler by final path segment and HTTP
 * method. Every handler except a tokenless refresh sends one message to appContext.sessionManager
 * with the ask pattern and maps each typed reply to a JSON body or an HTTP status. Logout and
 * whoami first resolve the caller's session through AuthDirectives, while refresh reads the token
 * itself. The openApiPaths map is documentation only and plays no part in matching requests.
 */
package unnamed

import unnamed.ServiceDefinitions.Services as AppContext

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.{HttpRequest, StatusCodes}
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext

/**
 * The logger from LazyLogging is passed into each JsonResponses.onAskResult call and is also used
 * directly for the challenge, auto-login and refresh log lines.
 */
object AuthRoutes extends LazyLogging:

  // Create auth routes with actor system for ask pattern
  def authRoutes(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext): Route =
    // Create a timeout for ask pattern
    given Timeout = Timeout(30, TimeUnit.SECONDS)
    // The given Timeout declared just above satisfies the timeout using-parameter of every private
    // route builder, so it must be in scope here; an ask with no reply within 30 seconds fails its
    // future.
    pathPrefix("api" / "v1" / "auth"):
      authPathRoutes

  /** OpenAPI paths defined in this module */
  def getOpenApiPaths: Map[String, OpenApiModels.PathItem] = openApiPaths

  import OpenApiDocs.*

  /**
   * Keys spell out the full path, prefix included, and are not derived from the route tree, so
   * adding or renaming a path in authPathRoutes needs a matching edit here. Only logout, refresh
   * and whoami declare authHeaderParam and the sec security requirement, matching the three routes
   * that read a session token.
   */
  private val openApiPaths: Map[String, OpenApiModels.PathItem] = Map(
    "/api/v1/auth/challenge" -> jsonPost(operation("Create authentication challenge", List(authTag),
      okResponse("Challenge created", objectSchema()) ++ Map("401" -> unauthorizedDoc),
      description = "Generates a cryptographic challenge for the client to sign.")),
    "/api/v1/auth/authenticate" -> jsonPost(operation("Authenticate with signed challenge", List(authTag),
      Map("200" -> jsonResponse("Authentication successful", jsonBody), "401" -> unauthorizedDoc, "403" -> forbiddenDoc),
      description = "Validates a signed challenge and returns an opaque session token. Public-key challenge " +
        "authentication is single-user-mode only: in multi-user mode the request is policy-rejected " +
        "with 403 and code POLICY_REJECTED, while genuine authentication failures (unknown/expired " +
        "challenge, missing signature) return 401.",
      requestBody = Some(jsonRequestBody(objectSchema(
        "challenge" -> prop(stringSchema()),
        "signature" -> prop(stringSchema()),
        "publicKey" -> prop(stringSchema())))))),
    "/api/v1/auth/auto-login" -> jsonPost(operation("Auto-login (passwordless)", List(authTag),
      Map("200" -> jsonResponse("Auto-login successful", jsonBody), "403" -> forbiddenDoc))),
    "/api/v1/auth/login" -> jsonPost(operation("Password login", List(authTag),
      Map("200" -> jsonResponse("Login successful", jsonBody), "401" -> unauthorizedDoc),
      requestBody = Some(jsonRequestBody(objectSchema(
        "username" -> prop(stringSchema()),
        "password" -> prop(stringSchema())))))),
    "/api/v1/auth/mode" -> jsonGet(operation("Get authentication mode", List(authTag),
      okResponse("Auth mode", objectSchema("mode" -> prop(stringSchema()))),
      description = "Returns the current authentication mode (e.g. 'keypair', 'password').")),
    "/api/v1/auth/setup" -> jsonPost(operation("Initial admin setup", List(authTag),
      Map("200" -> jsonResponse("Setup complete", jsonBody), "409" -> conflictDoc("Already set up")),
      requestBody = Some(jsonRequestBody(objectSchema(
        "username" -> prop(stringSchema()),
        "password" -> prop(stringSchema()),
        "displayName" -> optional(prop(stringSchema()))))))),
    "/api/v1/auth/logout" -> jsonPost(operation("Logout", List(authTag),
      okResponse("Logged out", emptyResponse) ++ unauthorizedResponses,
      parameters = List(authHeaderParam),
      security = sec,
      description = "Invalidates the current session token.")),
    "/api/v1/auth/refresh" -> jsonPost(operation("Refresh session token", List(authTag),
      okResponse("Refreshed token", jsonBody) ++ unauthorizedResponses,
      parameters = List(authHeaderParam),
      security = sec,
      description = "Rotates the current session token: returns a new opaque session token, " +
        "invalidates the old one, and extends the session expiry within the configured refresh " +
        "window. Sessions expired within the idle-timeout grace window may still be refreshed; " +
        "beyond it (or past the absolute refresh window) this returns 401.")),
    "/api/v1/auth/whoami" -> jsonGet(operation("Get current identity", List(authTag),
      okResponse("Current identity", objectSchema()) ++ unauthorizedResponses,
      parameters = List(authHeaderParam),
      security = sec,
      description = "Returns the identity information for the currently authenticated session.")),
  )

  // Standard failed challenge response
  private def failedChallengeResponse: ToResponseMarshallable =
    // A def, so a fresh 500 response is built on each call; its message is fixed and never carries
    // the failure reason.
    JsonResponses.errorResponse("Failed to create challenge", StatusCodes.InternalServerError)

  /**
   * Asks the session manager for a new challenge and returns it as JSON. On ChallengeFailure the
   * reason goes only to the error log, and the client gets the generic 500 from
   * failedChallengeResponse.
   */
  private def challengeRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    JsonResponses.onAskResult[SessionManager.CreateChallengeResult](
      logger,
      appContext.sessionManager.ask[SessionManager.CreateChallengeResult](replyTo => SessionManager.CreateChallenge(replyTo)),
      "create challenge",
      {
        case SessionManager.ChallengeResponse(challenge) => JsonResponses.completeJson(challenge)
        case SessionManager.ChallengeFailure(reason) =>
          logger.error("Failed to create challenge: {}", reason)
          complete(failedChallengeResponse)
      }
    )

  private def postChallengeRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    post:
      challengeRoute

  /**
   * The ask is built only inside the jsonEntity callback, so it runs once a decoded
   * AuthenticateRequest is available. Replies map three ways: success returns the token as JSON, a
   * policy failure becomes 403 carrying the structured error through heftyError, and any other
   * failure becomes 401 with its reason text, keeping policy rejections distinct from failed
   * credentials.
   */
  private def authenticateRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    JsonResponses.jsonEntity[AuthenticateRequest]: authReq =>
      JsonResponses.onAskResult[SessionManager.AuthenticateResult](
        logger,
        appContext.sessionManager.ask[SessionManager.AuthenticateResult](replyTo => SessionManager.Authenticate(authReq, replyTo)),
        "authenticate",
        {
          case SessionManager.AuthenticateSuccess(token) => JsonResponses.completeJson(token)
          case SessionManager.AuthenticatePolicyFailure(error) =>
            complete(JsonResponses.heftyError(error, StatusCodes.Forbidden))
          case SessionManager.AuthenticateFailure(reason) =>
            complete(JsonResponses.errorResponse(reason, StatusCodes.Unauthorized))
        }
      )

  private def postAuthenticateRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    post:
      authenticateRoute

  /**
   * Takes no body; the client address is extracted only for the debug log line, and the AutoLogin
   * message carries nothing but the reply address.
   */
  private def autoLoginRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    extractClientIP: clientAddress =>
      logger.debug(s"POST /api/v1/auth/auto-login received from $clientAddress")
      JsonResponses.onAskResult[SessionManager.AuthenticateResult](
        logger,
        appContext.sessionManager.ask[SessionManager.AuthenticateResult](replyTo => SessionManager.AutoLogin(replyTo)),
        "auto-login",
        {
          case SessionManager.AuthenticateSuccess(token) => JsonResponses.completeJson(token)
          case SessionManager.AuthenticatePolicyFailure(error) =>
            complete(JsonResponses.heftyError(error, StatusCodes.Forbidden))
          case SessionManager.AuthenticateFailure(reason) =>
            // Unlike authenticateRoute, a plain AuthenticateFailure here maps to 403 rather than
            // 401, so both failure kinds of auto-login answer Forbidden.
            complete(JsonResponses.errorResponse(reason, StatusCodes.Forbidden))
        }
      )

  private def postAutoLoginRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    post:
      autoLoginRoute

  /**
   * Only username and password from the decoded PasswordLoginRequest are forwarded, and every
   * failure reason, whatever its cause, becomes 401.
   */
  private def passwordLoginRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    JsonResponses.jsonEntity[PasswordLoginRequest]: loginReq =>
      JsonResponses.onAskResult[SessionManager.AuthenticatePasswordResult](
        logger,
        appContext.sessionManager.ask[SessionManager.AuthenticatePasswordResult](replyTo => SessionManager.AuthenticatePassword(loginReq.username, loginReq.password, replyTo)),
        "password login",
        {
          case SessionManager.AuthenticatePasswordSuccess(token) => JsonResponses.completeJson(token)
          case SessionManager.AuthenticatePasswordFailure(reason) =>
            complete(JsonResponses.errorResponse(reason, StatusCodes.Unauthorized))
        }
      )

  private def postPasswordLoginRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    post:
      passwordLoginRoute

  /**
   * Read-only lookup: the four fields of AuthModeResponse are copied positionally into
   * AuthModeEnrichedResponse, so if the parameter orders of the two types diverge, values of the
   * same type could be swapped without a compile error.
   */
  private def authModeRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    JsonResponses.onAskResult[SessionManager.AuthModeResult](
      logger,
      appContext.sessionManager.ask[SessionManager.AuthModeResult](replyTo => SessionManager.GetAuthMode(replyTo)),
      "get auth mode",
      {
        case SessionManager.AuthModeResponse(mode, methods, setupRequired, minPasswordLength) =>
          JsonResponses.completeJson(AuthModeEnrichedResponse(mode, methods, setupRequired, minPasswordLength))
      }
    )

  private def getAuthModeRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    get:
      authModeRoute

  /**
   * Every InitialSetupFailure becomes 409 Conflict regardless of its reason, matching the "Already
   * set up" entry in openApiPaths; success answers with a token, as a login does.
   */
  private def initialSetupRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    JsonResponses.jsonEntity[SetupRequest]: req =>
      JsonResponses.onAskResult[SessionManager.InitialSetupResult](
        logger,
        appContext.sessionManager.ask[SessionManager.InitialSetupResult](replyTo => SessionManager.InitialSetup(req, replyTo)),
        "initial setup",
        {
          case SessionManager.InitialSetupSuccess(token) => JsonResponses.completeJson(token)
          case SessionManager.InitialSetupFailure(reason) =>
            complete(JsonResponses.errorResponse(reason, StatusCodes.Conflict))
        }
      )

  private def postInitialSetupRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    post:
      initialSetupRoute

  /**
   * Runs inside AuthDirectives.authenticateSessionWithToken, which supplies the raw token as its
   * second value; the first value is ignored and only the token goes into Logout. Success answers
   * LogoutResponse(true), and a LogoutFailure reason becomes 401.
   */
  private def logoutRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    AuthDirectives.authenticateSessionWithToken(appContext.sessionManager): (_, token) =>
      JsonResponses.onAskResult[SessionManager.LogoutResult](
        logger,
        appContext.sessionManager.ask[SessionManager.LogoutResult](replyTo => SessionManager.Logout(token, replyTo)),
        "logout",
        {
          case SessionManager.LogoutSuccess => JsonResponses.completeJson(LogoutResponse(true))
          case SessionManager.LogoutFailure(reason) =>
            complete(JsonResponses.errorResponse(reason, StatusCodes.Unauthorized))
        }
      )

  private def postLogoutRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    post:
      logoutRoute

  /**
   * Reads the token itself instead of going through AuthDirectives, so whether the session may
   * still be refreshed, including the grace window the OpenAPI description mentions, is decided
   * only by the session manager's Refresh reply.
   */
  private def refreshRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    extractRequest:
      request =>
        // The Authorization header wins over the query parameter, which is consulted only when the
        // header is absent, lacks the exact "Bearer " prefix, or has nothing after it. Example:
        // header "Bearer  abc " yields "abc"; a header of just "Bearer" plus ?token=xyz yields
        // "xyz".
        val tokenOpt = bearerToken(request).orElse(queryToken(request))
        
        tokenOpt match
          case Some(token) =>
            JsonResponses.onAskResult[SessionManager.RefreshResult](
              logger,
              appContext.sessionManager.ask[SessionManager.RefreshResult](replyTo => SessionManager.Refresh(token, replyTo)),
              "token refresh",
              {
                case SessionManager.RefreshSuccess(response) => JsonResponses.completeJson(response)
                case SessionManager.RefreshFailure(reason) =>
                  complete(JsonResponses.errorResponse(reason, StatusCodes.Unauthorized))
              }
            )
          case None =>
            logger.debug("Refresh rejected: missing token (Authorization header or query parameter)")
            // With no usable token the request is rejected rather than completed, so the final
            // response comes from whatever rejection handler processes UnauthorizedRejection.
            reject(AuthModels.UnauthorizedRejection("Missing or invalid authorization token"))

  private def postRefreshRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    post:
      refreshRoute

  /**
   * Requires an authenticated session, then asks for the user's roles only to learn the disabled
   * features of a custom role; every other field comes straight from the session. It uses
   * onSuccess rather than onAskResult, so a failed or timed-out ask fails the route instead of
   * reaching the fallback case.
   */
  private def whoamiRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    AuthDirectives.authenticateSession(appContext.sessionManager): authSession =>
      onSuccess(appContext.sessionManager.ask[SessionManager.GetUserRolesResult](replyTo => SessionManager.GetUserRoles(authSession.identity.publicKey, replyTo))):
        case SessionManager.GetUserRolesSuccess(_, customRoleConfig, _) =>
          // customRoleConfig is an Option; None gives an empty set of disabled features.
          val disabledFeatures = customRoleConfig.map(_.disabledFeatures).getOrElse(Set.empty)
          JsonResponses.completeJson(WhoamiResponse(
            authSession.identity.publicKey,
            authSession.identity.username,
            authSession.identity.displayName,
            authSession.identity.roles,
            authSession.identity.customRoleId,
            disabledFeatures,
            authSession.session.id,
            authSession.session.expiresAt,
            authSession.identity.priority))
        // Any other reply still answers 200 with the same identity data, so whoami does not fail
        // just because the role lookup did.
        case _ =>
          // Role lookup failed: answer with no disabled features
          JsonResponses.completeJson(WhoamiResponse(
            authSession.identity.publicKey,
            authSession.identity.username,
            authSession.identity.displayName,
            authSession.identity.roles,
            authSession.identity.customRoleId,
            Set.empty,
            authSession.session.id,
            authSession.session.expiresAt,
            authSession.identity.priority))

  private def getWhoamiRoute(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    get:
      whoamiRoute

  /**
   * concat tries the alternatives in order; each path matches the whole remaining segment and the
   * method directive sits inside it, so GET /api/v1/auth/login matches the path but is rejected by
   * post, which with the default rejection handling ends in 405 Method Not Allowed.
   */
  private def authPathRoutes(using appContext: AppContext, system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    concat(
      path("challenge"):
        postChallengeRoute
      ,
      path("authenticate"):
        postAuthenticateRoute
      ,
      path("auto-login"):
        postAutoLoginRoute
      ,
      path("login"):
        postPasswordLoginRoute
      ,
      path("mode"):
        getAuthModeRoute
      ,
      path("setup"):
        postInitialSetupRoute
      ,
      path("logout"):
        postLogoutRoute
      ,
      path("refresh"):
        postRefreshRoute
      ,
      path("whoami"):
        getWhoamiRoute
    )

  /**
   * The header name is matched case-insensitively, but the "Bearer " prefix must match exactly, so
   * a value of "bearer abc" yields None.
   */
  private def bearerToken(request: HttpRequest): Option[String] =
    request.headers
      .find(_.is("authorization"))
      .map(_.value)
      .filter(_.startsWith("Bearer "))
      .map(_.stripPrefix("Bearer ").trim)
      .filter(_.nonEmpty)

  /**
   * An empty ?token= counts as absent, and only one token parameter value is read.
   */
  private def queryToken(request: HttpRequest): Option[String] =
    request.uri.query().get("token").filter(_.nonEmpty)
