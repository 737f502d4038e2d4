/*
 * The bridge actor waits for StartBridge, then polls on a fixed-delay timer. Each fetch runs as a
 * blocking Future that reports back as PollResult, PollError or CredentialsRefreshed. Every fresh
 * mail goes through handleMail, which asks the session manager for the sender's account and roles
 * and sends the actor UserResolved, UserUnknown or UserResolutionFailed. Resolved text is
 * submitted to a conversation through BridgeChats, and the reply address and subject are
 * remembered per thread until ActivityCompleted or ActivityFailed arrives and sendMail answers.
 * The config, the polling flag, the seen keys and the reply map are changed only inside the
 * actor's message handler.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager
import jakarta.mail.internet.{InternetAddress, MimeBodyPart, MimeMessage, MimeMultipart}
import jakarta.mail.search.FlagTerm
import jakarta.mail.{Flags, Folder, Message, Session, Store, Transport}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.actor.typed.scaladsl.{Behaviors, TimerScheduler}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem, Behavior}
import org.apache.pekko.util.Timeout
import unnamed.BridgeManager.BridgeStoppedGracefully
import unnamed.BridgeMessages.*

import java.nio.file.{Files, Path}
import java.time.Instant
import java.util.Properties
import scala.concurrent.duration.{DurationInt, DurationLong}
import scala.concurrent.{ExecutionContext, Future, blocking}
import scala.util.{Failure, Success, Try}

/**
 * E-mail bridge: polls a mailbox over IMAP or POP3 and answers each mail from a known sender over
 * SMTP, through a Hefty conversation.
 *
 * A mail thread (the first Message-ID in References, else the mail's own Message-ID) is bound to
 * one conversation. Senders are recognised by the e-mail address linked in their Hefty account
 * settings. Authentication uses the password, or Google OAuth tokens (XOAUTH2) when they are
 * stored; an expired access token is refreshed before use.
 *
 * Hosts and ports come from the config keys imap-host/imap-port/imap-ssl, pop3-host/pop3-port/
 * pop3-ssl and smtp-host/smtp-port/smtp-start-tls; the defaults are Gmail's servers.
 */
