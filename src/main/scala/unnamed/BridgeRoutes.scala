/*
 * Serves the bridge HTTP API under /api/v1/bridges with Pekko HTTP, and builds matching OpenAPI
 * path descriptions once when the object is initialised. Requests that act on running bridges
 * become messages to the bridge manager actor. Start, stop and reconfigure are sent without
 * waiting for a reply; status and connection tests use an ask whose reply is turned into JSON.
 * Configuration reads and writes go straight to BridgeConfigService under the data directory. The
 * Google OAuth flow spans two requests that share pendingOAuthStates: authorize records a random
 * state, and the public callback must find and consume it within ten minutes before it exchanges
 * the code and stores the tokens in the email bridge config.
 */
package unnamed

import unnamed.ServiceDefinitions.Services as AppContext

import java.nio.file.Paths
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, TimeUnit}

import org.apache.pekko.actor.typed.scaladsl.AskPattern.{Askable, schedulerFromActorSystem}
import org.apache.pekko.actor.typed.ActorSystem
import org.apache.pekko.http.scaladsl.marshalling.ToResponseMarshallable
import org.apache.pekko.http.scaladsl.model.StatusCodes
import org.apache.pekko.http.scaladsl.server.Directives.*
import org.apache.pekko.http.scaladsl.server.Route
import org.apache.pekko.util.Timeout
import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.syntax.*

import scala.concurrent.ExecutionContext
import scala.util.{Failure, Success}
import OpenApiModels.PathItem
import unnamed.BridgeProtocol.*

object BridgeRoutes extends LazyLogging {
  
  /** Pending OAuth states with creation time for TTL expiration (10 minutes) */
  private val pendingOAuthStates = new ConcurrentHashMap[String, Long]()
  /**
   * The limit is 600,000 ms. The callback uses it both to evict old states and to reject a state
   * that is older than the cutoff.
   */
  private val StateTtlMs = 10 * 60 * 1000L // 10 minutes
  
