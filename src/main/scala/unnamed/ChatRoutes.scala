/*
 * Serves POST /api/v1/chat and the OpenAPI entry that documents it. A caller authenticates with
 * either an agent token or a session, and session callers also have their custom role config
 * looked up. handleChat then reads a ChatRequest and checks any persona it names. It asks the
 * conversation manager actor to process the chat and maps the reply to HTTP: 201 with the
 * response, 503 when cognition is not configured, 400 for any other failure.
 */
package unnamed

import hefty.core.common.*
import unnamed.OpenApiModels.PathItem
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import ChatRequest.given
import com.typesafe.scalalogging.LazyLogging

import java.util.UUID
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext
import scala.util.Success

object ChatRoutes extends LazyLogging:

  /**
   * Built once when the object is first used. The request body documents a message, an optional
   * conversationId and an attachments array of objects.
   */
  private val openApiPaths: Map[String, PathItem] =
    val chatBody = OpenApiDocs.jsonBody(
      OpenApiDocs.objectSchema(
        "message" -> OpenApiDocs.property(OpenApiDocs.stringSchema()),
        "conversationId" -> OpenApiDocs.optional(OpenApiDocs.property(OpenApiDocs.stringSchema())),
        "attachments" -> OpenApiDocs.property(
          OpenApiDocs.arraySchema(OpenApiDocs.objectSchema())
        )
      )
    )
    Map(
      "/api/v1/chat" -> OpenApiDocs.postPath(
        OpenApiDocs.operation(
          "Send chat message",
          List(OpenApiDocs.chatTag),
          OpenApiDocs.defaultResponses ++ OpenApiDocs.authErrorResponses +
            ("503" -> OpenApiDocs.serviceUnavailable("Cognition not configured")),
          List(OpenApiDocs.authHeader),
          OpenApiDocs.sec,
          "Send a message to a conversation. Creates an activity and returns immediately. Updates are streamed via SSE.",
          OpenApiDocs.chatExample,
          Some(chatBody)
        )
      )
    )

  def getOpenApiPaths: Map[String, PathItem] = openApiPaths

  def buildRoute(
      appContext: ServiceDefinitions.Services,
      activityNotifier: SseEventBus
  )(using system: ActorSystem[?], ec: ExecutionContext): Route =
    // handleChat picks up this 60-second timeout for its ask to the conversation manager. If no
    // reply arrives in time, the ask future fails with a timeout.
    given org.apache.pekko.util.Timeout = Timeout(60, TimeUnit.SECONDS)

    // Both authentication branches call this with the session id, public key, roles, custom role
    // and priority they resolve, so anything that differs between token and session callers must
    // be decided before this call.
    def handleChat(
        sessionId: String,
        publicKey: String,
        roles: Set[Role],
        customRole: Option[CustomRoleConfig],
        priority: Int
    )(using timeout: Timeout): Route =
      // Every notification for this chat goes to the caller's public key, through the adapter
      // that the activity routes keep for that owner.
      val notifyAdapter: ActorRef[ActivityNotification] =
        ActivityRoutes.notificationAdapter(activityNotifier, publicKey)

      JsonResponses.jsonEntity[ChatRequest] { request =>
        // Left carries a finished 403 route and Right carries the resolved persona, if any. A
        // request with no personaId goes straight to Right(None), so no persona fields are
        // applied.
        val personaResult: Either[Route, Option[Persona]] = request.personaId match
          case None => Right(None)
          case Some(personaId) =>
            appContext.personaStore.findPersona(personaId) match
              case Success(Some(persona)) =>
                // Owners and admins may use any persona; everyone else needs it granted by their role config
                val allowed = roles.exists(role => role == Role.Owner || role == Role.Admin) ||
                  PersonaAccess.isPersonaAllowed(persona.id, customRole)
                if allowed then Right(Some(persona))
                else
                  logger.debug("Denied persona {} for caller [publicKeyPrefix={}]", persona.id, publicKey.take(8))
                  Left(complete(JsonResponses.errorResponse("Persona access denied", StatusCodes.Forbidden)))
              // Catches both Success(None) and a failed lookup, so a missing persona and a store
              // error give the same 403.
              case _ =>
                Left(complete(JsonResponses.errorResponse("Persona not found or access denied", StatusCodes.Forbidden)))

        personaResult match
          case Left(denied) => denied
          case Right(persona) =>
            // With no persona, all three values are None. providerPreference and allowedRiskLevel
            // are also None when the persona leaves them unset.
            val preamble = persona.map(_.systemPromptPreamble)
            val providerPreference = persona.flatMap(_.providerPreference)
            val allowedRiskLevel = persona.flatMap(_.allowedRiskLevel)
            persona.foreach { resolved =>
              resolved.providerPreference.foreach { preference =>
                logger.debug(
                  "Resolved persona {} with provider preference - provider: {}, model: {}",
                  resolved.id,
                  preference.provider,
                  preference.textModel
                )
              }
              resolved.allowedRiskLevel.foreach { level =>
                logger.debug("Resolved persona {} with allowed risk level {}", resolved.id, level)
              }
            }
            // The arguments are positional and must stay in the order of ProcessChat's fields.
            // Swapping two Option values of the same type would still compile.
            JsonResponses.onAskResult(
              logger,
              appContext.conversationManager.ask(replyTo =>
                ConversationProtocol.ProcessChat(
                  sessionId,
                  publicKey,
                  request,
                  notifyAdapter,
                  replyTo,
                  false,
                  roles,
                  customRole,
                  preamble,
                  providerPreference,
                  allowedRiskLevel,
                  priority
                )
              ),
              "process chat",
              {
                case ConversationProtocol.ChatSuccess(response) =>
                  JsonResponses.completeJson(response, StatusCodes.Created)
                case ConversationProtocol.ChatFailure(error) =>
                  // For example, ChatFailure(CognitionNotConfigured) becomes 503, and any other
                  // HeftyError becomes 400.
                  val status: org.apache.pekko.http.scaladsl.model.StatusCode = error match
                    case _: HeftyError.CognitionNotConfigured => StatusCodes.ServiceUnavailable
                    case _                         => StatusCodes.BadRequest
                  complete(JsonResponses.heftyError(error, status))
              }
            )
      }

    path("api" / "v1" / "chat") {
      post {
        // Left is a token-authenticated agent and Right is a session with an identity; each branch
        // resolves the handleChat arguments its own way.
        AuthDirectives.authenticateAgentOrSession(appContext.sessionManager, "") {
          case Left(tokenAuth) =>
            // Token callers get a fresh random session id, no roles, no custom role and priority
            // 1. They can use a persona only if PersonaAccess.isPersonaAllowed allows it with no role
            // config.
            handleChat(UUID.randomUUID().toString, tokenAuth.token.publicKey, Set.empty, None, AccessPriority.Default)
          case Right(authContext) =>
            // handleChat runs only after the role lookup future completes. If the lookup fails,
            // onSuccess fails the route and no chat is sent.
            onSuccess(UserRolesLookup.fetchUserRoles(appContext, authContext.identity.publicKey)) { customRole =>
              if customRole.isDefined then
                // Logs only the first 8 characters of the public key, the same as the
                // persona-denial log.
                logger.debug(
                  "Custom role config resolved for user {} with {} allowed instruments",
                  authContext.identity.publicKey.take(8),
                  customRole.map(_.allowedInstruments.size).getOrElse(0)
                )
              // Unlike token callers, session callers keep their existing session id and carry
              // their own roles and priority into the chat.
              handleChat(
                authContext.session.id,
                authContext.identity.publicKey,
                authContext.identity.roles,
                customRole,
                authContext.identity.priority
              )
            }
        }
      }
    }
