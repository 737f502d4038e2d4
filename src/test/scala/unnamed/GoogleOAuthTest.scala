/*
 * Runs the email bridge's Google sign-in against GoogleOAuthStub, a local token endpoint that
 * starts with the suite and stops after it. The suite adds the client settings and the stub's
 * endpoint to the server config. The test takes a state from authorize, registers a code with the
 * stub and calls the public callback with both. It then checks the stored connection, and that the
 * saved access token is one the stub issued.
 */
package unnamed

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/** The email bridge's Google sign-in: authorize, the public callback's code exchange against the
  * token endpoint stand-in (configured by `hefty.email.google-oauth.token-endpoint`), and the
  * stored connection. */
class GoogleOAuthTest extends ServerSuite:

  /**
   * Port 0 lets the system pick a free port; the endpoint address is read back from the stub.
   */
  private val google = stubs.GoogleOAuthStub.start(0)

  override protected def extraConfig: String =
    s"""hefty.email.google-oauth.client-id = "test-client.apps.googleusercontent.com"
       |hefty.email.google-oauth.client-secret = "test-secret"
       |hefty.email.google-oauth.token-endpoint = "${google.tokenEndpoint}"
       |""".stripMargin

  override def afterAll(): Unit =
    // The stub is stopped even if the server shutdown throws.
    try super.afterAll() finally google.stop()

  test("the OAuth callback exchanges the code at the configured token endpoint and stores the tokens") {
    val token = server.setupAndLogin()
    val authorize = server.get("/api/v1/bridges/email/google-auth/authorize", token)
    assertEquals(authorize.status, 200, authorize.body)
    val state = authorize.json.hcursor.get[String]("state").toOption.get
    assert(authorize.json.hcursor.get[String]("url").exists(_.contains(s"state=$state")), authorize.body)

    google.registerCode("code-1", "mailbox@example.com")
    // No token is sent, because the callback is public. The state is URL-encoded because it goes
    // into the query string.
    val callback = server.get(s"/api/v1/bridges/email/google-auth/callback?code=code-1&state=${URLEncoder.encode(state, StandardCharsets.UTF_8)}")
    assertEquals(callback.status, 200)
    assert(callback.body.contains("Authentication successful"), callback.body)

    val status = server.get("/api/v1/bridges/email/google-auth/status", token).json.hcursor
    assertEquals(status.get[Boolean]("connected"), Right(true))
    assertEquals(status.get[String]("email"), Right("mailbox@example.com"))
    assertEquals(status.get[String]("status"), Right("active"))
    val stored = BridgeConfigService.loadCredentials(server.dataDir).get
    // The credentials saved under the data directory must hold an access token the stub issued,
    // which shows the exchange really reached it.
    assert(google.issuedAccessTokens.contains(stored.accessToken), stored.toString)

    // The state is single-use: replaying the callback is refused without another exchange.
    assertEquals(server.get(s"/api/v1/bridges/email/google-auth/callback?code=code-1&state=$state").status, 400)
  }
