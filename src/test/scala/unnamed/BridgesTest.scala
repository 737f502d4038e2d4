/*
 * Runs the email, Telegram and Discord bridges against local test servers: Telegram and Discord
 * stubs and a GreenMail SMTP/IMAP server. beforeAll starts these once for the whole suite and
 * links the setup account to one identity on each channel through account settings, so a bridge
 * can tell which sender belongs to which user. Each channel test calls the bridge's test endpoint,
 * saves an enabled config and waits until status shows it running. It then sends a message on the
 * channel, waits for the answer to arrive on that channel and stops the bridge. The arithmetic
 * prompts give answers that are easy to find in the reply text.
 */
package unnamed

import com.icegreen.greenmail.util.{GreenMail, GreenMailUtil, ServerSetupTest}
import io.circe.Json

/** The email, Telegram and Discord bridges through /api/v1/bridges: test, configure, start, stop,
  * and a message on the channel answered on it; unknown senders and bad credentials. */
class BridgesTest extends ServerSuite:

  /**
   * Shared fixtures are set in beforeAll and stay null until then; afterAll checks for null
   * because setup may fail partway.
   */
  private var telegram: stubs.TelegramStub = null
  private var discord: stubs.DiscordStub = null
  private var mail: GreenMail = null
  private var token: String = null

  private val AgentMail = "agent@localhost"
  private val UserMail = "user@localhost"

  /**
   * super.beforeAll runs first, so the server exists before its actor system and login are used.
   */
  override def beforeAll(): Unit =
    super.beforeAll()
    // Puts the server's actor system in given scope for the stub constructors that follow.
    given org.apache.pekko.actor.typed.ActorSystem[Nothing] = server.system
    telegram = new stubs.TelegramStub()
    discord = new stubs.DiscordStub()
    // Dynamic ports let the mail server start without a fixed port, and the configs read the
    // actual ports back from mail.
    mail = new GreenMail(ServerSetupTest.SMTP_IMAP.map(_.dynamicPort()))
    mail.start()
    // Creates the agent's mailbox; emailConfig uses this password by default, so the IMAP and SMTP
    // logins succeed.
    mail.setUser(AgentMail, AgentMail, "mail-secret")
    token = server.setupAndLogin()
    // Links the owner to alice_tg, bob_dc and user@localhost, so messages from these senders are
    // answered as this user.
    val linked = server.put("/api/v1/account/settings", Json.obj(
      "account.telegram" -> Json.fromString("alice_tg"),
      "account.discord" -> Json.fromString("bob_dc"),
      "account.email" -> Json.fromString(UserMail)), token)
    assertEquals(linked.status, 200, linked.body)

  override def afterAll(): Unit =
    // Each fixture is stopped in turn, and the finally block makes the suite's own teardown run
    // even if one of them throws.
    try
      if telegram != null then telegram.stop()
      if discord != null then discord.stop()
      if mail != null then mail.stop()
    finally super.afterAll()

  /**
   * Builds a JSON object of string fields; the bridge configs pass every value as a string, ports
   * and booleans included.
   */
  private def obj(fields: (String, String)*): Json = Json.obj(fields.map((k, v) => k -> Json.fromString(v))*)

  private def testBridge(channel: String, config: Json): Json =
    val r = server.post(s"/api/v1/bridges/$channel/test", config, token)
    assertEquals(r.status, 200, r.body)
    r.json

  /**
   * True only when the status call returns 200 and its array holds an entry for this channel with
   * running true; any other reply counts as not running.
   */
  private def running(channel: String): Boolean =
    val r = server.get("/api/v1/bridges/status", token)
    r.status == 200 && r.json.asArray.exists(_.exists(b =>
      b.hcursor.get[String]("channelType").contains(channel) && b.hcursor.get[Boolean]("running").contains(true)))

  /** Saves an enabled config and waits until the manager has restarted the bridge with it. */
  private def enable(channel: String, config: Json): Unit =
    // deepMerge adds enabled=true to the given config and replaces any enabled field it already
    // has.
    val r = server.put(s"/api/v1/bridges/$channel/config", config.deepMerge(obj("enabled" -> "true")), token)
    assertEquals(r.status, 200, r.body)
    server.eventually()(Option.when(running(channel))(()))

  private def stop(channel: String): Unit =
    assertEquals(server.post(s"/api/v1/bridges/$channel/stop", Json.obj(), token).status, 200)
    // Waits until status no longer reports the channel as running.
    server.eventually()(Option.when(!running(channel))(()))

  private def telegramConfig = obj("bot-token" -> "4242:stub-token", "api-base-url" -> telegram.baseUrl)
  private def discordConfig = obj("bot-token" -> "stub-discord-token", "api-base-url" -> discord.apiBaseUrl)
  /**
   * The password is a parameter so the failure test can pass a wrong one; SSL and STARTTLS are off
   * to match the plain GreenMail setup started in beforeAll.
   */
  private def emailConfig(password: String = "mail-secret") = obj(
    "protocol" -> "imap", "username" -> AgentMail, "password" -> password,
    "imap-host" -> "127.0.0.1", "imap-port" -> mail.getImap.getPort.toString, "imap-ssl" -> "false",
    "smtp-host" -> "127.0.0.1", "smtp-port" -> mail.getSmtp.getPort.toString, "smtp-start-tls" -> "false",
    "polling-interval-ms" -> "5000")

  test("Telegram: test, configure, a linked user's message is answered in the chat, stop") {
    val t = testBridge("telegram", telegramConfig).hcursor
    assertEquals(t.get[Boolean]("available"), Right(true))
    assertEquals(t.get[String]("botUsername"), Right(telegram.botUsername))
    enable("telegram", telegramConfig)
    val cfg = server.get("/api/v1/bridges/telegram/config", token).json.hcursor
    assertEquals(cfg.get[String]("api-base-url"), Right(telegram.baseUrl))
    // Chat 5001 writes as alice_tg, so the answer, 391 for 17 * 23, must come back to that chat
    // within 60000.
    telegram.sendUserMessage(5001L, "What is 17 * 23?", "alice_tg")
    server.eventually(60000)(Option.when(telegram.textsSentTo(5001L).exists(_.contains("391")))(()))
    // An unlinked username gets a refusal message instead of an answer.
    telegram.sendUserMessage(5002L, "hello", "stranger")
    server.eventually()(Option.when(telegram.textsSentTo(5002L).exists(_.contains("don't recognize")))(()))
    stop("telegram")
  }

  test("Discord: test, configure, a linked user's DM is answered on the channel, stop") {
    val t = testBridge("discord", discordConfig).hcursor
    assertEquals(t.get[Boolean]("available"), Right(true))
    assertEquals(t.get[String]("botUsername"), Right(discord.botUsername))
    enable("discord", discordConfig)
    // The DM is sent only after the stub reports the bridge as identified, so it reaches a
    // connected bridge.
    server.eventually()(Option.when(discord.isIdentified)(()))
    // Channel 7001 and author 555 identify the DM; bob_dc is the linked Discord name, and the
    // answer must appear on channel 7001.
    discord.sendUserMessage("7001", "555", "bob_dc", "What is 17 * 23?")
    server.eventually(60000)(Option.when(discord.textsSentTo("7001").exists(_.contains("391")))(()))
    stop("discord")
  }

  test("email: test, configure, a mail from a linked address is answered by mail, stop") {
    val t = testBridge("email", emailConfig()).hcursor
    assertEquals(t.get[Boolean]("available"), Right(true), t.focus.get.noSpaces)
    enable("email", emailConfig())
    GreenMailUtil.sendTextEmail(AgentMail, UserMail, "A question", "What is 17 * 23?", mail.getSmtp.getServerSetup)
    server.eventually(60000) {
      // Looks for a received mail addressed to the linked address whose body contains 391.
      Option.when(mail.getReceivedMessages.exists(m =>
        m.getAllRecipients.exists(_.toString.contains(UserMail)) && GreenMailUtil.getBody(m).contains("391")))(())
    }
    // The answer goes to the linked address even when Reply-To names another one.
    val redirected = GreenMailUtil.createTextEmail(AgentMail, UserMail, "Another question", "What is 9 + 10?", mail.getSmtp.getServerSetup)
    // Reply-To names third@localhost, yet the checks below require the answer (= 19 for 9 + 10) to
    // reach user@localhost and no mail at all to reach third@.
    redirected.setReplyTo(Array(new jakarta.mail.internet.InternetAddress("third@localhost")))
    GreenMailUtil.sendMimeMessage(redirected)
    server.eventually(60000) {
      Option.when(mail.getReceivedMessages.exists(m =>
        m.getAllRecipients.exists(_.toString.contains(UserMail)) && GreenMailUtil.getBody(m).contains("= 19")))(())
    }
    assert(!mail.getReceivedMessages.exists(_.getAllRecipients.exists(_.toString.contains("third@"))))
    // A second linked user who answers in the same thread gets an answer of their own.
    server.post("/api/v1/admin/users", Json.obj("username" -> Json.fromString("mailer"), "password" -> Json.fromString("mailer-pass-1"),
      "roles" -> Json.arr(Json.fromString("user"))), token)
    val mailer = server.login("mailer", "mailer-pass-1")
    // Links second@localhost to the new mailer account.
    assertEquals(server.put("/api/v1/account/settings", obj("account.email" -> "second@localhost"), mailer).status, 200)
    val root = GreenMailUtil.createTextEmail(AgentMail, UserMail, "Shared question", "What is 7 * 6 - 2?", mail.getSmtp.getServerSetup)
    // The thread root comes from the first user with the second user in CC, so both linked users
    // take part in it.
    root.setRecipients(jakarta.mail.Message.RecipientType.CC, "second@localhost")
    GreenMailUtil.sendMimeMessage(root)
    val answer = GreenMailUtil.createTextEmail(AgentMail, "second@localhost", "Re: Shared question", "What is 2 + 3?", mail.getSmtp.getServerSetup)
    // References ties this mail to the root's thread, and mailer must get an answer of their own:
    // = 5 for 2 + 3, sent to second@localhost.
    answer.setHeader("References", root.getMessageID)
    GreenMailUtil.sendMimeMessage(answer)
    server.eventually(60000) {
      Option.when(mail.getReceivedMessages.exists(m =>
        m.getAllRecipients.exists(_.toString.contains("second@")) && GreenMailUtil.getBody(m).contains("= 5")))(())
    }
    stop("email")
  }

  test("bad credentials fail the test: wrong mail password, missing bot tokens, unknown bridge") {
    // These checks need only testBridge's 200 and its available flag, which is false for a wrong
    // mail password, a missing bot-token and an unknown channel type.
    val wrong = testBridge("email", emailConfig("wrong-password")).hcursor
    assertEquals(wrong.get[Boolean]("available"), Right(false))
    val noToken = testBridge("telegram", obj("api-base-url" -> telegram.baseUrl)).hcursor
    assertEquals(noToken.get[Boolean]("available"), Right(false))
    assertEquals(testBridge("discord", obj("api-base-url" -> discord.apiBaseUrl)).hcursor.get[Boolean]("available"), Right(false))
    assertEquals(testBridge("pigeon", Json.obj()).hcursor.get[Boolean]("available"), Right(false))
    // Posting to the test-group endpoint of the email bridge is refused with 400.
    assertEquals(server.post("/api/v1/bridges/email/test-group", emailConfig(), token).status, 400)
    // Bridge status needs a token.
    assertEquals(server.get("/api/v1/bridges/status").status, 401)
  }

  test("a bridge without a token stops itself and reports not running; the config masks the password") {
    val r = server.put("/api/v1/bridges/email/config", emailConfig().deepMerge(obj("enabled" -> "false")), token)
    assertEquals(r.status, 200, r.body)
    // The stored password comes back masked as eight asterisks.
    assertEquals(server.get("/api/v1/bridges/email/config", token).json.hcursor.get[String]("password"), Right("********"))
    // The config endpoint accepts Telegram enabled without a bot-token; the bridge must then stop
    // itself.
    assertEquals(server.put("/api/v1/bridges/telegram/config", obj("enabled" -> "true", "api-base-url" -> telegram.baseUrl), token).status, 200)
    Thread.sleep(4000) // the manager restarts a reconfigured bridge after three seconds
    // Running is checked once after the wait rather than polled, because the bridge is expected to
    // stay down.
    assert(!running("telegram"))
  }