  // ─── OpenAPI Documentation ───────────────────────────────────────────────────
  private val openApiPaths: Map[String, PathItem] = {
    // A single schema for one bridge entry, reused by both list endpoints so they describe the
    // same fields as the BridgeStatus encoder below.
    val bridgeStatusSchema = OpenApiDocs.objectSchema(
      "channelType" -> OpenApiDocs.stringSchema(),
      "displayName" -> OpenApiDocs.stringSchema(),
      "enabled" -> OpenApiDocs.boolSchema(),
      "running" -> OpenApiDocs.boolSchema(),
      "error" -> OpenApiDocs.nullable(OpenApiDocs.stringSchema()),
      "configFields" -> OpenApiDocs.arraySchema(OpenApiDocs.objectSchema())
    )
    // Shared by every operation keyed on the {channelType} segment.
    val channelTypeParams = List(OpenApiDocs.pathParam("channelType", "Bridge channel type"))
    val callbackParams = List(
      OpenApiDocs.queryParam("code", "Authorization code from Google", OpenApiDocs.stringSchema()),
      OpenApiDocs.queryParam("state", "CSRF state nonce", OpenApiDocs.stringSchema())
    )
    Map(
      "/api/v1/bridges" -> OpenApiDocs.getPath(OpenApiDocs.operation(
        "Get all bridges combined info",
        List(OpenApiDocs.bridgesTag),
        OpenApiDocs.response("Bridges info", OpenApiDocs.objectSchema(
          "bridges" -> OpenApiDocs.arraySchema(bridgeStatusSchema)
        )) - "400" - "404"
      )),
      "/api/v1/bridges/status" -> OpenApiDocs.getPath(OpenApiDocs.operation(
        "List all bridge statuses",
        List(OpenApiDocs.bridgesTag),
        OpenApiDocs.response("Bridge statuses", OpenApiDocs.arraySchema(bridgeStatusSchema)) - "400" - "404"
      )),
      "/api/v1/bridges/{channelType}/config" -> OpenApiDocs.getAndPut(
        OpenApiDocs.operation(
          "Read bridge configuration",
          List(OpenApiDocs.bridgesTag),
          OpenApiDocs.response("Bridge config", OpenApiDocs.objectSchema()),
          channelTypeParams
        ),
        OpenApiDocs.operation(
          "Save and apply bridge configuration",
          List(OpenApiDocs.bridgesTag),
          OpenApiDocs.response("Config saved", OpenApiDocs.objectSchema("saved" -> OpenApiDocs.boolSchema())),
          channelTypeParams,
          requestBody = Some(OpenApiDocs.jsonRequestBody())
        )
      ),
      "/api/v1/bridges/{channelType}/test" -> OpenApiDocs.postPath(OpenApiDocs.operation(
        "Test bridge connectivity",
        List(OpenApiDocs.bridgesTag),
        OpenApiDocs.response("Test result", OpenApiDocs.objectSchema(
          "available" -> OpenApiDocs.boolSchema(),
          "channelType" -> OpenApiDocs.stringSchema(),
          "message" -> OpenApiDocs.stringSchema()
        )),
        channelTypeParams
      )),
      "/api/v1/bridges/{channelType}/test-group" -> OpenApiDocs.postPath(OpenApiDocs.operation(
        "Test a specific connection group (e.g. imap, pop3, smtp) for a bridge",
        List(OpenApiDocs.bridgesTag),
        OpenApiDocs.response("Test group result", OpenApiDocs.objectSchema(
          "available" -> OpenApiDocs.boolSchema(),
          "channelType" -> OpenApiDocs.stringSchema(),
          "group" -> OpenApiDocs.stringSchema(),
          "message" -> OpenApiDocs.stringSchema()
        )),
        channelTypeParams
      )),
      "/api/v1/bridges/{channelType}/start" -> OpenApiDocs.postPath(OpenApiDocs.operation(
        "Start a bridge",
        List(OpenApiDocs.bridgesTag),
        OpenApiDocs.response("Bridge started", OpenApiDocs.objectSchema("started" -> OpenApiDocs.boolSchema())),
        channelTypeParams
      )),
      "/api/v1/bridges/{channelType}/stop" -> OpenApiDocs.postPath(OpenApiDocs.operation(
        "Stop a bridge",
        List(OpenApiDocs.bridgesTag),
        OpenApiDocs.response("Bridge stopped", OpenApiDocs.objectSchema("stopped" -> OpenApiDocs.boolSchema())),
        channelTypeParams
      )),
      "/api/v1/bridges/email/google-auth/callback" -> OpenApiDocs.getPath(OpenApiDocs.operation(
        "Google OAuth2 callback (public, no auth required)",
        List(OpenApiDocs.bridgesTag),
        Map("200" -> OpenApiDocs.htmlResponse("HTML success or error page", OpenApiDocs.objectSchema())),
        callbackParams,
        OpenApiDocs.noSecurity
      )),
      "/api/v1/bridges/email/google-auth/authorize" -> OpenApiDocs.getPath(OpenApiDocs.operation(
        "Generate Google OAuth2 authorization URL",
        List(OpenApiDocs.bridgesTag),
        OpenApiDocs.response("Authorization URL", OpenApiDocs.objectSchema(
          "url" -> OpenApiDocs.stringSchema(),
          "state" -> OpenApiDocs.stringSchema()
        ))
      )),
      "/api/v1/bridges/email/google-auth/status" -> OpenApiDocs.getPath(OpenApiDocs.operation(
        "Check Google OAuth connection status",
        List(OpenApiDocs.bridgesTag),
        OpenApiDocs.response("OAuth status", OpenApiDocs.objectSchema(
          "connected" -> OpenApiDocs.boolSchema(),
          "email" -> OpenApiDocs.nullable(OpenApiDocs.stringSchema()),
          "expiresAt" -> OpenApiDocs.nullable(OpenApiDocs.longSchema()),
          "status" -> OpenApiDocs.enumSchema("not_connected", "active", "expired")
        ))
      )),
      "/api/v1/bridges/email/google-auth/disconnect" -> OpenApiDocs.postPath(OpenApiDocs.operation(
        "Remove stored Google OAuth tokens",
        List(OpenApiDocs.bridgesTag),
        OpenApiDocs.response("Disconnected", OpenApiDocs.objectSchema("disconnected" -> OpenApiDocs.boolSchema()))
      ))
    )
  }

