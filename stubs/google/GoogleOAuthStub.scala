package stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.{ConcurrentHashMap, Executors}
import java.util.concurrent.atomic.AtomicLong

/** STAND-IN for Google's OAuth token endpoint (https://oauth2.googleapis.com/token), which the
  * email bridge's Google sign-in calls through `unnamed.GoogleOAuthClient`. Google is an outside
  * service and is not rebuilt in this project; the browser consent page is not served either (the
  * test calls the agent's callback with a code itself).
  *
  * POST /token (also POST /) takes the form Google takes (application/x-www-form-urlencoded):
  *
  *   - grant_type=authorization_code with code, client_id, client_secret, redirect_uri: a code
  *     registered with [[GoogleOAuthStub.registerCode]] (bound to an email), or any other code
  *     (email `<code>@stand-in.test`), is exchanged once for an access token, a refresh token,
  *     expires_in and an id_token (an unsigned JWT whose payload carries the email). Tokens are
  *     derived from the request and kept in memory. A code used a second time gets 400
  *     invalid_grant, as at Google.
  *   - grant_type=refresh_token with refresh_token, client_id, client_secret: a refresh token this
  *     server issued gets a new access token and expires_in (no new refresh token, as at Google);
  *     an unknown one gets 400 invalid_grant.
  *
  * A request without client_id gets 401 invalid_client; another grant_type gets 400
  * unsupported_grant_type. Start it with `main` (port from the first argument or
  * `-Dstubs.google.port`, default 8766) or in-process with [[GoogleOAuthStub.start]]. Point the
  * agent at it with `hefty.email.google-oauth.token-endpoint = "<baseUrl>/token"` and a non-empty
  * client-id and client-secret. System property `stubs.host`: bind address (default 127.0.0.1).
  */
final class GoogleOAuthStub private (server: HttpServer, val host: String, api: GoogleOAuthStub.Api):

  def port: Int = server.getAddress.getPort

  def baseUrl: String = s"http://$host:$port"

  /** The address to configure as `hefty.email.google-oauth.token-endpoint`. */
  def tokenEndpoint: String = s"$baseUrl/token"

  /** Binds `code` to `email`: exchanging it signs in as that address. */
  def registerCode(code: String, email: String): Unit = api.codes.put(code, email): Unit

  /** The access tokens issued so far (by code exchange and by refresh). */
  def issuedAccessTokens: Set[String] =
    import scala.jdk.CollectionConverters.*
    api.accessTokens.keySet().asScala.toSet

  def stop(): Unit = server.stop(0)

