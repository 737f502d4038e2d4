/*
 * Serves the authenticated conversation endpoints under /api/v1/conversations and holds their
 * hand-written OpenAPI path descriptions. Each request first passes session authentication. The
 * caller's public key is then sent, with the request data, to the conversation manager actor
 * through an ask. Each typed reply is matched into a JSON response or an error response. The
 * OpenAPI map is not derived from the routes, so a change to one must be copied into the other by
 * hand.
 */
package unnamed

import hefty.core.common.HeftyError.InternalError
import unnamed.ConversationProtocol.{GetConversationFailure, _}
import unnamed.JsonResponses.errorResponse
import unnamed.ServiceDefinitions.Services as AppContext
import unnamed.OpenApiDocs._
import unnamed.OpenApiModels._
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.http.scaladsl.model.StatusCodes
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.ExecutionContext

object ConversationRoutes extends LazyLogging {

  /**
   * One 30-second timeout is shared by the session authentication directive and every ask below.
   * If the manager does not reply in time, the ask future fails with a timeout, and
   * JsonResponses.onAskResult sees that failure instead of any of the reply cases.
   */
  private lazy val timeout = org.apache.pekko.util.Timeout(30, java.util.concurrent.TimeUnit.SECONDS)

  /**
   * List and create drop "404" from the shared response map because they take no id that could be
   * missing. The routes under {id} add a notFound entry where one is documented.
   */
  private val openApiPaths: Map[String, PathItem] = Map(
    "/api/v1/conversations" -> getAndPost(
      operation(
        summary = "List conversations",
        parameters = List(
          queryParameter("status", "Filter by status", stringSchema()),
          queryParameter("limit", "Maximum results", integerSchema()),
          queryParameter("offset", "Result offset", integerSchema())
        ),
        responses = responses("Conversation list", arraySchema(objectSchema())) - "404",
        security = sec,
        tags = List(conversationTag)
      ),
      operation(
        summary = "Create conversation",
        responses = createResponses - "404",
        security = sec,
        tags = List(conversationTag),
        requestBody = Some(
          requestBody(
            objectSchema(
              "title" -> optional(stringSchema()),
              "message" -> optional(stringSchema()),
              "attachments" -> optional(arraySchema(objectSchema()))
            )
          )
        )
      )
    ),
    "/api/v1/conversations/{id}" -> getPatchDelete(
      operation(
        summary = "Get conversation",
        parameters = List(pathParameter("id", "Conversation ID", idSchema)),
        responses = responses("Conversation detail", objectSchema()) ++ Map("404" -> notFound),
        security = sec,
        tags = List(conversationTag)
      ),
      operation(
        summary = "Rename conversation",
        parameters = List(pathParameter("id", "Conversation ID", idSchema)),
        responses = responses("Updated conversation", objectSchema()),
        security = sec,
        tags = List(conversationTag),
        requestBody = Some(requestBody(objectSchema("title" -> stringSchema("New conversation title"))))
      ),
      operation(
        summary = "Delete conversation",
        parameters = List(pathParameter("id", "Conversation ID", idSchema)),
        responses = deleteResponses ++ Map("404" -> notFound),
        security = sec,
        tags = List(conversationTag)
      )
    ),
    "/api/v1/conversations/{id}/archive" -> postOnly(
      operation(
        summary = "Archive conversation",
        parameters = List(pathParameter("id", "Conversation ID", idSchema)),
        responses = responses("Conversation archived", emptyList),
        security = sec,
        tags = List(conversationTag)
      )
    ),
    "/api/v1/conversations/{id}/resume" -> postOnly(
      operation(
        summary = "Resume conversation",
        parameters = List(pathParameter("id", "Conversation ID", idSchema)),
        responses = responses("Conversation resumed", emptyList),
        security = sec,
        tags = List(conversationTag)
      )
    )
  )

  /**
   * Returns the map built once when the object is initialised, so every caller gets the same
   * immutable instance.
   */
  def getOpenApiPaths: Map[String, PathItem] = openApiPaths

  /**
   * Entry point for this file. It matches the "api/v1" prefix and passes the given
   * ExecutionContext down the chain of route builders.
   */
  def apiRoute(
      appContext: AppContext,
      system: ActorSystem[?]
  )(using ExecutionContext): Route =
    pathPrefix("api" / "v1") {
      conversationsRoute(appContext, system)
    }

  private def conversationsRoute(
      appContext: AppContext,
      system: ActorSystem[?]
  )(using ExecutionContext): Route =
    pathPrefix("conversations") {
      sessionRoute(appContext, system)
    }