  /**
   * Returns the map that was built once at object initialisation, not a new one on each call.
   */
  def getOpenApiPaths: Map[String, PathItem] = openApiPaths

  /** Encoder for BridgeStatus with masked config and OAuth status. */
  private given io.circe.Encoder[BridgeStatus] = io.circe.Encoder.instance { b =>
    // Config values pass through BridgeConfigService.maskSensitive before they are written out.
    // The "oauth" block has detail only for the email channel when "oauth-email" is present and
    // non-empty; every other bridge gets just connected false.
    Json.obj(
      "channelType" -> Json.fromString(b.channelType),
      "displayName" -> Json.fromString(b.displayName),
      "enabled" -> Json.fromBoolean(b.enabled),
      "running" -> Json.fromBoolean(b.running),
      "error" -> b.error.fold(Json.Null)(Json.fromString),
      "configFields" -> Json.fromValues(b.configFields.map { f =>
        Json.obj(
          "key" -> Json.fromString(f.key),
          "label" -> Json.fromString(f.label),
          "type" -> Json.fromString(f.fieldType),
          "placeholder" -> f.placeholder.fold(Json.Null)(Json.fromString),
          "required" -> Json.fromBoolean(f.required),
          "group" -> f.group.fold(Json.Null)(Json.fromString)
        )
      }),
      "config" -> Json.fromFields(
        unnamed.BridgeConfigService.maskSensitive(b.config).map((k, v) => (k, Json.fromString(v)))
      ),
      "oauth" -> (if (b.channelType == "email" && b.config.contains("oauth-email") && b.config("oauth-email").nonEmpty)
        Json.obj(
          "connected" -> Json.fromBoolean(true),
          "email" -> Json.fromString(b.config("oauth-email")),
          "status" -> Json.fromString(
            b.config.get("oauth-token-expiry").flatMap(_.toLongOption) match {
              // The stored expiry is in epoch seconds, so it is compared with the current millis
              // divided by 1000. For example, with exp 1700 and now 1,699,000 ms, 1700 > 1699
              // gives "active". At now 1,700,000 ms the strict comparison fails and the status is
              // "expired".
              case Some(exp) if exp > System.currentTimeMillis() / 1000 => "active"
              case Some(_) => "expired"
              // Reached when the expiry key is missing or not a valid Long, because toLongOption
              // yields None. "connected" is still true in that case, since the email is present.
              case None => "not_connected"
            }
          )
        )
       else
        Json.obj("connected" -> Json.fromBoolean(false)))
    )
  }

  // ─── OAuth callback routes (public, no auth — uses state parameter for CSRF) ──