object GoogleOAuthStub:

  def main(args: Array[String]): Unit =
    val port = args.headOption.map(_.toInt).getOrElse(Integer.getInteger("stubs.google.port", 8766).intValue)
    val server = start(port)
    println(s"Stand-in Google OAuth token endpoint listening on ${server.tokenEndpoint}")
    // The server runs on its own threads; main stays until the process is stopped.
    Thread.currentThread().join()

  /** Starts a server; port 0 picks a free one (read it back from `port`). */
  def start(port: Int = 0, host: String = System.getProperty("stubs.host", "127.0.0.1")): GoogleOAuthStub =
    val server = HttpServer.create(new InetSocketAddress(host, port), 0)
    val api = new Api
    server.createContext("/", exchange => api.handle(exchange))
    server.setExecutor(Executors.newCachedThreadPool(r => { val t = new Thread(r, "stub-google-oauth"); t.setDaemon(true); t }))
    server.start()
    new GoogleOAuthStub(server, host, api)

  private val ExpiresIn = 3599L

  private[stubs] final class Api:
    /** Registered codes and the email each signs in as. */
    val codes = new ConcurrentHashMap[String, String]()
    /** Codes already exchanged (single use). */
    private val usedCodes = ConcurrentHashMap.newKeySet[String]()
    /** Refresh token -> (client id, email). */
    private val refreshTokens = new ConcurrentHashMap[String, (String, String)]()
    /** Access token -> email. */
    val accessTokens = new ConcurrentHashMap[String, String]()
    private val serial = new AtomicLong(0)

    def handle(ex: HttpExchange): Unit =
      try
        val path = ex.getRequestURI.getPath.stripSuffix("/")
        (ex.getRequestMethod.toUpperCase, path) match
          case ("POST", "" | "/token") =>
            val form = parseForm(new String(ex.getRequestBody.readAllBytes(), StandardCharsets.UTF_8))
            val clientId = form.getOrElse("client_id", "")
            if clientId.isEmpty then error(ex, 401, "invalid_client", "The OAuth client was not found.")
            else form.getOrElse("grant_type", "") match
              case "authorization_code" => exchangeCode(ex, form, clientId)
              case "refresh_token"      => refresh(ex, form, clientId)
              case other                => error(ex, 400, "unsupported_grant_type", s"Invalid grant_type: $other")
          case (method, _) => error(ex, 404, "not_found", s"no such endpoint: $method $path")
      catch
        case e: Exception =>
          try error(ex, 500, "server_error", String.valueOf(e.getMessage))
          catch case _: Exception => ()
      finally ex.close()

    private def exchangeCode(ex: HttpExchange, form: Map[String, String], clientId: String): Unit =
      val code = form.getOrElse("code", "")
      if code.isEmpty then error(ex, 400, "invalid_request", "Missing required parameter: code")
      else if !usedCodes.add(code) then error(ex, 400, "invalid_grant", "Bad Request")
      else
        val email = Option(codes.get(code)).getOrElse(s"$code@stand-in.test")
        val access = accessToken(clientId, email)
        val refreshToken = "1//stand-in-" + digest(s"refresh|$clientId|$code|${serial.incrementAndGet()}")
        refreshTokens.put(refreshToken, (clientId, email))
        json(ex, 200, Json.obj(
          "access_token" -> Json.fromString(access),
          "expires_in" -> Json.fromLong(ExpiresIn),
          "refresh_token" -> Json.fromString(refreshToken),
          "scope" -> Json.fromString("https://mail.google.com/ openid https://www.googleapis.com/auth/userinfo.email"),
          "token_type" -> Json.fromString("Bearer"),
          "id_token" -> Json.fromString(idToken(clientId, email))
        ))

    private def refresh(ex: HttpExchange, form: Map[String, String], clientId: String): Unit =
      Option(refreshTokens.get(form.getOrElse("refresh_token", ""))) match
        case Some((issuedTo, email)) if issuedTo == clientId =>
          json(ex, 200, Json.obj(
            "access_token" -> Json.fromString(accessToken(clientId, email)),
            "expires_in" -> Json.fromLong(ExpiresIn),
            "scope" -> Json.fromString("https://mail.google.com/"),
            "token_type" -> Json.fromString("Bearer")
          ))
        case _ => error(ex, 400, "invalid_grant", "Token has been expired or revoked.")

    private def accessToken(clientId: String, email: String): String =
      val token = "ya29.stand-in-" + digest(s"access|$clientId|$email|${serial.incrementAndGet()}")
      accessTokens.put(token, email)
      token

    /** An unsigned JWT (header.payload.signature, Base64url without padding) with the email claim. */
    private def idToken(clientId: String, email: String): String =
      val enc = Base64.getUrlEncoder.withoutPadding()
      def part(j: Json) = enc.encodeToString(j.noSpaces.getBytes(StandardCharsets.UTF_8))
      val now = System.currentTimeMillis() / 1000
      part(Json.obj("alg" -> Json.fromString("none"), "typ" -> Json.fromString("JWT"))) + "." +
        part(Json.obj(
          "iss" -> Json.fromString("https://accounts.google.com"),
          "aud" -> Json.fromString(clientId),
          "sub" -> Json.fromString(digest(email).take(21)),
          "email" -> Json.fromString(email),
          "email_verified" -> Json.True,
          "iat" -> Json.fromLong(now),
          "exp" -> Json.fromLong(now + ExpiresIn)
        )) + "." + enc.encodeToString("stand-in".getBytes(StandardCharsets.UTF_8))

    private def digest(s: String): String =
      MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)).take(16).map(b => f"${b & 0xff}%02x").mkString

    private def parseForm(body: String): Map[String, String] =
      body.split("&").filter(_.nonEmpty).map { pair =>
        val i = pair.indexOf('=')
        def dec(s: String) = URLDecoder.decode(s, StandardCharsets.UTF_8)
        if i < 0 then dec(pair) -> "" else dec(pair.take(i)) -> dec(pair.drop(i + 1))
      }.toMap

    private def error(ex: HttpExchange, status: Int, code: String, description: String): Unit =
      json(ex, status, Json.obj("error" -> Json.fromString(code), "error_description" -> Json.fromString(description)))

    private def json(ex: HttpExchange, status: Int, body: Json): Unit =
      val bytes = body.noSpaces.getBytes(StandardCharsets.UTF_8)
      ex.getResponseHeaders.set("Content-Type", "application/json; charset=utf-8")
      ex.sendResponseHeaders(status, bytes.length.toLong)
      ex.getResponseBody.write(bytes)
