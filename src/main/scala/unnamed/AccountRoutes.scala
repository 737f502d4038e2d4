/*
 * Serves the authenticated account and agent endpoints under /api/v1 and keeps their OpenAPI path
 * descriptions. routes mounts apiRoutes, which splits on the account and agent prefixes. Each
 * branch authenticates first, then tries its path alternatives in order. Each handler turns the
 * request into one or more typed asks to the session manager actor and maps the typed reply to a
 * JSON response through JsonResponses. A single 30-second timeout reaches every ask through an
 * implicit by-name parameter. The OpenAPI map is built apart from the routing tree and is not
 * derived from it.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import hefty.core.session.SessionManager._
import io.circe.Json
import org.apache.pekko.actor.typed.scaladsl.AskPattern._
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives._
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout

import java.util.concurrent.TimeUnit
import scala.concurrent.{ExecutionContext, Future}

import RemoteApiModels.{SetInstructionsRequest, UsageStatsResponse}
import unnamed.ServiceDefinitions.Services as AppContext
import OpenApiDocs.sec
import OpenApiModels.PathItem

/**
 * LazyLogging supplies the logger that is handed to every onAskResult call and used by the per-key
 * failure logs in the bulk update handlers.
 */
object AccountRoutes extends LazyLogging {

  /**
   * Entry point for the whole tree. Every inner route is matched only after api/v1 has been
   * consumed, so inner paths such as profile or settings are relative to that prefix.
   */
  def routes(appContext: AppContext)(implicit system: ActorSystem[_], ec: ExecutionContext): Route = {
    // Lazy and passed on by name, so the Timeout is built the first time an ask needs it and then
    // reused. Thirty seconds bounds how long each ask waits for the session manager before its
    // future fails.
    implicit lazy val timeout: Timeout = Timeout(30, TimeUnit.SECONDS)

    pathPrefix("api" / "v1") {
      apiRoutes(appContext)
    }
  }