  private def oauthCallbackRoute(appContext: AppContext): Route =
    // This route runs without session authentication, so the state check is the only gate before a
    // code is exchanged and tokens are written.
    get {
      parameters("code", "state") { (code, state) =>
        // States whose creation time is below this value, more than ten minutes ago, count as
        // expired.
        val cutoff = System.currentTimeMillis() - StateTtlMs
        // Evict expired entries
        pendingOAuthStates.entrySet().removeIf(_.getValue() < cutoff)
        
        // remove both looks up and consumes the state, so a second callback with the same state
        // fails. Option turns the null for an absent key into None, and exists rejects an entry
        // older than the cutoff. For example, a state stored eleven minutes earlier has a time
        // below cutoff and is refused.
        if (Option(pendingOAuthStates.remove(state)).exists(_ >= cutoff)) {
          // Exchange code for tokens
          val googleOAuth = appContext.config.googleOAuth
          // exchangeCode returns a Try. Success saves the tokens and Failure renders an error
          // page; both answer with HTTP 200 and HTML.
          appContext.oAuthTokenExchanger.exchangeCode(
            clientId = googleOAuth.clientId,
            clientSecret = googleOAuth.clientSecret,
            redirectUri = googleOAuth.redirectUri,
            code = code,
            tokenEndpoint = googleOAuth.tokenEndpoint
          ) match {
            case Success(tokens) =>
                // ── Save tokens to bridge config ──
              val dp = Paths.get(appContext.config.dataDir)
              // The existing email config is loaded first, and ++ overwrites only the four OAuth
              // keys. Other email settings survive the save.
              val existing = unnamed.BridgeConfigService.loadBridgeConfig(dp, "email")
              val updated = existing ++ Map(
                "oauth-access-token" -> tokens.accessToken,
                "oauth-refresh-token" -> tokens.refreshToken,
                "oauth-token-expiry" -> tokens.expiresAtEpochSec.toString,
                "oauth-email" -> tokens.email
              )
              unnamed.BridgeConfigService.saveBridgeConfig(dp, "email", updated)
              logger.info(s"OAuth tokens saved for email bridge (email=${tokens.email})")

              logger.info(s"Google OAuth tokens saved for email=${tokens.email}")

              // The success page notifies the window that opened it through postMessage, then
              // closes itself.
              complete(ToResponseMarshallable(
                org.apache.pekko.http.scaladsl.model.HttpResponse(
                  status = StatusCodes.OK,
                  entity = org.apache.pekko.http.scaladsl.model.HttpEntity(
                    org.apache.pekko.http.scaladsl.model.ContentTypes.`text/html(UTF-8)`,
                    """<!DOCTYPE html>
                      |<html><head><title>Authentication Successful</title></head>
                      |<body style="font-family:sans-serif;display:flex;justify-content:center;align-items:center;height:100vh;margin:0">
                      |<div style="text-align:center">
                      |<h2>Authentication successful!</h2>
                      |<p>You can close this window.</p>
                      |</div>
                      |<script>
                      |if (window.opener) {
                      |  window.opener.postMessage({ type: 'google-oauth-complete', success: true }, '*');
                      |}
                      |window.close();
                      |</script>
                      |</body></html>""".stripMargin
                  )
                )
              ))
            // The failure page also posts to the opener, with success false. Unlike the success
            // page, it does not call window.close.
            case Failure(e) =>
              logger.warn(s"Google OAuth code exchange failed: ${e.getMessage}")
              // The exception message is HTML-escaped, and "&" is replaced first so that the
              // "&lt;" and "&gt;" added afterwards are not escaped a second time.
              complete(ToResponseMarshallable(
                org.apache.pekko.http.scaladsl.model.HttpResponse(
                  status = StatusCodes.OK,
                  entity = org.apache.pekko.http.scaladsl.model.HttpEntity(
                    org.apache.pekko.http.scaladsl.model.ContentTypes.`text/html(UTF-8)`,
                    s"""<!DOCTYPE html>
                      |<html><head><title>Authentication Failed</title></head>
                      |<body style="font-family:sans-serif;display:flex;justify-content:center;align-items:center;height:100vh;margin:0">
                      |<div style="text-align:center">
                      |<h2>Authentication failed</h2>
                      |<p>${e.getMessage.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</p>
                      |</div>
                      |<script>
                      |if (window.opener) {
                      |  window.opener.postMessage({ type: 'google-oauth-complete', success: false }, '*');
                      |}
                      |</script>
                      |</body></html>""".stripMargin
                  )
                )
              ))
          }
        } else {
          // Covers a state that was never issued, one already used by an earlier callback, and one
          // older than ten minutes. The reply is JSON, not an HTML page.
          logger.warn("Invalid or expired OAuth state received in callback")
          complete(ToResponseMarshallable(org.apache.pekko.http.scaladsl.model.HttpResponse(
            status = StatusCodes.BadRequest,
            entity = org.apache.pekko.http.scaladsl.model.HttpEntity(
              org.apache.pekko.http.scaladsl.model.ContentTypes.`application/json`,
              """{"error":"Invalid or expired OAuth state"}"""
            )
          )))
        }
      }
    }