  private def sessionRoute(
      appContext: AppContext,
      system: ActorSystem[?]
  )(using ExecutionContext): Route =
    import AuthDirectives.authenticateSession
    // A request that fails authentication never reaches the routes inside. The public key taken
    // from the authenticated identity is the only owner value passed to the list, get, rename,
    // archive, delete and resume messages.
    authenticateSession(appContext.sessionManager)(using system, timeout) { authContext =>
      val publicKey = authContext.identity.publicKey
      // The bare collection path is tried first. Segment then takes any single segment as the id.
      // For example, /conversations/abc/archive gives conversationId "abc" and then matches
      // path("archive"). A trailing slash such as /conversations/abc/ still reaches the get, patch
      // and delete routes.
      concat(
        (get & pathEndOrSingleSlash) {
          listConversationsRoute(appContext, publicKey, system)
        },
        (post & pathEndOrSingleSlash) {
          createConversationRoute(authContext, appContext, publicKey, system)
        },
        pathPrefix(Segment) { conversationId =>
          concat(
            (get & pathEndOrSingleSlash) {
              getConversationRoute(conversationId, appContext, publicKey, system)
            },
            (patch & pathEndOrSingleSlash){
              renameConversationRoute(appContext, publicKey, conversationId, system)
            },
            path("archive"){
              archiveEndpoint(conversationId, appContext, publicKey, system)
            },
            (delete & pathEndOrSingleSlash) {
              deleteConversationRoute(appContext, publicKey, conversationId, system)
            },
            path("resume") {
              resumeEndpoint(appContext, publicKey, conversationId, system)
            },
          )
        }

      )
    }

  private def listConversationsRoute(appContext: AppContext, publicKey: String, system: ActorSystem[?]): Route =
    // All three query parameters are optional, and an absent one becomes None. A limit or offset
    // that does not parse as Int, such as limit=ten, is rejected by the directive before any ask
    // is sent.
    parameters("status".as[String].?, "limit".as[Int].?, "offset".as[Int].?) { (status, limit, offset) =>
      val request = ConversationListRequest(status = status, limit = limit, offset = offset)
      JsonResponses.onAskResult(
        logger,
        appContext.conversationManager.ask[ListConversationsResult](
          ListConversations(publicKey, request, _)
        )(timeout, system.scheduler),
        "list conversations"
      ) {
        case ListConversationsSuccess(response) =>
          JsonResponses.completeJson(response)
        // The store's message and cause are only logged, and orNull hands the logger null when
        // there is no cause. The client always gets the fixed text "Failed to list conversations"
        // with status 500.
        case ListConversationsStoreFailure(error) =>
          logger.error("Failed to list conversations: {}", error.message, error.cause.orNull)
          complete(
            errorResponse(
              InternalError("Failed to list conversations"),
              StatusCodes.InternalServerError
            )
          )
      }
    }

  private def createConversationRoute(
      authContext: AuthModels.AuthContext,
      appContext: AppContext,
      publicKey: String,
      system: ActorSystem[?]
  ): Route =
    // The body is decoded as ConversationCreateRequest before the ask. Among the messages sent
    // here, only this one also carries the session id along with the public key.
    JsonResponses.jsonEntity[ConversationCreateRequest] { request =>
      JsonResponses.onAskResult(
        logger,
        appContext.conversationManager.ask[CreateConversationResult](
          CreateConversation(authContext.session.id, publicKey, request, _)
        )(timeout, system.scheduler),
        "create conversation"
      ) {
        case CreateConversationSuccess(response) =>
          // A new conversation is answered with 201 Created rather than the default success status
          // used by the other JSON replies.
          JsonResponses.completeJson(response, StatusCodes.Created)
        case CreateConversationStoreFailure(error) =>
          logger.error("Failed to create conversation: {}", error.message, error.cause.orNull)
          complete(
            errorResponse(
              InternalError("Failed to create conversation"),
              StatusCodes.InternalServerError
            )
          )
      }
    }

  private def getConversationRoute(
      conversationId: String,
      appContext: AppContext,
      publicKey: String,
      system: ActorSystem[?]
  ): Route =
    // The path id is wrapped in ConversationGetRequest. Rename, delete and resume instead pass the
    // raw id string to their messages.
    val request = ConversationGetRequest(conversationId)
    JsonResponses.onAskResult(
      logger,
      appContext.conversationManager.ask[GetConversationResult](
        GetConversation(publicKey, request, _)
      )(timeout, system.scheduler),
      "get conversation"
    ) {
      case GetConversationSuccess(response) =>
        JsonResponses.completeJson(response)
      // Every get failure is reported as 404, whatever its cause, and the manager's message is
      // passed on to the client unchanged.
      case GetConversationFailure(message) =>
        complete(
          errorResponse(
          message,
            StatusCodes.NotFound
        ))
    }