  /**
   * Keys are full paths including the /api/v1 prefix, so they must be edited together with the
   * routes below. Subtracting "400" and "404" drops those entries from the response set that
   * OpenApiDocs.responses returns.
   */
  private val openApiPaths: Map[String, PathItem] = Map(

    // Account management endpoints
    "/api/v1/account/profile" -> OpenApiDocs.putPath(
      OpenApiDocs.operation(
        "Update user profile",
        tags = List(OpenApiDocs.accountTag),
        parameters = List(OpenApiDocs.authHeader),
        requestBody = Some(OpenApiDocs.requestBody(OpenApiDocs.objectSchema(
          "displayName" -> OpenApiDocs.nullable(OpenApiDocs.stringSchema())
        ))),
        responses = OpenApiDocs.responses("Profile updated", OpenApiDocs.objectSchema()),
        security = sec
      )
    ),

    "/api/v1/account/settings" -> OpenApiDocs.getPutPath(
      OpenApiDocs.operation(
        "Get account settings",
        tags = List(OpenApiDocs.accountTag),
        parameters = List(OpenApiDocs.authHeader),
        responses = OpenApiDocs.responses("Settings object", OpenApiDocs.stringMapSchema) - "400" - "404",
        security = sec
      ),
      OpenApiDocs.operation(
        "Update account settings",
        tags = List(OpenApiDocs.accountTag),
        parameters = List(OpenApiDocs.authHeader),
        requestBody = Some(OpenApiDocs.requestBody(OpenApiDocs.stringMapSchema)),
        responses = OpenApiDocs.responses("Settings updated", OpenApiDocs.objectSchema(
          "updated" -> OpenApiDocs.booleanSchema()
        )),
        security = sec
      )
    ),

    "/api/v1/account/settings/{key}" -> OpenApiDocs.deletePath(
      OpenApiDocs.operation(
        "Delete an account setting",
        tags = List(OpenApiDocs.accountTag),
        parameters = List(
          OpenApiDocs.authHeader,
          OpenApiDocs.pathParam("key", "Settings key to delete, e.g. onboarding.complete")
        ),
        responses = OpenApiDocs.responses("Setting deleted", OpenApiDocs.objectSchema(
          "deleted" -> OpenApiDocs.booleanSchema()
        )) - "400" - "404",
        security = sec
      )
    ),

    "/api/v1/account/instructions" -> OpenApiDocs.getPutPath(
      OpenApiDocs.operation(
        "Get account instructions",
        tags = List(OpenApiDocs.accountTag),
        parameters = List(OpenApiDocs.authHeader),
        responses = OpenApiDocs.responses("Instructions", OpenApiDocs.objectSchema(
          "instructions" -> OpenApiDocs.nullable(OpenApiDocs.stringSchema())
        )) - "400" - "404",
        security = sec
      ),
      OpenApiDocs.operation(
        "Set account instructions",
        tags = List(OpenApiDocs.accountTag),
        requestBody = Some(OpenApiDocs.requestBody(OpenApiDocs.objectSchema(
          "instructions" -> OpenApiDocs.stringSchema()
        ))),
        responses = OpenApiDocs.responses("Instructions set", OpenApiDocs.successSchema),
        security = sec
      )
    ),

    "/api/v1/account/display-name" -> OpenApiDocs.getPath(
      OpenApiDocs.operation(
        "Get display name",
        tags = List(OpenApiDocs.accountTag),
        parameters = List(OpenApiDocs.authHeader),
        responses = OpenApiDocs.responses("Display name", OpenApiDocs.objectSchema(
          "displayName" -> OpenApiDocs.nullable(OpenApiDocs.stringSchema())
        )) - "400" - "404",
        security = sec
      )
    ),

    "/api/v1/account/usage-stats" -> OpenApiDocs.getPath(
      OpenApiDocs.operation(
        "Get usage statistics",
        tags = List(OpenApiDocs.accountTag),
        parameters = List(OpenApiDocs.authHeader),
        responses = OpenApiDocs.responses("Usage stats", OpenApiDocs.objectSchema(
          "stats" -> OpenApiDocs.objectSchema(),
          "activityCount" -> OpenApiDocs.integerSchema()
        )) - "400" - "404",
        security = sec
      )
    ),

    "/api/v1/account/roles" -> OpenApiDocs.getPath(
      OpenApiDocs.operation(
        "Get user roles",
        tags = List(OpenApiDocs.accountTag),
        parameters = List(OpenApiDocs.authHeader),
        responses = OpenApiDocs.responses("User roles", OpenApiDocs.objectSchema(
          "roles" -> OpenApiDocs.arraySchema(OpenApiDocs.stringSchema())
        )) - "400" - "404",
        security = sec
      )
    ),

    // Agent profile endpoints
    "/api/v1/agent/profile" -> OpenApiDocs.getPutPath(
      OpenApiDocs.operation(
        "Get agent profile",
        tags = List(OpenApiDocs.agentTag),
        parameters = List(OpenApiDocs.authHeader),
        responses = OpenApiDocs.responses("Agent profile", OpenApiDocs.objectSchema()) - "400" - "404",
        security = sec
      ),
      OpenApiDocs.operation(
        "Update agent profile",
        tags = List(OpenApiDocs.agentTag),
        parameters = List(OpenApiDocs.authHeader),
        requestBody = Some(OpenApiDocs.requestBody(OpenApiDocs.stringMapSchema)),
        responses = OpenApiDocs.responses("Agent profile updated", OpenApiDocs.objectSchema(
          "updated" -> OpenApiDocs.booleanSchema()
        )),
        security = sec
      )
    )
  )

  /**
   * Exposes the static path map to whatever assembles the full OpenAPI document. The map is built
   * once, when the object is initialised, and the same instance is returned on every call.
   */
  def getOpenApiPaths: Map[String, PathItem] = openApiPaths