  /**
   * Only the "email" channel has an authorize flow; any other channelType segment gets 404.
   */
  private def authorizeRoute(provider: String, appContext: AppContext): Route =
    get {
      provider match {
        case "email" =>
          val googleOAuth = appContext.config.googleOAuth
          // If the Google client credentials are not configured, no state is stored and an error
          // response is returned.
          if (!googleOAuth.hasCredentials) {
            complete(ToResponseMarshallable(JsonResponses.errorResponse("Google OAuth is not configured")))
          } else {
            // A random UUID serves as the state. It is stored with its creation time so that the
            // callback can check its age and consume it.
            val state = UUID.randomUUID().toString
            pendingOAuthStates.put(state, System.currentTimeMillis())
            val url = unnamed.GoogleOAuthClient.buildAuthUrl(
              clientId = googleOAuth.clientId,
              redirectUri = googleOAuth.redirectUri,
              state = state
            )
            // The state is returned alongside the URL, which already embeds it.
            JsonResponses.completeJson(Json.obj(
              "url" -> Json.fromString(url),
              "state" -> Json.fromString(state)
            ))
          }
        case _ =>
          complete(ToResponseMarshallable(StatusCodes.NotFound))
      }
    }

  /**
   * Reports the token state through BridgeConfigService.loadCredentials, unlike the encoder above,
   * which reads the raw bridge config map.
   */
  private def statusRoute(provider: String, appContext: AppContext): Route =
    get {
      provider match {
        case "email" =>
          val dp = Paths.get(appContext.config.dataDir)
          unnamed.BridgeConfigService.loadCredentials(dp) match {
            // No stored credentials yields the full not-connected shape, with null email and
            // expiry, so clients always see all four fields.
            case None =>
              JsonResponses.completeJson(Json.obj(
                "connected" -> Json.fromBoolean(false),
                "email" -> Json.Null,
                "expiresAt" -> Json.Null,
                "status" -> Json.fromString("not_connected")
              ))
            case Some(creds) =>
              val nowSec = System.currentTimeMillis() / 1000
              // Strict comparison in epoch seconds: a token whose expiry equals the current second
              // is already "expired".
              val status = if (creds.expiresAtEpochSec > nowSec) "active" else "expired"
              JsonResponses.completeJson(Json.obj(
                "connected" -> Json.fromBoolean(true),
                "email" -> Json.fromString(creds.email),
                "expiresAt" -> creds.expiresAtEpochSec.asJson,
                "status" -> Json.fromString(status)
              ))
          }
        case _ =>
          complete(ToResponseMarshallable(StatusCodes.NotFound))
      }
    }

  /**
   * POST only. Any channelType other than "email" gets 404.
   */
  private def disconnectRoute(provider: String, appContext: AppContext): Route =
    post {
      provider match {
        case "email" =>
          val dp = Paths.get(appContext.config.dataDir)
          // These are fully qualified keys in the user config store, unlike the short keys the
          // callback writes through BridgeConfigService.
          val keysToRemove = Set(
            "hefty.bridges.email.oauth-access-token",
            "hefty.bridges.email.oauth-refresh-token",
            "hefty.bridges.email.oauth-token-expiry",
            "hefty.bridges.email.oauth-email"
          )
          UserConfigStore.removeUserConfigKeys(dp, keysToRemove)
          logger.info("OAuth tokens removed from email bridge config")

          // Replies disconnected true once removeUserConfigKeys returns, without checking whether
          // any of the keys existed.
          JsonResponses.completeJson(Json.obj("disconnected" -> Json.fromBoolean(true)))
        case _ =>
          complete(ToResponseMarshallable(StatusCodes.NotFound))
      }
    }

