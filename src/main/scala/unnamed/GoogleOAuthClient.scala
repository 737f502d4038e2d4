/*
 * Builds Google's consent-page URL and performs the two form-POST token calls that follow it, code
 * exchange and refresh. Both calls form-encode their parameters with encodePair and send them
 * through postForm, which wraps the blocking postTokenRequest in Try and logs failures. The JSON
 * reply is then parsed with circe inside another Try, so non-2xx statuses, malformed JSON and
 * missing fields all come back as Failure. The exchange path also reads the email claim from the
 * id_token payload, and both paths turn the relative expires_in into an absolute epoch-second
 * expiry.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.util.Base64
import scala.util.{Failure, Success, Try}

object GoogleOAuthClient extends GoogleOAuthApi with LazyLogging {
  private val TokenEndpoint = "https://oauth2.googleapis.com/token"
  private val AuthEndpoint  = "https://accounts.google.com/o/oauth2/v2/auth"
  private val Scopes = "https://mail.google.com/" +
    " openid email"

  // Total timeout for a single token endpoint request.
  private val httpTimeout: java.time.Duration = java.time.Duration.ofSeconds(30)

  /**
   * Built on the first token request and shared by all later ones; the 10-second connect limit is
   * separate from the 30-second per-request total.
   */
  private lazy val httpClient: java.net.http.HttpClient = java.net.http.HttpClient
    .newBuilder()
    .connectTimeout(java.time.Duration.ofSeconds(10))
    .build()

  /** Returns the Google OAuth authorization URL to redirect the user to. */
  def buildAuthUrl(clientId: String, redirectUri: String, state: String): String = {
    // Offline access with a forced consent prompt asks Google to issue a refresh_token, which
    // parseTokenResponse requires; state is passed through unchanged for the caller to match on
    // the callback.
    val params = List(
      "client_id"     -> clientId,
      "redirect_uri"  -> redirectUri,
      "response_type" -> "code",
      "scope"         -> Scopes,
      "access_type"   -> "offline",
      "prompt"        -> "consent",
      "state"         -> state
    )
    // Keys and values are encoded separately, so an '&' or '=' inside a value cannot split a pair.
    AuthEndpoint + "?" + params.map(encodePair).mkString("&")
  }

  /** Exchanges an authorization code for tokens. Returns Failure on any error
   * without throwing. */
  def exchangeCode(
      clientId: String,
      clientSecret: String,
      redirectUri: String,
      code: String,
      tokenEndpoint: String
  ): Try[GoogleOAuthTokens] = {
    val body = List(
      "code"          -> code,
      "client_id"     -> clientId,
      "client_secret" -> clientSecret,
      "redirect_uri"  -> redirectUri,
      "grant_type"    -> "authorization_code"
    ).map(GoogleOAuthClient.encodePair).mkString("&")

    // An HTTP failure short-circuits the flatMap; parse exceptions are caught by the inner Try.
    postForm(body, tokenEndpoint).flatMap { raw =>
      Try(GoogleOAuthClient.parseTokenResponse(raw))
    }
  }

  /** Refreshes an expired access token. Returns Failure on any error without
   * throwing. */
  def refreshAccessToken(
      clientId: String,
      clientSecret: String,
      refreshToken: String,
      tokenEndpoint: String
  ): Try[(String, Long)] = {
    // The refresh grant sends no redirect_uri and expects no new refresh token back.
    val body = List(
      "refresh_token" -> refreshToken,
      "client_id"     -> clientId,
      "client_secret" -> clientSecret,
      "grant_type"    -> "refresh_token"
    ).map(GoogleOAuthClient.encodePair).mkString("&")

    postForm(body, tokenEndpoint).flatMap { raw =>
      Try(GoogleOAuthClient.parseRefreshResponse(raw))
    }
  }

  /**
   * Only the exception message is logged; the Try is returned unchanged, and parse failures are
   * not logged here.
   */
  private def postForm(body: String, url: String): Try[String] =
    Try(GoogleOAuthClient.postTokenRequest(url, body)) match {
      case s @ Success(_) => s
      case f @ Failure(e) =>
        logger.warn("Google OAuth request failed: {}", e.getMessage)
        f
    }

  /**
   * Example: ("a b", "x&y") becomes "a+b=x%26y".
   */
  private def encodePair(pair: (String, String)): String =
    java.net.URLEncoder.encode(pair._1, java.nio.charset.StandardCharsets.UTF_8) + "=" +
      java.net.URLEncoder.encode(pair._2, java.nio.charset.StandardCharsets.UTF_8)

  /**
   * Each of the four fields is mandatory; any absence throws, which exchangeCode turns into
   * Failure.
   */
  private def parseTokenResponse(json: String): GoogleOAuthTokens = {
    val cursor = io.circe.parser.parse(json) match {
      case Right(j) => j.hcursor
      case Left(e)  => throw new RuntimeException(s"Failed to parse token response JSON: ${e.getMessage}")
    }
    val accessToken  = cursor.get[String]("access_token").getOrElse(
      throw new RuntimeException("Missing access_token in token response"))
    val refreshToken = cursor.get[String]("refresh_token").getOrElse(
      throw new RuntimeException("Missing refresh_token in token response"))
    val expiresIn    = cursor.get[Long]("expires_in").getOrElse(
      throw new RuntimeException("Missing expires_in in token response"))
    val idToken      = cursor.get[String]("id_token").getOrElse(
      throw new RuntimeException("Missing id_token in token response"))

    // The dot is regex-escaped; only the second segment is read, so two parts suffice to pass the
    // check.
    val parts = idToken.split("\\.")
    if (parts.length < 2)
      throw new RuntimeException(
        s"Invalid id_token format: expected 3 JWT segments, got ${parts.length}")

    // JWT uses Base64url without padding; pad with '=' up to a multiple of 4
    // before decoding.
    val payload = {
      val raw    = parts(1)
      // A 10-character segment gets (4 - 2) % 4 = 2 '=' characters; a 12-character one gets (4 -
      // 0) % 4 = 0.
      val padded = raw + "=" * ((4 - raw.length % 4) % 4)
      new String(Base64.getUrlDecoder.decode(padded), java.nio.charset.StandardCharsets.UTF_8)
    }
    val email = io.circe.parser.parse(payload) match {
      case Right(j) =>
        j.hcursor.get[String]("email").getOrElse(
          throw new RuntimeException("Missing email claim in id_token payload"))
      case Left(e)  =>
        throw new RuntimeException(s"Failed to parse id_token payload JSON: ${e.getMessage}")
    }

    // Uses the local clock at parse time: now 1,700,000,000 plus 3599 gives 1,700,003,599.
    val expiresAt = System.currentTimeMillis / 1000 + expiresIn
    GoogleOAuthTokens(accessToken, refreshToken, expiresAt, email)
  }

  /**
   * Returns the new access token and its absolute expiry in epoch seconds.
   */
  private def parseRefreshResponse(json: String): (String, Long) = {
    val cursor = io.circe.parser.parse(json) match {
      case Right(j) => j.hcursor
      case Left(e)  => throw new RuntimeException(s"Failed to parse refresh response JSON: ${e.getMessage}")
    }
    val accessToken = cursor.get[String]("access_token").getOrElse(
      throw new RuntimeException("Missing access_token in refresh response"))
    val expiresIn   = cursor.get[Long]("expires_in").getOrElse(
      throw new RuntimeException("Missing expires_in in refresh response"))
    val expiresAt   = System.currentTimeMillis / 1000 + expiresIn
    (accessToken, expiresAt)
  }

  // --- HTTP helpers for token exchange ---

  private def postTokenRequest(url: String, body: String): String = {
    val request = java.net.http.HttpRequest
      .newBuilder()
      .uri(java.net.URI.create(url))
      .timeout(httpTimeout)
      .header("Content-Type", "application/x-www-form-urlencoded")
      .POST(java.net.http.HttpRequest.BodyPublishers.ofString(body))
      .build()
    // Blocks the calling thread; a malformed URL or an I/O error throws and is caught by
    // postForm's Try.
    val response =
      httpClient.send(request, java.net.http.HttpResponse.BodyHandlers.ofString())
    // A 250-character error body is cut to its first 200 characters plus an ellipsis.
    if (response.statusCode() < 200 || response.statusCode() >= 300) {
      val snippet = response.body() match {
        case b if b.length() > 200 => b.take(200) + "\u2026"
        case b                     => b
      }
      throw new RuntimeException(s"Token endpoint returned ${response.statusCode()}: $snippet")
    }
    response.body()
  }
}