  // Account routes - user-facing profile, settings, and preferences
  private def accountRoutes(appContext: AppContext)(implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route = {
    // Every account endpoint sits behind session authentication. The authenticated user's public
    // key decides whose profile, settings, instructions, roles or password each ask targets, so no
    // endpoint here takes an account id from the request.
    AuthDirectives.authenticateSession(appContext.sessionManager) { user =>
      val publicKey = user.identity.publicKey
      val ref = appContext.sessionManager
      // concat tries alternatives in order and moves on when one rejects. settings and
      // instructions each appear twice because the first alternative accepts only GET; a PUT is
      // rejected there and falls through to the PUT alternative. The settings/Segment entry needs
      // exactly one more segment, so settings/theme deletes key theme and bare settings never
      // reaches it.
      concat(
        path("profile")(put(updateProfileHandler(ref, publicKey))),
        path("settings")(getSettingsRoute(ref, publicKey)),
        path("settings")(putSettingsRoute(ref, publicKey)),
        path("settings" / Segment)(key => deleteSettingHandler(ref, publicKey, key)),
        path("instructions")(getInstructionsRoute(ref, publicKey)),
        path("instructions")(setInstructionsRoute(ref, publicKey)),
        path("display-name")(getDisplayNameRoute(ref, publicKey)),
        path("usage-stats")(getUsageStatsRoute(ref, publicKey)),
        path("roles")(getRolesRoute(ref, publicKey)),
        path("password")(changePasswordRoute(ref, publicKey))
      )
    }
  }

  // Agent routes - agent profile configuration
  private def agentRoutes(appContext: AppContext)(implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route = {
    // Accepts either agent credentials or a session, with an empty string as the second argument.
    // The authenticated identity is discarded, so neither agent profile ask carries a user or key
    // from the caller.
    AuthDirectives.authenticateAgentOrSession(appContext.sessionManager, "") { _ =>
      val ref = appContext.sessionManager
      // Both alternatives share the profile path and differ only by method: GET reads the agent
      // profile and PUT writes values into it.
      concat(
        path("profile")(get(getAgentProfileHandler(ref))),
        path("profile")(put(updateAgentProfileHandler(ref)))
      )
    }
  }

  private def apiRoutes(appContext: AppContext)(implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route = {
    // The account and agent prefixes are disjoint, so at most one branch can match a request. Any
    // other path under /api/v1 is rejected by both branches.
    concat(
      pathPrefix("account") {
        accountRoutes(appContext)
      },
      pathPrefix("agent") {
        agentRoutes(appContext)
      }
    )
  }

  private def updateProfileHandler(ref: ActorRef[SessionManager.Command], publicKey: String)
                                  (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    // Reads the body as arbitrary JSON so that only displayName is inspected and every other field
    // is ignored. With circe's Option decoder an absent field or null yields None. A non-string
    // value also ends as None, because toOption drops the decoding error and flatten collapses the
    // nested Option.
    JsonResponses.jsonEntity[Json] { json =>
      // Extract optional display name from profile update
      val displayName: Option[String] = json.hcursor
        .downField("displayName")
        .as[Option[String]]
        .toOption
        .flatten
      // A success reply completes with whatever profile object the session manager returns. A
      // failure reply becomes 400 with its error text.
      JsonResponses.onAskResult(
        logger,
        ref.ask[UpdateProfileResult](replyTo => UpdateProfile(publicKey, displayName, replyTo)),
        "update profile"
      ) {
        case UpdateProfileSuccess(profile) => JsonResponses.completeJson(profile)
        case UpdateProfileFailure(error) => complete(JsonResponses.errorResponse(error, StatusCodes.BadRequest))
      }
    }

  private def getAgentProfileHandler(ref: ActorRef[SessionManager.Command])
                                    (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    // Takes no user or key argument. A failure reply maps to 500, unlike the 400 used by the write
    // handlers.
    JsonResponses.onAskResult(
      logger,
      ref.ask[GetAgentProfileResult](replyTo => GetAgentProfile(replyTo)),
      "get agent profile"
    ) {
      case GetAgentProfileSuccess(profile) => JsonResponses.completeJson(profile)
      case GetAgentProfileFailure(error) => complete(JsonResponses.errorResponse(error, StatusCodes.InternalServerError))
    }

  private def updateAgentProfileHandler(ref: ActorRef[SessionManager.Command])
                                       (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    // The body must decode as a flat object of string values. A nested object or a number fails
    // jsonEntity before any ask is sent.
    JsonResponses.jsonEntity[Map[String, String]] { updates =>
      val entries = updates.toList
      // An empty update succeeds without asking the session manager
      val results: Future[Boolean] =
        if (entries.isEmpty) Future.successful(true)
        else Future.sequence(entries.map {
          case (key, value) =>
            ref.ask[SetAgentProfileResult](replyTo => SetAgentProfileValue(key, value, replyTo))
              .map {
                case SetAgentProfileSuccess => true
                // A refused key does not stop the other keys. The detail with key and error goes
                // only to debug, warn carries a fixed message, and the entry contributes false.
                case SetAgentProfileFailure(error) =>
                  logger.debug(s"Failed to set agent profile [key=$key, error=$error]")
                  logger.warn("Failed to set agent profile")
                  false
              }
        }).map(_.reduceOption(_ && _).getOrElse(true))
      // Example: body {"a":"1","b":"2"} where b is refused gives List(true, false), which reduces
      // to false and answers 400. If both succeed the result is true and the response is
      // {"updated": true}. No rollback is attempted, so a accepted alongside a refused b is not
      // undone here.
      JsonResponses.onAskResult(logger, results, "update agent profile") { success =>
        if (success) JsonResponses.completeJson(Map("updated" -> true)) else complete(agentProfileUpdateFailure)
      }
    }

  /**
   * Accepts only DELETE. The key comes from the URL segment, not from a body, so a key containing
   * a slash cannot be addressed.
   */
  private def deleteSettingHandler(ref: ActorRef[SessionManager.Command], publicKey: String, key: String)
                                  (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    delete {
      deleteSettingRoute(ref, publicKey, key)
    }

  /**
   * Each Route wrapper pins an HTTP method onto a handler, which is what lets concat in
   * accountRoutes fall through on a method mismatch for paths that share a name.
   */
  private def getSettingsRoute(ref: ActorRef[SessionManager.Command], publicKey: String)
                              (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    get {
      getSettingsHandler(ref, publicKey)
    }

  private def putSettingsRoute(ref: ActorRef[SessionManager.Command], publicKey: String)
                              (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    put {
      updateSettingsHandler(ref, publicKey)
    }

  private def getInstructionsRoute(ref: ActorRef[SessionManager.Command], publicKey: String)
                                  (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    get {
      getInstructionsHandler(ref, publicKey)
    }

  private def setInstructionsRoute(ref: ActorRef[SessionManager.Command], publicKey: String)
                                  (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    put {
      setInstructionsHandler(ref, publicKey)
    }

  private def getDisplayNameRoute(ref: ActorRef[SessionManager.Command], publicKey: String)
                                 (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    get {
      getDisplayNameHandler(ref, publicKey)
    }

  private def getUsageStatsRoute(ref: ActorRef[SessionManager.Command], publicKey: String)
                                (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    get {
      getUsageStatsHandler(ref, publicKey)
    }

  private def getRolesRoute(ref: ActorRef[SessionManager.Command], publicKey: String)
                           (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    get {
      getRolesHandler(ref, publicKey)
    }

  /**
   * Password changes are accepted only as PUT on the password path.
   */
  private def changePasswordRoute(ref: ActorRef[SessionManager.Command], publicKey: String)
                                 (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    put {
      changePasswordHandler(ref, publicKey)
    }

  private def getSettingsHandler(ref: ActorRef[SessionManager.Command], publicKey: String)
                                (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    // A failure reply maps to 500. A success completes with the settings value exactly as the
    // session manager returns it.
    JsonResponses.onAskResult(
      logger,
      ref.ask[GetUserSettingsResult](replyTo => GetUserSettings(publicKey, replyTo)),
      "get settings"
    ) {
      case GetUserSettingsSuccess(settings) => JsonResponses.completeJson(settings)
      case GetUserSettingsFailure(error) => complete(JsonResponses.errorResponse(error, StatusCodes.InternalServerError))
    }

  private def updateSettingsHandler(ref: ActorRef[SessionManager.Command], publicKey: String)
                                   (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    // Uses the same fan-out and all-must-succeed fold as the agent profile update, but each ask
    // carries the user's public key, so writes are scoped to the authenticated account.
    JsonResponses.jsonEntity[Map[String, String]] { updates =>
      // Process each setting update
      val entries = updates.toList
      val results: Future[Boolean] =
        // An empty object {} sends no asks and still reports {"updated": true}. getOrElse(true)
        // below covers the same empty case.
        if (entries.isEmpty) Future.successful(true)
        else Future.sequence(entries.map {
          case (key, value) =>
            ref.ask[SetUserSettingResult](replyTo => SetUserSetting(publicKey, key, value, replyTo))
              .map {
                case SetUserSettingSuccess => true
                // The per-key error goes to debug only. The client receives the generic
                // settingsUpdateFailure text, so it is not told which key failed.
                case SetUserSettingFailure(err) =>
                  logger.debug(s"Failed to set user setting [key=$key, error=$err]")
                  logger.warn("Failed to set user setting")
                  false
              }
        }).map(_.reduceOption(_ && _).getOrElse(true))
      JsonResponses.onAskResult(logger, results, "update settings") { success =>
        if (success) JsonResponses.completeJson(Map("updated" -> true)) else complete(settingsUpdateFailure)
      }
    }

  private def deleteSettingRoute(ref: ActorRef[SessionManager.Command], publicKey: String, key: String)
                                (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    // The success reply carries no payload, so the response is the fixed {"deleted": true}. Any
    // failure reply maps to 500.
    JsonResponses.onAskResult(
      logger,
      ref.ask[DeleteUserSettingResult](replyTo => DeleteUserSetting(publicKey, key, replyTo)),
      "delete user setting"
    ) {
      case DeleteUserSettingSuccess => JsonResponses.completeJson(Map("deleted" -> true))
      case DeleteUserSettingFailure(error) => complete(JsonResponses.errorResponse(error, StatusCodes.InternalServerError))
    }

  private def getInstructionsHandler(ref: ActorRef[SessionManager.Command], publicKey: String)
                                    (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    JsonResponses.onAskResult(
      logger,
      ref.ask[GetInstructionsResult](replyTo => GetCachedInstructions(publicKey, replyTo)),
      "get instructions"
    ) {
      // None is rendered as JSON null rather than leaving the field out, so the response always
      // has an instructions key. Some("be brief") becomes "be brief".
      case GetInstructionsSuccess(instructions) =>
        val json = Json.obj("instructions" -> instructions.fold(Json.Null)(Json.fromString))
        complete(JsonResponses.withStatus(json, StatusCodes.OK))
      case GetInstructionsFailure(error) => complete(JsonResponses.errorResponse(error, StatusCodes.InternalServerError))
    }

  private def setInstructionsHandler(ref: ActorRef[SessionManager.Command], publicKey: String)
                                    (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    // The body must decode as SetInstructionsRequest. Its instructions value is forwarded
    // unchanged together with the session's public key, and a failure reply maps to 400.
    JsonResponses.jsonEntity[SetInstructionsRequest] { request =>
      JsonResponses.onAskResult(
        logger,
        ref.ask[SetInstructionsResult](replyTo => SetInstructions(publicKey, request.instructions, replyTo)),
        "set instructions"
      ) {
        case SetInstructionsSuccess => JsonResponses.completeJson(SuccessResponse(true))
        case SetInstructionsFailure(error) => complete(JsonResponses.errorResponse(error, StatusCodes.BadRequest))
      }
    }

  private def getDisplayNameHandler(ref: ActorRef[SessionManager.Command], publicKey: String)
                                   (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    JsonResponses.onAskResult(
      logger,
      ref.ask[GetDisplayNameResult](replyTo => GetDisplayName(publicKey, replyTo)),
      "get display name"
    ) {
      // The match names only the success reply. The display name is wrapped the same way as
      // instructions: JSON null when absent, a string otherwise.
      case GetDisplayNameSuccess(displayName) =>
        val json = Json.obj("displayName" -> displayName.fold(Json.Null)(Json.fromString))
        complete(JsonResponses.withStatus(json, StatusCodes.OK))
    }

  private def getUsageStatsHandler(ref: ActorRef[SessionManager.Command], publicKey: String)
                                  (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    JsonResponses.onAskResult(
      logger,
      ref.ask[GetUserUsageStatsResult](replyTo => GetUserUsageStats(publicKey, replyTo)),
      "get usage stats"
    ) {
      // Both reply fields are repackaged into UsageStatsResponse so they serialise as stats plus
      // activityCount.
      case GetUserUsageStatsSuccess(stats, activityCount) =>
        JsonResponses.completeJson(UsageStatsResponse(stats, activityCount))
      case GetUserUsageStatsFailure(error) => complete(JsonResponses.errorResponse(error, StatusCodes.InternalServerError))
    }

  private def getRolesHandler(ref: ActorRef[SessionManager.Command], publicKey: String)
                             (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    JsonResponses.onAskResult(
      logger,
      ref.ask[GetUserRolesResult](replyTo => GetUserRoles(publicKey, replyTo)),
      "get roles"
    ) {
      // Only the first field of the success reply is exposed. Converting it to a List makes it
      // serialise as a JSON array under roles.
      case GetUserRolesSuccess(roles, _, _) => JsonResponses.completeJson(Map("roles" -> roles.toList))
    }

  private def changePasswordHandler(ref: ActorRef[SessionManager.Command], publicKey: String)
                                   (implicit system: ActorSystem[_], ec: ExecutionContext, timeout: => Timeout): Route =
    // Both the current and the new password come from the body and travel in a single ask. The
    // target account is always the authenticated session's public key, and a rejection maps to
    // 400.
    JsonResponses.jsonEntity[ChangePasswordRequest] { request =>
      JsonResponses.onAskResult(
        logger,
        ref.ask[ChangeOwnPasswordResult](replyTo => ChangeOwnPassword(publicKey, request.currentPassword, request.newPassword, replyTo)),
        "change password"
      ) {
        case ChangeOwnPasswordSuccess => JsonResponses.completeJson(SuccessResponse(true))
        case ChangeOwnPasswordFailure(error) => complete(JsonResponses.errorResponse(error, StatusCodes.BadRequest))
      }
    }

  /**
   * Built anew on each call because it is a def. Per-key errors go only to the logs, so this
   * response does not say which setting failed.
   */
  private def settingsUpdateFailure = {
    JsonResponses.errorResponse("Failed to update one or more settings", StatusCodes.BadRequest)
  }

  /**
   * The agent profile counterpart of settingsUpdateFailure, also answered with 400. It is used
   * only when at least one key was refused.
   */
  private def agentProfileUpdateFailure = {
    JsonResponses.errorResponse("Failed to update one or more agent profile values", StatusCodes.BadRequest)
  }
}