  /**
   * Fire-and-forget: "started" true means the StartBridge message was sent, not that the bridge is
   * running. Errors surface later through the status endpoints.
   */
  private def startBridgeRoute(appContext: AppContext, channelType: String): Route =
    post {
      appContext.bridgeManager ! StartBridge(channelType)
      logger.info(s"Bridge '$channelType' start signal sent")
      JsonResponses.completeJson(Map("started" -> true))
    }

  /**
   * Like start, this answers at once after sending StopBridge, without waiting for the actor.
   */
  private def stopBridgeRoute(appContext: AppContext, channelType: String): Route =
    post {
      appContext.bridgeManager ! StopBridge(channelType)
      logger.info(s"Bridge '$channelType' stop signal sent")
      JsonResponses.completeJson(Map("stopped" -> true))
    }

  // ─── Sub-routers (authenticated) ──────────────────────────────────────────

  private def getBridgesRoute(appContext: AppContext)(using ActorSystem[?], ExecutionContext, Timeout): Route =
    // Asks the manager for GetStatus, and JsonResponses.onAskResult runs the block only with a
    // reply. Each bridge goes through the masking encoder and is wrapped in a "bridges" object.
    get {
      JsonResponses.onAskResult(
        logger,
        appContext.bridgeManager.ask[StatusResponse](ref => GetStatus(ref)),
        operation = "get bridges"
      ) { response =>
        JsonResponses.completeJson(Json.obj(
          "bridges" -> Json.fromValues(response.bridges.map(_.asJson))
        ))
      }
    }

  private def getBridgeStatusRoute(appContext: AppContext)(using ActorSystem[?], ExecutionContext, Timeout): Route =
    // Same ask as getBridgesRoute, but the reply is a bare JSON array of statuses with no wrapper.
    get {
      JsonResponses.onAskResult(
        logger,
        appContext.bridgeManager.ask[StatusResponse](ref => GetStatus(ref)),
        operation = "get bridge status"
      ) { response =>
        JsonResponses.completeJson(response.bridges)
      }
    }

