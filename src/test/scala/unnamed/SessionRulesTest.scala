/*
 * Checks session expiry and the per-user session cap on a server with 4-second access tokens and
 * at most two sessions per user.
 */
package unnamed

/** Session lifetime rules, on a server with short-lived access tokens and two sessions per user. */
class SessionRulesTest extends ServerSuite:
  override protected def extraConfig: String =
    """hefty.session.access-token-seconds = 4
      |hefty.session.max-sessions-per-user = 2
      |""".stripMargin

  test("an expired access token gets 401 but can still be refreshed within the refresh window") {
    val token = server.setupAndLogin()
    assertEquals(server.get("/api/v1/auth/whoami", token).status, 200)
    // Polls up to 15 seconds for the 4-second token to stop working. Refresh is then sent with
    // that same expired token and returns a new sessionToken.
    server.eventually(15000)(Option.when(server.get("/api/v1/auth/whoami", token).status == 401)(()))
    val refreshed = server.post("/api/v1/auth/refresh", token = token)
    assertEquals(refreshed.status, 200, refreshed.body)
    val fresh = refreshed.json.hcursor.get[String]("sessionToken").toOption.get
    assertEquals(server.get("/api/v1/auth/whoami", fresh).status, 200)
  }

  test("a login past the per-user session limit ends the oldest session") {
    server.setupAndLogin()
    val first = server.login(TestServer.AdminUser, TestServer.AdminPassword)
    val second = server.login(TestServer.AdminUser, TestServer.AdminPassword)
    val third = server.login(TestServer.AdminUser, TestServer.AdminPassword)
    // With a cap of two, the two newest logins stay valid and the first is ended as the oldest.
    assertEquals(server.get("/api/v1/auth/whoami", first).status, 401)
    assertEquals(server.get("/api/v1/auth/whoami", second).status, 200)
    assertEquals(server.get("/api/v1/auth/whoami", third).status, 200)
  }
