/*
 * Pekko HTTP directives that authenticate a request by its bearer token and then gate routes by
 * role or by feature flag. The token is read from the Authorization header, or else from the
 * "token" query parameter. It is validated by asking the session actor with ValidateSession, which
 * answers SessionValid or SessionInvalid. Failed authentication becomes an UnauthorizedRejection,
 * so the enclosing route decides the final reply, while a disabled feature completes at once with
 * 403. The admin and feature checks take the AuthContext produced by session authentication, so
 * they are chained after it.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import org.apache.pekko.actor.typed.ActorRef
import unnamed.JsonResponses.errorResponse
import unnamed.Role.{Admin, Owner}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.{Directive0, Directive1}
import org.apache.pekko.util.Timeout

import scala.concurrent.{ExecutionContext, Future}

object AuthDirectives extends LazyLogging:
  import AuthModels.*
  import SessionManager.*
  import org.apache.pekko.actor.typed.ActorSystem
  import org.apache.pekko.http.scaladsl.model.HttpRequest
  import org.apache.pekko.http.scaladsl.server.Directives.{complete, extractRequest, onSuccess, pass, provide, reject}

  // Bearer token from the Authorization header, else the "token" query parameter
  private def bearerToken(request: HttpRequest): Option[String] =
    // The header name is matched case-insensitively, but the "Bearer " prefix is case-sensitive.
    // For example, "Bearer  abc " yields "abc", while "bearer abc" or a bare "Bearer " yields
    // nothing here and falls back to the query parameter.
    request.headers
      .find(_.is("authorization"))
      .map(_.value)
      .filter(_.startsWith("Bearer "))
      .map(_.stripPrefix("Bearer ").trim)
      .filter(_.nonEmpty)
      .orElse(queryToken(request))

  private def queryToken(request: HttpRequest): Option[String] =
    // An empty "token=" parameter counts as absent, so it leads to the missing-token rejection.
    request.uri.query().get("token").filter(_.nonEmpty)

  def authenticateSession(ref: ActorRef[Command])(using ActorSystem[?], Timeout): Directive1[AuthContext] =
    extractRequest.flatMap { request =>
      bearerToken(request) match
        case Some(token) =>
          // The ask waits for the given Timeout. If no reply arrives in time, the future fails and
          // onSuccess passes that failure on as an error, not as an UnauthorizedRejection.
          onSuccess(ref.ask(replyTo => ValidateSession(token, replyTo))).flatMap {
            case SessionValid(session, identity) =>
              logger.debug("Session authenticated for user {}", identity.publicKey)
              provide(AuthContext(session, identity))
            case SessionInvalid =>
              logger.debug("Session authentication rejected: invalid or expired token")
              reject(UnauthorizedRejection("Invalid or expired token")).toDirective[Tuple1[AuthContext]]
          }
        case None =>
          logger.debug("Session authentication rejected: missing token (Authorization header or query parameter)")
          reject(UnauthorizedRejection("Missing or invalid authorization token")).toDirective[Tuple1[AuthContext]]
    }

  /**
   * This repeats authenticateSession but also returns the raw token string, for routes that need
   * the token itself as well as the identity.
   */
  def authenticateSessionWithToken(ref: ActorRef[Command])(using ActorSystem[?], Timeout): Directive1[(AuthContext, String)] =
    extractRequest.flatMap { request =>
      bearerToken(request) match
        case Some(token) =>
          onSuccess(ref.ask(replyTo => ValidateSession(token, replyTo))).flatMap {
            case SessionValid(session, identity) =>
              logger.debug("Session authenticated for user {}", identity.publicKey)
              provide((AuthContext(session, identity), token))
            case SessionInvalid =>
              logger.debug("Session authentication rejected: invalid or expired token")
              reject(UnauthorizedRejection("Invalid or expired token")).toDirective[Tuple1[(AuthContext, String)]]
          }
        case None =>
          logger.debug("Session authentication rejected: missing token (Authorization header or query parameter)")
          reject(UnauthorizedRejection("Missing or invalid authorization token")).toDirective[Tuple1[(AuthContext, String)]]
    }

  // Agent tokens are tried first; an empty activityId accepts an agent token for any activity
  def authenticateAgentOrSession(
    ref: ActorRef[Command],
    activityId: String
  )(using ActorSystem[?], Timeout): Directive1[Either[AgentAuthContext, AuthContext]] =
    extractRequest.flatMap { request =>
      bearerToken(request) match
        case Some(token) =>
          AgentTokenRegistry.lookupToken(token) match
            // An agent token bound to a different activity does not reject the request; the same
            // token string is then tried as a session token.
            case Some(agentToken) if activityId.isEmpty || agentToken.activityId == activityId =>
              logger.debug("Agent token validated{}", if activityId.nonEmpty then s" for activity $activityId" else "")
              // The type ascription makes provide infer Either rather than Left, so this branch
              // and the session branch produce the same directive type.
              provide(Left(AgentAuthContext(agentToken)): Either[AgentAuthContext, AuthContext])
            case _ =>
              logger.debug("Agent token not valid{}, falling back to session auth", if activityId.nonEmpty then s" for activity $activityId" else "")
              onSuccess(ref.ask(replyTo => ValidateSession(token, replyTo))).flatMap {
                case SessionValid(session, identity) =>
                  logger.debug("Session authenticated (agent fallback) for user {}", identity.publicKey)
                  provide(Right(AuthContext(session, identity)): Either[AgentAuthContext, AuthContext])
                case SessionInvalid =>
                  logger.debug("Authentication rejected: agent and session tokens both invalid")
                  reject(UnauthorizedRejection("Invalid or expired token")).toDirective[Tuple1[Either[AgentAuthContext, AuthContext]]]
              }
        case None =>
          logger.debug("Authentication rejected: missing token (Authorization header or query parameter)")
          reject(UnauthorizedRejection("Missing or invalid authorization token")).toDirective[Tuple1[Either[AgentAuthContext, AuthContext]]]
    }

  /**
   * Only the Admin and Owner roles pass. Everyone else gets the same UnauthorizedRejection type
   * used for a missing token, with a different message.
   */
  def authenticateAdmin(
    ref: ActorRef[Command])(using ActorSystem[?], ExecutionContext, Timeout
  ): Directive1[AuthContext] =
    authenticateSession(ref).flatMap { ctx =>
      if ctx.identity.roles.contains(Admin) || ctx.identity.roles.contains(Owner) then
        provide(ctx)
      else
        logger.debug("Admin session rejected: insufficient permissions for user {}", ctx.identity.publicKey)
        reject(UnauthorizedRejection("Insufficient permissions")).toDirective[Tuple1[AuthContext]]
    }

  /**
   * The context is a separate parameter list, so this directive can be chained after
   * authenticateSession once the AuthContext is known.
   */
  def requireFeatureEnabled(
    ref: ActorRef[Command],
    featureKey: String)(ctx: AuthContext)(using ActorSystem[?], ExecutionContext, Timeout
  ): Directive0 =
    if ctx.identity.roles.contains(Owner) || ctx.identity.roles.contains(Admin) then
      // Owner and Admin bypass all feature flags
      pass
    else
      val future: Future[Boolean] = for {
        // The roles are fetched from the actor on each request, rather than taken from the
        // identity stored in the session.
        resp <- ref.ask(replyTo => GetUserRoles(ctx.identity.publicKey, replyTo))
      } yield resp match {
        case GetUserRolesSuccess(roles, customRoleConfig, _) =>
          // The decision is left to FeatureRegistry, which is given the fetched roles, the custom
          // role configuration and the feature key.
          FeatureRegistry.isFeatureAllowed(roles, customRoleConfig, featureKey)
      }
      onSuccess(future).flatMap {
        case true => pass
        case false =>
          logger.debug("Feature '{}' is disabled for user {}", featureKey, ctx.identity.publicKey)
          // Completing here, instead of rejecting, returns 403 straight away, so no alternative
          // route is tried. toDirective[Unit] turns the completed route into a Directive0.
          complete(errorResponse(s"Feature '$featureKey' is disabled for your role", StatusCodes.Forbidden)).toDirective[Unit]
      }