  /**
   * Handles every sub-path under one channel type. The segment is passed through without
   * validation, so the actor and config service decide what an unknown type means.
   */
  private def bridgeRoutes(appContext: AppContext, channelType: String)(using system: ActorSystem[?], ec: ExecutionContext, timeout: Timeout): Route =
    concat(
      path("config") {
        concat(
          get {
            // The config is read from disk, not from the actor, and secrets are masked before they
            // are returned.
            val dp = Paths.get(appContext.config.dataDir)
            val config = unnamed.BridgeConfigService.loadBridgeConfig(dp, channelType)
            val masked = unnamed.BridgeConfigService.maskSensitive(config)
            JsonResponses.completeJson(masked)
          },
          put {
            // The body must decode as a flat string-to-string map. It is saved first and only then
            // sent to the actor, so a failed save means no ReconfigureBridge is sent.
            JsonResponses.jsonEntity[Map[String, String]] { config =>
              try {
                val dp = Paths.get(appContext.config.dataDir)
                unnamed.BridgeConfigService.saveBridgeConfig(dp, channelType, config)
                appContext.bridgeManager ! ReconfigureBridge(channelType, config)
                logger.info(s"Bridge '$channelType' config saved and reconfigure signal sent")
                JsonResponses.completeJson(Map("saved" -> true))
              } catch {
                // Any exception from the save or the send is logged with its stack trace and
                // answered as a 500.
                case e: Exception =>
                  logger.error(s"Failed to save bridge config for $channelType: ${e.getMessage}", e)
                  complete(ToResponseMarshallable(JsonResponses.errorResponse(
                    "Failed to save bridge config", StatusCodes.InternalServerError)))
              }
            }
          }
        )
      },
      path("test") {
        post {
          // The config in the body is tested as given, without being saved. The reply adds
          // botUsername, null when absent, beyond the fields in the OpenAPI schema.
          JsonResponses.jsonEntity[Map[String, String]] { config =>
            JsonResponses.onAskResult(
              logger,
              appContext.bridgeManager.ask[TestConnectionResponse](ref => TestConnection(channelType, config, ref)),
              operation = "test bridge connection"
            ) { response =>
              JsonResponses.completeJson(Json.obj(
                "available" -> Json.fromBoolean(response.result.available),
                "channelType" -> Json.fromString(channelType),
                "message" -> Json.fromString(response.result.message),
                "botUsername" -> response.result.botUsername.fold(Json.Null)(Json.fromString)
              ))
            }
          }
        }
      },
      path("test-group") {
        post {
          JsonResponses.jsonEntity[Map[String, String]] { config =>
            // The group name is read from the same body map and is left in the config that goes to
            // the actor. A missing key and an empty value both fail the check below.
            val group = config.getOrElse("group", "")
            if (group.isEmpty) {
              complete(ToResponseMarshallable(JsonResponses.errorResponse("Missing or empty 'group' parameter")))
            } else {
              JsonResponses.onAskResult(
                logger,
                appContext.bridgeManager.ask[TestConnectionGroupResponse](ref => TestConnectionGroup(channelType, config, group, ref)),
                operation = "test bridge connection group"
              ) { response =>
                JsonResponses.completeJson(Json.obj(
                  "available" -> Json.fromBoolean(response.result.available),
                  "channelType" -> Json.fromString(channelType),
                  "group" -> Json.fromString(response.group),
                  "message" -> Json.fromString(response.result.message),
                  "botUsername" -> response.result.botUsername.fold(Json.Null)(Json.fromString)
                ))
              }
            }
          }
        }
      },
      path("start") {
        // The path directive must match exactly, so "start/extra" matches neither this route nor
        // any other here.
        startBridgeRoute(appContext, channelType)
      },
      path("stop") {
        stopBridgeRoute(appContext, channelType)
      },
      // ── OAuth endpoints ──
      path("google-auth" / "authorize") {
        // The OAuth helpers are reachable under any channel segment, but each one serves only
        // "email" and returns 404 for the rest.
        authorizeRoute(channelType, appContext)
      },
      path("google-auth" / "status") {
        statusRoute(channelType, appContext)
      },
      path("google-auth" / "disconnect") {
        disconnectRoute(channelType, appContext)
      }
    )

  private def emailRoutes(appContext: AppContext)(using ActorSystem[?], ExecutionContext, Timeout): Route =
    // Order matters: the callback is tried before authenticateSession, so it matches without a
    // session, and every other bridge path needs one.
    concat(
      // ── Public OAuth callback ──
      pathPrefix("email" / "google-auth" / "callback") {
        oauthCallbackRoute(appContext)
      },

      // ── Authenticated bridge management endpoints ──
      AuthDirectives.authenticateSession(appContext.sessionManager) { _ =>
        concat(
          pathEnd {
            getBridgesRoute(appContext)
          },
          path("status") {
            getBridgeStatusRoute(appContext)
          },
          pathPrefix(Segment) { channelType =>
            bridgeRoutes(appContext, channelType)
          }
        )
      }
    )

  // ─── Root router ──────────────────────────────────────────────────────────

  private def bridgesRoutesRoot(appContext: AppContext)(using ActorSystem[?], ExecutionContext, Timeout): Route =
    // Every bridge route, public or authenticated, lives under this single prefix.
    pathPrefix("bridges") {
      emailRoutes(appContext)
    }

  def routes(appContext: AppContext)(using system: ActorSystem[?], ec: ExecutionContext): Route = {
    // This 30-second given Timeout is picked up by each ask in the routes below, which carries
    // over to the asks' futures through onAskResult.
    given Timeout = Timeout(30, TimeUnit.SECONDS)
    pathPrefix("api" / "v1") {
      bridgesRoutesRoot(appContext)
    }
  }
}