  private def renameConversationRoute(
      appContext: AppContext,
      publicKey: String,
      conversationId: String,
      system: ActorSystem[?]
  ): Route =
    // Only the title field of the decoded body goes into the rename message.
    JsonResponses.jsonEntity[ConversationRenameRequest] { request =>
      JsonResponses.onAskResult(
        logger,
        appContext.conversationManager.ask[RenameConversationResult](
          RenameConversation(publicKey, conversationId, request.title, _)
        )(timeout, system.scheduler),
        "rename conversation"
      ) {
        case RenameConversationSuccess(response) =>
          JsonResponses.completeJson(response)
        // As with get, any rename failure is mapped to 404 with the manager's own message.
        case RenameConversationFailure(message) =>
          complete(
            errorResponse(
              message,
              StatusCodes.NotFound
            )
          )
      }
    }

  private def archiveConversationRoute(
                                      conversationId: String,
                                      appContext: AppContext,
                                      publicKey: String,
                                      system: ActorSystem[?]
                                    ): Route =
    // The id is wrapped in ConversationArchiveRequest before it is sent to the manager.
    val request = ConversationArchiveRequest(conversationId)
    JsonResponses.onAskResult(
      logger,
      appContext.conversationManager.ask[ArchiveConversationResult](
        ArchiveConversation(publicKey, request, _)
      )(timeout, system.scheduler),
      "archive conversation"
    ) {
      case ArchiveConversationSuccess =>
        // Success carries no data, so a fixed {"success": true} object is returned.
        JsonResponses.completeJson(Map("success" -> true))
      // No status is given here, so errorResponse's default applies, unlike the get, rename and delete
      // failures, which pin 404.
      case ArchiveConversationFailure(message) =>
        complete(
          errorResponse(
            message
          )
        )
    }

  private def archiveEndpoint(
                               conversationId: String,
                               appContext: AppContext,
                               publicKey: String,
                               system: ActorSystem[?]
                             ): Route =
    // Because path("archive") has already matched, this check makes any method other than POST on
    // the archive path fail with a method rejection instead of running the archive ask.
    post {
    archiveConversationRoute(conversationId, appContext, publicKey, system)
  }

  private def deleteConversationRoute(
      appContext: AppContext,
      publicKey: String,
      conversationId: String,
      system: ActorSystem[?]
  ): Route =
    // The raw id string is sent without a request wrapper.
    JsonResponses.onAskResult(
      logger,
      appContext.conversationManager.ask[DeleteConversationResult](
        DeleteConversation(publicKey, conversationId, _)
      )(timeout, system.scheduler),
      "delete conversation"
    ) {
      case DeleteConversationSuccess =>
        // Success is answered with 204 No Content and an empty body.
        complete(StatusCodes.NoContent)
      case DeleteConversationFailure(message) =>
        // Every delete failure is mapped to 404 with the manager's message.
        complete(
          errorResponse(
            message,
            StatusCodes.NotFound
          )
        )
    }

  private def resumeConversationRoute(
                                      appContext: AppContext,
                                      publicKey: String,
                                      conversationId: String,
                                      system: ActorSystem[?]
                                    ): Route = {
    // The raw conversationId is sent directly, unlike archive, which wraps its id in a request
    // object.
    JsonResponses.onAskResult(
      logger,
      appContext.conversationManager.ask[ResumeConversationResult](
        ResumeConversation(publicKey, conversationId, _)
      )(timeout, system.scheduler),
      "resume conversation"
    ) {
      case ResumeConversationSuccess =>
        // The response body matches archive's fixed {"success": true}, so clients can handle both
        // actions the same way.
        JsonResponses.completeJson(Map("success" -> true))
      // Like archive, errorResponse is called without a status, so its default is used.
      case ResumeConversationFailure(message) =>
        complete(
          errorResponse(
            message
          )
        )
    }
  }

  private def resumeEndpoint(
      appContext: AppContext,
      publicKey: String,
      conversationId: String,
      system: ActorSystem[?]
  ): Route =
    // Like archiveEndpoint, this restricts the already matched "resume" path to POST, so other
    // methods are rejected.
    post {
      resumeConversationRoute(appContext, publicKey, conversationId, system)
    }

}
