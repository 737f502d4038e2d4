/*
 * Serves files for an activity over HTTP by mapping the activity ID to its conversation, and that
 * conversation to a directory under the configured data directory. Each request under the
 * activity's files prefix is authenticated as either an agent or a session. Each branch looks up
 * the activity and then its conversation, answering 404 when either is absent. The session branch
 * also requires the conversation's public key to match the session's. The rest of the URI then
 * goes to resolveFile. A static OpenAPI description of the endpoint is exposed separately.
 */
package unnamed

import unnamed.ServiceDefinitions.Services as AppContext
import unnamed.OpenApiDocs
import unnamed.OpenApiModels

import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import com.typesafe.scalalogging.LazyLogging

import java.nio.file.{Path, Paths}
import java.util.concurrent.TimeUnit
import scala.concurrent.ExecutionContext

/** HTTP routes for serving files from the activity's conversation-scoped
  * data directory.
  *
  * Files are looked up under the conversation directory, falling back to its
  * `attachments/` and `actions/` subdirectories.
  *
  * Supports both agent-scoped tokens and session tokens:
  *  - Session tokens: must own the conversation the activity belongs to.
  */
object ActivityFileRoutes extends LazyLogging:

  /**
   * Built once when the object is initialised and keyed by the templated URI, so getOpenApiPaths
   * returns the same map on every call.
   */
  private val openApiPaths: Map[String, OpenApiModels.PathItem] = {
    import OpenApiDocs.*
    import unnamed.OpenApiModels.ApiResponse
    // Response table for the single GET operation; 200 is documented as a raw binary body.
    val fileResponses = Map(
      "200" -> ApiResponse.create(
        "File content",
        Map("application/octet-stream" -> OpenApiModels.ApiMediaType.create(OpenApiModels.ApiMediaType.binarySchema))
      ),
      "401" -> unauthorizedResponse,
      "403" -> forbiddenResponse,
      "404" -> notFoundResponse
    )
    Map(
      "/api/v1/activities/{activityId}/files/{subpath}" -> pathItem(
        operation(
          summary = "Get activity file",
          security = List(bearerRequirement),
          responses = fileResponses,
          parameters = List(
            pathParam("activityId", "Activity ID"),
            pathParam("subpath", "Relative file path"),
            authorizationHeader
          ),
          description = "Retrieve a file from the activity's conversation-scoped data directory. Supports agent-scoped tokens and session tokens. When the exact subpath does not exist, the file name is resolved against the conversation directory root, attachments/, and actions/ so legacy links keep working."
        )
      )
    )
  }

  def getOpenApiPaths: Map[String, OpenApiModels.PathItem] = openApiPaths

  /**
   * Builds the route once; config and dataDir are read here rather than per request.
   */
  def route(appContext: AppContext)(using
      system: ActorSystem[?],
      context: ExecutionContext
  ): Route =
    import AuthModels.AuthContext

    // Implicit timeout of 30 seconds for any call in this route that needs a given Timeout.
    given Timeout = Timeout(30, TimeUnit.SECONDS)
    val config = appContext.config
    val dataDir = Paths.get(config.dataDir)

    // Segment binds the single path element after "activities" as activityId, e.g.
    // /api/v1/activities/42/files/img/x.png gives "42".
    pathPrefix("api" / "v1" / "activities" / Segment / "files") { activityId =>
      AuthDirectives.authenticateAgentOrSession(appContext.sessionManager, activityId) {
        // The agent authentication value is ignored; the branch only needs the activity ID.
        case Left(_) =>
          // Agent authentication path
          appContext.conversationStore.findActivity(activityId).toOption.flatten match
            case None => complete(JsonResponses.errorResponse("Activity not found", StatusCodes.NotFound))
            case Some(activity) =>
              // toOption.flatten turns both a failed lookup and a missing record into None, so
              // store errors also surface as 404.
              appContext.conversationStore.findConversation(activity.conversationId).toOption.flatten match
                case None => complete(JsonResponses.errorResponse("Conversation not found", StatusCodes.NotFound))
                case Some(conversation) =>
                  // The handler itself imposes no per-agent restriction
                  // beyond the token requirement.
                  val conversationDir = ConversationDirectories.conversationPath(
                    dataDir,
                    conversation.title,
                    conversation.id
                  )
                  // Remaining takes everything after "files/", so the example URI above yields the
                  // subpath "img/x.png", which may contain further slashes.
                  path(Remaining) { subpath =>
                    resolveFile(conversationDir, subpath)
                  }
        // Only the session is used, for the ownership check below.
        case Right(AuthContext(session, _)) =>
          // Session authentication path
          appContext.conversationStore.findActivity(activityId).toOption.flatten match
            case None => complete(JsonResponses.errorResponse("Activity not found", StatusCodes.NotFound))
            case Some(activity) =>
              appContext.conversationStore.findConversation(activity.conversationId).toOption.flatten match
                case None => complete(JsonResponses.errorResponse("Conversation not found", StatusCodes.NotFound))
                case Some(conversation) =>
                  // Ownership is decided solely by equality of the conversation's and session's
                  // public keys; any mismatch yields 403 before the directory is computed.
                  if conversation.publicKey != session.publicKey then
                    complete(JsonResponses.errorResponse("Access denied", StatusCodes.Forbidden))
                  else
                    val conversationDir = ConversationDirectories.conversationPath(
                      dataDir,
                      conversation.title,
                      conversation.id
                    )
                    path(Remaining) { subpath =>
                      resolveFile(conversationDir, subpath)
                    }
      }
    }

  /**
   * Shared by both authentication branches; attachments is listed before actions in the search
   * paths handed to MimeTypes.resolve.
   */
  private def resolveFile(conversationDir: Path, subpath: String): Route =
    MimeTypes.resolve(
      conversationDir,
      subpath,
      searchPaths = Seq(conversationDir.resolve("attachments"), conversationDir.resolve("actions"))
    )