object EmailBridge extends Bridge with LazyLogging:

  private val channelType = "email"
  private val titlePrefix = "Email"
  /**
   * 25 × 1024 × 1024 = 26,214,400 bytes, passed to MailParser.saveAttachments when a mail's
   * attachments are saved.
   */
  private val MaxAttachmentSizeBytes = 25L * 1024 * 1024

  /**
   * Several defaults exist both as a string and as a typed value; the string forms fill the fourth
   * argument of the matching entries in configFields.
   */
  val defaultImapHost = "imap.gmail.com"
  val defaultImapPort = "993"
  val defaultImapPortNumber = 993
  val defaultImapSsl = "true"
  val defaultImapSslEnabled = true
  val defaultPop3Host = "pop.gmail.com"
  val defaultPop3Port = "995"
  val defaultPop3PortNumber = 995
  val defaultPop3Ssl = "true"
  val defaultPop3SslEnabled = true
  val defaultProtocol = "imap"
  val defaultSmtpHost = "smtp.gmail.com"
  val defaultSmtpPort = "587"
  val defaultSmtpPortNumber = 587
  val defaultSmtpStartTls = "true"
  val defaultSmtpStartTlsEnabled = true
  val defaultUsername = ""
  val defaultPassword = ""
  val defaultFolder = "INBOX"
  val defaultSignature = ""
  val defaultGoogleClientId = ""
  val defaultGoogleClientSecret = ""
  val defaultGoogleTokenEndpoint = "https://oauth2.googleapis.com/token"
  /**
   * One poll per minute unless polling-interval-ms is set; its string form is the configFields
   * entry for that key.
   */
  val DefaultPollingIntervalMs = 60000L
  /**
   * Only exposed through getMinPollingIntervalMs.
   */
  private val MinPollingIntervalMs = 5000L

  def getMinPollingIntervalMs: Long = MinPollingIntervalMs

  /**
   * Unlike hasText and isNotBlank, no trim happens here, so a whitespace-only string counts as
   * non-empty.
   */
  def isNonEmpty(s: String): Boolean = s.nonEmpty
  def hasText(s: String): Boolean = s.trim.nonEmpty
  def isNotBlank(s: String): Boolean = s.trim.nonEmpty
  /**
   * Trims first, so " 42 " gives Some(42) and "4x" gives None.
   */
  def parseLongOption(s: String): Option[Long] = s.trim.toLongOption

  /** An expiry (epoch seconds) at or before now is expired. */
  def isExpired(expiryEpochSec: Long): Boolean = expiryEpochSec <= Instant.now().getEpochSecond

  /**
   * The same "email" string is also the bridge config section read by the OAuth store and the
   * channel type sent with ResolveByAccount and BridgeChats.submit.
   */
  override def bridgeType: String = channelType

  override def displayName: String = "Email"

  /**
   * The group names imap, pop3 and smtp are the identifiers testGroup accepts.
   */
  override val configFields: List[BridgeConfigField] = List(
    BridgeConfigField("enabled", "Enabled", "toggle", required = true),
    BridgeConfigField("protocol", "Protocol (imap or pop3)", "text", Some(defaultProtocol)),
    BridgeConfigField("username", "Email Address", "text", Some("agent@mail.example"), required = true),
    BridgeConfigField("password", "Password / App Password", "password", Some("App password")),
    BridgeConfigField("imap-host", "IMAP Host", "text", Some(defaultImapHost), group = Some("imap")),
    BridgeConfigField("imap-port", "IMAP Port", "number", Some(defaultImapPort), group = Some("imap")),
    BridgeConfigField("imap-ssl", "IMAP SSL", "toggle", group = Some("imap")),
    BridgeConfigField("folder", "Folder", "text", Some(defaultFolder), group = Some("imap")),
    BridgeConfigField("pop3-host", "POP3 Host", "text", Some(defaultPop3Host), group = Some("pop3")),
    BridgeConfigField("pop3-port", "POP3 Port", "number", Some(defaultPop3Port), group = Some("pop3")),
    BridgeConfigField("pop3-ssl", "POP3 SSL", "toggle", group = Some("pop3")),
    BridgeConfigField("smtp-host", "SMTP Host", "text", Some(defaultSmtpHost), group = Some("smtp")),
    BridgeConfigField("smtp-port", "SMTP Port", "number", Some(defaultSmtpPort), group = Some("smtp")),
    BridgeConfigField("smtp-start-tls", "SMTP STARTTLS", "toggle", group = Some("smtp")),
    BridgeConfigField("polling-interval-ms", "Polling Interval (ms)", "number", Some(DefaultPollingIntervalMs.toString)),
    BridgeConfigField("signature", "Signature", "text", Some("Sent by Hefty")),
  )

  // ── OAuth tokens kept in the bridge config file ──

  /** Reads and writes the OAuth tokens in the `bridges.email` section; a value missing there falls back to the config. */
  private class ConfigFileOAuthStore(dataDir: Path) extends OAuthStore:
    /**
     * A def, not a val, so every load reads the config file again and sees tokens saved by an
     * earlier refresh.
     */
    private def stored: Map[String, String] = BridgeConfigService.loadBridgeConfig(dataDir, channelType)
    /**
     * The stored access token needs only to be non-empty; the refresh token below must contain
     * non-whitespace text; the OAuth e-mail has no fallback to the config.
     */
    def loadAccessToken(config: EmailBridgeConfig): Option[String] = stored.get("oauth-access-token").filter(isNonEmpty).orElse(config.oauthAccessToken)
    def loadRefreshToken(config: EmailBridgeConfig): Option[String] = stored.get("oauth-refresh-token").filter(hasText).orElse(config.oauthRefreshToken)
    def loadOauthEmail(config: EmailBridgeConfig): Option[String] = stored.get("oauth-email").filter(isNotBlank)
    /**
     * Writes both tokens, and the expiry and e-mail only when they are given.
     */
    def saveOauthTokens(config: EmailBridgeConfig, accessToken: String, refreshToken: String, expiry: Option[String], email: Option[String]): Unit =
      BridgeConfigService.saveBridgeConfig(dataDir, channelType,
        Map("oauth-access-token" -> accessToken, "oauth-refresh-token" -> refreshToken) ++
          expiry.map("oauth-token-expiry" -> _) ++ email.map("oauth-email" -> _))
    def saveAccessToken(config: EmailBridgeConfig, accessToken: String): Unit =
      BridgeConfigService.saveBridgeConfig(dataDir, channelType, Map("oauth-access-token" -> accessToken))

  /** The access token was refreshed during a poll; later polls and replies use the new one. */
  private case class CredentialsRefreshed(config: EmailBridgeConfig) extends ActivityEvent

  /** Login name, secret, and whether the secret is an OAuth access token. */
  private case class Credentials(user: String, secret: String, xoauth2: Boolean)

  /**
   * Credentials for the mailbox. With OAuth tokens an expired access token is refreshed first and
   * saved; the returned config carries the new token and expiry.
   */
  private def credentials(config: EmailBridgeConfig, store: Option[OAuthStore]): (Credentials, EmailBridgeConfig) =
    // Without OAuth tokens the username and password are used as they are, and the config comes
    // back unchanged.
    if !config.hasOauthTokens then (Credentials(config.username, config.password, xoauth2 = false), config)
    else
      // The refresh token stored in the file wins over the one in the config.
      val refreshToken = store.flatMap(_.loadRefreshToken(config)).orElse(config.oauthRefreshToken).getOrElse("")
      // The Try from the refresh is unwrapped with get, so a failed refresh throws out of
      // credentials. The caller's Future then fails: a poll becomes PollError, a reply logs a send
      // failure, and testGroup reports the group as failed.
      if config.isOauthTokenExpired then
        val (token, expiresAt) = GoogleOAuthClient.refreshAccessToken(
          config.googleClientId, config.googleClientSecret, refreshToken, config.googleTokenEndpoint
        ).get
        // The stored OAuth e-mail is read back and handed to the save together with the new
        // tokens.
        store.foreach(s => s.saveOauthTokens(config, token, refreshToken, Some(expiresAt.toString), s.loadOauthEmail(config)))
        // The caller must adopt this config, or the next call sees the old expiry and refreshes
        // again. The poll path adopts it through CredentialsRefreshed; the reply path and
        // testGroup discard it.
        val refreshed = config.copy(oauthAccessToken = Some(token), oauthTokenExpiry = Some(expiresAt))
        (Credentials(refreshed.getEffectiveEmail, token, xoauth2 = true), refreshed)
      else
        // The token in the file is preferred, so a token saved by an earlier refresh is used even
        // while the config still holds the old one.
        val token = store.flatMap(_.loadAccessToken(config)).orElse(config.oauthAccessToken).getOrElse("")
        (Credentials(config.getEffectiveEmail, token, xoauth2 = true), config)

  // ── Mail sessions ──

  private def storeProtocol(config: EmailBridgeConfig): String =
    // Any protocol value other than "pop3" takes the IMAP branch. For example, protocol imap with
    // imap-ssl on gives "imaps", and pop3 with pop3-ssl off gives "pop3".
    if config.protocol == "pop3" then (if config.pop3Ssl then "pop3s" else "pop3")
    else if config.imapSsl then "imaps" else "imap"

  /**
   * One set of properties serves every store and the SMTP transport, so the same session works for
   * polling, sending and tests.
   */
  private def mailSession(config: EmailBridgeConfig, creds: Credentials): Session =
    val props = new Properties()
    for proto <- List("imap", "imaps", "pop3", "pop3s", "smtp") do
      // 30000 ms limits both connecting and each read, so a silent server fails the poll or send
      // instead of blocking its thread indefinitely.
      props.put(s"mail.$proto.connectiontimeout", "30000")
      props.put(s"mail.$proto.timeout", "30000")
      // With an OAuth token as the secret, only XOAUTH2 is offered, so the token is not tried as a
      // plain password.
      if creds.xoauth2 then props.put(s"mail.$proto.auth.mechanisms", "XOAUTH2")
    props.put("mail.smtp.host", config.smtpHost)
    props.put("mail.smtp.port", config.smtpPort.toString)
    // SMTP authentication is switched on only when there is a secret; in the other case the
    // transport is connected with a null password.
    props.put("mail.smtp.auth", (creds.secret.nonEmpty).toString)
    props.put("mail.smtp.starttls.enable", config.smtpStartTls.toString)
    // Port 465 speaks TLS from the first byte (SMTPS) rather than upgrading with STARTTLS.
    if config.smtpPort == 465 then props.put("mail.smtp.ssl.enable", "true")
    // getInstance builds a new Session each time, so the current config and credentials take
    // effect on every call.
    Session.getInstance(props)

  /**
   * The caller owns the returned connected store and must close it.
   */
  private def connectStore(config: EmailBridgeConfig, creds: Credentials): Store =
    val session = mailSession(config, creds)
    val store = session.getStore(storeProtocol(config))
    // The host and port follow the configured protocol, while storeProtocol chooses the store name
    // from the same field.
    val (host, port) = if config.protocol == "pop3" then (config.pop3Host, config.pop3Port) else (config.imapHost, config.imapPort)
    store.connect(host, port, creds.user, creds.secret)
    store

  /**
   * Fetches new mail. IMAP returns the unseen mails of the folder and marks them seen; POP3 has no
   * flags, so mails whose key is in `seen` are skipped. Each mail is copied into memory so it stays
   * readable after the folder closes.
   */
  private def fetchNewMessages(config: EmailBridgeConfig, creds: Credentials, seen: Set[String]): List[Message] =
    // The nested try blocks close the folder and then the store, even when opening, searching or
    // copying throws.
    val store = connectStore(config, creds)
    try
      val pop3 = config.protocol == "pop3"
      // POP3 mailboxes are read from INBOX only; the configured folder applies to IMAP. It is
      // still used in the message keys for both protocols.
      val folder = store.getFolder(if pop3 then "INBOX" else config.folder)
      // Write access is needed so IMAP mails can be flagged as seen.
      folder.open(Folder.READ_WRITE)
      try
        val messages =
          if pop3 then folder.getMessages.toList
          else folder.search(new FlagTerm(new Flags(Flags.Flag.SEEN), false)).toList
        messages.flatMap { message =>
          val copy = new MimeMessage(message.asInstanceOf[MimeMessage])
          // POP3 skips by key against the seen set taken when the poll started. Keys of returned
          // mails are added later, in the PollResult handler.
          if pop3 && seen.contains(MailParser.getMessageKey(copy, config.folder)) then None
          else
            // The flag goes on the server's message, not the copy, so the next IMAP search no
            // longer returns it.
            if !pop3 then message.setFlag(Flags.Flag.SEEN, true)
            Some(copy)
        }
      finally folder.close(false)
    finally store.close()

  /** Sends a mail over SMTP; References and In-Reply-To keep it in the sender's thread. */
  private def sendMail(
      config: EmailBridgeConfig,
      creds: Credentials,
      to: String,
      subject: String,
      body: String,
      reply: Option[ReplyInfo],
      attachments: List[Path],
  ): Unit =
    val session = mailSession(config, creds)
    val message = new MimeMessage(session)
    // The sender is the effective address, the OAuth account's e-mail when tokens are in use.
    message.setFrom(new InternetAddress(config.getEffectiveEmail))
    message.setRecipients(Message.RecipientType.TO, to)
    message.setSubject(subject, "UTF-8")
    reply.foreach { r =>
      r.originalMessageId.foreach(id => message.setHeader("In-Reply-To", id))
      r.referencesHeader.foreach(refs => message.setHeader("References", refs))
    }
    // A non-blank signature follows the standard "-- " separator line; for example, body "Done"
    // and signature "Team" become "Done\n\n-- \nTeam".
    val text = if config.signature.trim.nonEmpty then s"$body\n\n-- \n${config.signature}" else body
    // Without files the mail is a single text part; with files it is a multipart with the text
    // first and then one part per path.
    if attachments.isEmpty then message.setText(text, "UTF-8")
    else
      val multipart = new MimeMultipart()
      val textPart = new MimeBodyPart()
      textPart.setText(text, "UTF-8")
      multipart.addBodyPart(textPart)
      attachments.foreach { path =>
        val part = new MimeBodyPart()
        part.attachFile(path.toFile)
        multipart.addBodyPart(part)
      }
      message.setContent(multipart)
    // saveChanges brings the headers up to date with the content before sending.
    message.saveChanges()
    val transport = session.getTransport("smtp")
    try
      transport.connect(config.smtpHost, config.smtpPort, creds.user, if creds.secret.isEmpty then null else creds.secret)
      // Only TO recipients are set, so the mail goes to the one address given.
      transport.sendMessage(message, message.getAllRecipients)
    finally transport.close()

  // ── Tests ──

  override def testBridge(config: Map[String, String])(using system: ActorSystem[?], ec: ExecutionContext): Future[BridgeTestResult] =
    // The incoming connection named by the protocol is tested first, and SMTP only when it passed.
    // Both messages are joined, for example "IMAP connection successful; SMTP connection
    // successful".
    val cfg = EmailBridgeConfig.fromMap(config)
    testGroup(config, cfg.protocol).flatMap { incoming =>
      if !incoming.available then Future.successful(incoming)
      else testGroup(config, "smtp").map(smtp => BridgeTestResult(smtp.available, s"${incoming.message}; ${smtp.message}"))
    }

  /** Tests one connection group: "imap", "pop3" or "smtp". */
  override def testGroup(config: Map[String, String], groupIdentifier: String)(using system: ActorSystem[?], ec: ExecutionContext): Future[BridgeTestResult] =
    // Runs without an OAuth store, so an expired token is refreshed for the test but not saved.
    val cfg = EmailBridgeConfig.fromMap(config)
    if cfg.username.isEmpty && !cfg.hasOauthTokens then Future.successful(BridgeTestResult(false, "Email address is not configured"))
    else
      Future(blocking {
        val (creds, current) = credentials(cfg, None)
        groupIdentifier match
          case "imap" | "pop3" =>
            // The protocol is overridden by the group, so testing "pop3" connects over POP3 even
            // when the bridge is configured for IMAP.
            val store = connectStore(current.copy(protocol = groupIdentifier), creds)
            store.close()
            BridgeTestResult(true, s"${groupIdentifier.toUpperCase} connection successful")
          case "smtp" =>
            val transport = mailSession(current, creds).getTransport("smtp")
            try transport.connect(current.smtpHost, current.smtpPort, creds.user, if creds.secret.isEmpty then null else creds.secret)
            finally transport.close()
            BridgeTestResult(true, "SMTP connection successful")
          case other =>
            BridgeTestResult(false, s"Unknown connection group: $other")
      }).recover { case e: Exception => BridgeTestResult(false, s"${groupIdentifier.toUpperCase} connection failed: ${e.getMessage}") }

  // ── Actor ──

  override def createBehavior(config: Map[String, String], env: BridgeEnv): Behavior[ActivityEvent] =
    Behaviors.setup { ctx =>
      given system: ActorSystem[Nothing] = ctx.system
      given ec: ExecutionContext = ctx.executionContext

      val initial = EmailBridgeConfig.fromMap(config)
      // With neither an address nor OAuth tokens, the manager is told the bridge stopped
      // gracefully and the actor stops before any timer starts.
      if initial.username.isEmpty && !initial.hasOauthTokens then
        logger.debug("Email bridge: username is not configured")
        env.managerRef.foreach(_ ! BridgeStoppedGracefully(channelType, "Email address is not configured"))
        Behaviors.stopped
      else
        val oauthStore: OAuthStore = new ConfigFileOAuthStore(env.dataDir)
        // These vars are read and written only while handling a message. Futures get copies made
        // beforehand (current, seen, ctx.self).
        var current = initial
        var polling = false
        // POP3 keeps every mail on the server; these keys were already handled.
        var seen = Set.empty[String]
        var firstPoll = true
        // Per thread: where and under which subject the answer goes.
        var replies = Map.empty[String, (ReplyInfo, String)]

        Behaviors.withTimers { timers =>
          // The config is read here, on the actor's thread, before the Future starts. A send
          // failure, including a failed token refresh, is only logged, and any refreshed config is
          // dropped.
          def reply(to: String, subject: String, body: String, info: Option[ReplyInfo], files: List[Path]): Unit =
            val cfg = current
            Future(blocking {
              val (creds, _) = credentials(cfg, Some(oauthStore))
              sendMail(cfg, creds, to, subject, body, info, files)
            }).onComplete {
              case Success(_) => logger.debug("Email bridge: reply sent")
              case Failure(e) => logger.warn("Email bridge: failed to send reply: {}", e.getMessage)
            }

          def running: Behavior[ActivityEvent] = Behaviors.receiveMessage {
            case PollTick =>
              // A tick that arrives while a fetch is still running is dropped, so polls never
              // overlap even when one outlasts the interval.
              if !polling then
                polling = true
                val self = ctx.self
                val known = seen
                val cfg = current
                Future(blocking {
                  val (creds, updated) = credentials(cfg, Some(oauthStore))
                  (fetchNewMessages(updated, creds, known), updated)
                }).onComplete {
                  case Success((messages, updated)) =>
                    // CredentialsRefreshed is sent before PollResult, so the actor adopts the new
                    // token before handling the mails fetched with it.
                    if updated != cfg then self ! CredentialsRefreshed(updated)
                    self ! PollResult(messages)
                  // The flag is cleared in the PollError handler too, so one failed poll does not
                  // block later ticks.
                  case Failure(e)             => self ! PollError(e)
                }
              Behaviors.same

            case PollResult(messages) =>
              polling = false
              // Keys are collected for both protocols, but only POP3 fetches check them.
              val keys = messages.map(MailParser.getMessageKey(_, current.folder))
              seen = seen ++ keys
              // POP3 returns the whole mailbox; what is there at start-up is not answered again.
              val fresh = if firstPoll && current.protocol == "pop3" then List.empty else messages
              firstPoll = false
              // handleMail is given the config as it is now, so its own-address check uses the
              // latest effective e-mail.
              fresh.foreach(message => handleMail(env, current, ctx.self, message))
              Behaviors.same

            case CredentialsRefreshed(updated) =>
              // Later polls and replies copy this config, so the refreshed token is reused until
              // it expires.
              current = updated
              Behaviors.same

            case PollError(error) =>
              polling = false
              logger.warn("Email bridge: polling failed: {}", error.getMessage)
              Behaviors.same

            case UserResolved(senderAddress, messageText, publicKey, userRoles, customRoleConfig, externalThreadId, threadName, replyToAddress, originalMessageId, referencesHeader, attachments) =>
              // The reply target is stored before submitting so ActivityCompleted can find it. A
              // later mail in the same thread overwrites it, so the answer threads under the
              // newest Message-ID.
              replies = replies + (externalThreadId -> (ReplyInfo(replyToAddress, originalMessageId, referencesHeader), threadName))
              // When no conversation can be resolved, the sender gets an error mail at once
              // instead of waiting for an activity result.
              BridgeChats.submit(env, channelType, titlePrefix, messageText, publicKey, userRoles, customRoleConfig, externalThreadId, threadName, ctx.self, attachments) match
                case Failure(e) =>
                  logger.error("Failed to resolve conversation for email from {}: {}", senderAddress, e.getMessage)
                  reply(replyToAddress, s"Re: $threadName", s"⚠️ Internal error: ${e.getMessage}",
                    Some(ReplyInfo(replyToAddress, originalMessageId, referencesHeader)), List.empty)
                case Success(_) =>
              Behaviors.same

            case UserUnknown(senderAddress, replyToAddress, originalMessageId) =>
              logger.info("Email bridge: sender {} not found in account settings", senderAddress)
              // Unknown senders are answered at their Reply-To address, and the References header
              // holds only the mail's own Message-ID.
              reply(replyToAddress, "Your message to Hefty",
                "Hi! I don't recognize your email address.\n\n" +
                "To use me through email, ask your Hefty administrator to create an account " +
                "for you, then go to Hefty → User Settings → Accounts and link your Email address.",
                Some(ReplyInfo(replyToAddress, originalMessageId, originalMessageId)), List.empty)
              Behaviors.same

            case UserResolutionFailed(senderAddress, error) =>
              // No mail is sent back; the sender only shows up in the log.
              logger.warn("Email bridge: could not resolve sender {}: {}", senderAddress, error)
              Behaviors.same

            case act: ActivityCompleted =>
              // The entry is looked up by the activity's externalThreadId, the same thread key
              // that UserResolved stored.
              replies.get(act.externalThreadId) match
                case Some((info, subject)) =>
                  // Local files the answer links or names are attached; targets that do not
                  // resolve are left out.
                  val files = referencedFiles(act.response, env)
                  reply(info.replyToAddress, s"Re: $subject", act.response, Some(info), files)
                case None =>
                  logger.warn("Email bridge: no reply address for thread {}", act.externalThreadId)
              Behaviors.same

            case af: ActivityFailed =>
              // With no stored reply target the failure is dropped without a log line.
              replies.get(af.externalThreadId).foreach { (info, subject) =>
                reply(info.replyToAddress, s"Re: $subject", s"❌ Error: ${af.error}", Some(info), List.empty)
              }
              Behaviors.same

            case StopBridge | _: ReconfigureBridge =>
              logger.info("Email bridge: stopping")
              // Cancelling the poll timer first keeps new ticks from starting fetches during the
              // drain.
              timers.cancel(PollTimerKey)
              // An in-flight poll or pending answers are waited for briefly, then dropped.
              timers.startSingleTimer(DrainTimeout, DrainTimeout, 10.seconds)
              // While draining, every message other than DrainTimeout is ignored, so late poll
              // results and completed activities send nothing; Futures already started still
              // finish.
              Behaviors.receiveMessage {
                case DrainTimeout => Behaviors.stopped
                case _            => Behaviors.same
              }

            case _ =>
              Behaviors.same
          }

          Behaviors.receiveMessage {
            case StartBridge =>
              logger.info("Email bridge starting ({} every {} ms)", current.protocol, current.pollingIntervalMs)
              // The fixed delay counts from the end of each tick's handling, which returns at
              // once, so ticks come about one interval apart however long a fetch takes.
              timers.startTimerWithFixedDelay(PollTimerKey, PollTick, current.pollingIntervalMs.millis)
              // The immediate tick makes the first poll happen at start-up rather than one
              // interval later.
              ctx.self ! PollTick
              running
            case StopBridge | _: ReconfigureBridge =>
              // A stop or reconfigure before StartBridge ends the actor with no drain, since
              // nothing is in flight yet.
              Behaviors.stopped
            case _ =>
              Behaviors.same
          }
        }
    }

  /** Reads one mail and resolves its sender; the outcome comes back to the actor. */
  private def handleMail(env: BridgeEnv, config: EmailBridgeConfig, self: ActorRef[ActivityEvent], message: Message)(using
      system: ActorSystem[Nothing],
      ec: ExecutionContext,
  ): Unit =
    // Nothing here touches actor state; every outcome is sent to self, so the actor's vars stay
    // single-threaded.
    val sender = MailParser.getSenderAddress(message)
    // The bridge's own mails (for example its answers copied to the inbox) are never answered.
    if sender.isEmpty || sender.equalsIgnoreCase(config.getEffectiveEmail) then
      logger.debug("Email bridge: skipping mail without sender or from itself")
    else
      // The first Reply-To address, or else the sender, is used only when replying to an unknown
      // sender.
      val replyTo = Option(message.getReplyTo).flatMap(_.headOption).collect { case a: InternetAddress => a.getAddress }.getOrElse(sender)
      val messageId = MailParser.messageId(message)
      // The thread key is the lower-cased sender, a colon, and the root id without angle brackets.
      // References "<root-1> <r2>" give "sender:root-1"; without references the mail's own
      // Message-ID is used, and without that its MailParser key.
      val references = MailParser.getReferences(message)
      // The first reference is the thread's root; a mail without references starts a thread. Each
      // sender has a thread of their own, so a second user answering in the same thread gets their
      // own conversation and answers.
      val threadId = s"${sender.toLowerCase}:" + references.headOption.orElse(messageId).map(_.stripPrefix("<").stripSuffix(">"))
        .getOrElse(MailParser.getMessageKey(message, config.folder))
      // Leading reply and forward prefixes are stripped in any case and repeated: "RE: Fwd: AW:
      // Plans" becomes "Plans". A subject that is empty, or empty after stripping, falls back to
      // the sender address.
      val subject = Option(message.getSubject).map(_.trim).filter(_.nonEmpty)
        .map(_.replaceAll("^(?i)((re|fwd?|aw|wg)\\s*:\\s*)+", ""))
        .filter(_.nonEmpty).getOrElse(sender)
      // Earlier references plus this mail's Message-ID, duplicates removed and space-joined:
      // ["<a>", "<b>"] and "<c>" give "<a> <b> <c>". With no ids at all it is None.
      val referencesHeader = Some((references ++ messageId).distinct.mkString(" ")).filter(_.nonEmpty)
      val text = MailParser.extractTextBody(message).trim
      // Attachments are saved under the data directory's tmp/email; if saving throws, the mail
      // continues without files.
      val files = Try(MailParser.saveAttachments(message, env.dataDir.resolve("tmp").resolve("email"), MaxAttachmentSizeBytes))
        .recover { case e =>
          logger.warn("Email bridge: could not save attachments from {}: {}", sender, e.getMessage)
          List.empty
        }
        .getOrElse(List.empty)
        .map { path =>
          val name = path.getFileName.toString
          val mimeType = Option(Files.probeContentType(path)).getOrElse("application/octet-stream")
          // The id passed first is the file name up to its first dot, so "report.final.pdf" gives
          // "report". An unknown MIME type falls back to application/octet-stream.
          FileAttachment.create(name.takeWhile(_ != '.'), name, mimeType, Files.size(path), Some(path.toAbsolutePath.toString))
        }
      // A mail with no text and no saved files gets no answer, not even to an unknown sender.
      if text.isEmpty && files.isEmpty then logger.debug("Email bridge: ignoring empty mail from {}", sender)
      else
        // The 15-second timeout covers each of the two asks separately.
        given Timeout = 15.seconds
        env.sessionManager.ask[SessionManager.ResolveByAccountResult](r =>
          SessionManager.ResolveByAccount(channelType, sender, r)
        ).onComplete {
          case Success(SessionManager.ResolveByAccountSuccess(publicKey)) =>
            // A failed or unexpected roles answer still resolves the user, with no roles and no
            // custom role config.
            env.sessionManager.ask[SessionManager.GetUserRolesResult](r => SessionManager.GetUserRoles(publicKey, r)).onComplete {
              // Answers go to the linked address the user was found by, not to a Reply-To that
              // names someone else.
              case Success(SessionManager.GetUserRolesSuccess(roles, customRoleConfig, _)) =>
                self ! UserResolved(sender, text, publicKey, roles, customRoleConfig, threadId, subject, sender, messageId, referencesHeader, files)
              case _ =>
                self ! UserResolved(sender, text, publicKey, Set.empty, None, threadId, subject, sender, messageId, referencesHeader, files)
            }
          case Success(SessionManager.ResolveByAccountNotFound) =>
            self ! UserUnknown(sender, replyTo, messageId)
          case Success(SessionManager.ResolveByAccountFailure(error)) =>
            self ! UserResolutionFailed(sender, error)
          // A timed-out or failed ask is reported like a resolution failure, with the exception
          // message.
          case Failure(e) =>
            self ! UserResolutionFailed(sender, e.getMessage)
        }

  /** Local files the answer refers to, attached to the reply mail. */
  private def referencedFiles(text: String, env: BridgeEnv): List[Path] =
    // Targets come from markdown images and links (group 2) and bare paths and local URLs (group
    // 1).
    val targets =
      AttachmentResolver.MarkdownImagePattern.findAllMatchIn(text).map(_.group(2)) ++
      AttachmentResolver.MarkdownLinkPattern.findAllMatchIn(text).map(_.group(2)) ++
      AttachmentResolver.BareFilePathPattern.findAllMatchIn(text).map(_.group(1)) ++
      AttachmentResolver.BareLocalUrlPattern.findAllMatchIn(text).map(_.group(1))
    // Each target is resolved by AttachmentResolver, and distinct drops a file found by more than
    // one pattern.
    targets.toList.flatMap(AttachmentResolver.resolveAttachment(_, env)).distinct
