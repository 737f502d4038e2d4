/*
 * Defines the events an email bridge passes around: poll ticks, poll results and errors, the
 * outcome of resolving a sender, and a drain timeout. It also defines the bridge's configuration
 * and an interface for storing OAuth tokens. EmailBridgeConfig.fromMap turns a flat string map
 * into a typed config, falling back to EmailBridge defaults for each missing or unparsable value.
 * The config's helper methods read the private OAuth fields, so callers never touch those fields
 * directly.
 */
package unnamed

import jakarta.mail.Message

object BridgeMessages:
  // Internal messages
  case object PollTick extends ActivityEvent
  case class PollResult(messages: List[Message]) extends ActivityEvent
  case class PollError(error: Throwable) extends ActivityEvent
  /**
   * Carries everything needed to forward one incoming mail and to answer it later: the sender's
   * key and roles, thread identifiers, reply addressing headers and attachments.
   */
  case class UserResolved(senderAddress: String, messageText: String, publicKey: String, userRoles: Set[Role], customRoleConfig: Option[CustomRoleConfig], externalThreadId: String, threadName: String, replyToAddress: String, originalMessageId: Option[String], referencesHeader: Option[String], attachments: List[FileAttachment]) extends ActivityEvent
  /**
   * Keeps only the reply addressing, which is enough to answer a sender who could not be matched
   * to a user.
   */
  case class UserUnknown(senderAddress: String, replyToAddress: String, originalMessageId: Option[String]) extends ActivityEvent
  case class UserResolutionFailed(senderAddress: String, error: String) extends ActivityEvent
  case object DrainTimeout extends ActivityEvent
  /**
   * Unlike the objects above, this one does not extend ActivityEvent, so it cannot be passed where
   * an ActivityEvent is expected.
   */
  case object PollTimerKey

  /**
   * Groups the same three reply fields that UserResolved carries.
   */
  case class ReplyInfo(replyToAddress: String, originalMessageId: Option[String], referencesHeader: Option[String])

  // ── Config case class ──────────────────────────────────────────

  case class EmailBridgeConfig(
    imapHost: String, imapPort: Int, imapSsl: Boolean,
    pop3Host: String, pop3Port: Int, pop3Ssl: Boolean,
    protocol: String,
    smtpHost: String, smtpPort: Int, smtpStartTls: Boolean,
    username: String, password: String,
    folder: String, pollingIntervalMs: Long, signature: String,
    oauthAccessToken: Option[String], oauthRefreshToken: Option[String],
    private val oauthTokenExpiry: Option[Long], private val oauthEmail: Option[String],
    googleClientId: String, googleClientSecret: String,
    googleTokenEndpoint: String
  ):
    /**
     * Both tokens are required, so an access token without a refresh token gives false.
     */
    def hasOauthTokens: Boolean = oauthAccessToken.isDefined && oauthRefreshToken.isDefined
    /**
     * With no stored expiry this is false, because exists on None is false.
     */
    def isOauthTokenExpired: Boolean = oauthTokenExpiry.exists(EmailBridge.isExpired)
    /**
     * Falls back to the login username when no OAuth email was configured.
     */
    def getEffectiveEmail: String = oauthEmail.getOrElse(username)

  // ── Config companion ───────────────────────────────────────────

  object EmailBridgeConfig:
    def fromMap(map: Map[String, String]): EmailBridgeConfig =
      val imapHost = map.getOrElse("imap-host", EmailBridge.defaultImapHost)
      // Fallback happens in two steps: a missing key gives the default string, and a value that
      // fails to parse, such as "abc", gives the numeric default. The other ports and flags follow
      // the same pattern.
      val imapPort = map.getOrElse("imap-port", EmailBridge.defaultImapPort).toIntOption.getOrElse(EmailBridge.defaultImapPortNumber)
      val imapSsl = map.getOrElse("imap-ssl", EmailBridge.defaultImapSsl).toBooleanOption.getOrElse(EmailBridge.defaultImapSslEnabled)
      val pop3Host = map.getOrElse("pop3-host", EmailBridge.defaultPop3Host)
      val pop3Port = map.getOrElse("pop3-port", EmailBridge.defaultPop3Port).toIntOption.getOrElse(EmailBridge.defaultPop3PortNumber)
      val pop3Ssl = map.getOrElse("pop3-ssl", EmailBridge.defaultPop3Ssl).toBooleanOption.getOrElse(EmailBridge.defaultPop3SslEnabled)
      // Only the protocol is normalised, so " IMAP " becomes "imap".
      val protocol = map.getOrElse("protocol", EmailBridge.defaultProtocol).toLowerCase.trim
      val smtpHost = map.getOrElse("smtp-host", EmailBridge.defaultSmtpHost)
      val smtpPort = map.getOrElse("smtp-port", EmailBridge.defaultSmtpPort).toIntOption.getOrElse(EmailBridge.defaultSmtpPortNumber)
      val smtpStartTls = map.getOrElse("smtp-start-tls", EmailBridge.defaultSmtpStartTls).toBooleanOption.getOrElse(EmailBridge.defaultSmtpStartTlsEnabled)
      val username = map.getOrElse("username", EmailBridge.defaultUsername)
      val password = map.getOrElse("password", EmailBridge.defaultPassword)
      val trimmedFolder = map.getOrElse("folder", EmailBridge.defaultFolder).trim
      // A folder that is blank after trimming, such as "   ", falls back to the default instead of
      // staying empty.
      val effectiveFolder = if trimmedFolder.isEmpty then EmailBridge.defaultFolder else trimmedFolder
      val pollingIntervalMs = MailParser.pollingIntervalMs(map, EmailBridge.DefaultPollingIntervalMs, EmailBridge.getMinPollingIntervalMs)
      EmailBridgeConfig(
        imapHost, imapPort, imapSsl,
        pop3Host, pop3Port, pop3Ssl, protocol,
        smtpHost, smtpPort, smtpStartTls,
        username, password,
        effectiveFolder, pollingIntervalMs, map.getOrElse("signature", EmailBridge.defaultSignature),
        map.get("oauth-access-token").filter(EmailBridge.isNonEmpty),
        map.get("oauth-refresh-token").filter(EmailBridge.hasText),
        map.get("oauth-token-expiry").flatMap(EmailBridge.parseLongOption),
        map.get("oauth-email").filter(EmailBridge.isNotBlank),
        map.getOrElse("_google-client-id", EmailBridge.defaultGoogleClientId),
        map.getOrElse("_google-client-secret", EmailBridge.defaultGoogleClientSecret),
        map.getOrElse("_google-token-endpoint", EmailBridge.defaultGoogleTokenEndpoint)
      )

  // ── OAuth store trait ───────────────────────────────────────────

  trait OAuthStore:
    def loadAccessToken(config: EmailBridgeConfig): Option[String]
    def loadRefreshToken(config: EmailBridgeConfig): Option[String]
    def loadOauthEmail(config: EmailBridgeConfig): Option[String]
    /**
     * The expiry is passed as an optional String here, while the config holds it as an optional
     * Long.
     */
    def saveOauthTokens(config: EmailBridgeConfig, accessToken: String, refreshToken: String, expiry: Option[String], email: Option[String]): Unit
    def saveAccessToken(config: EmailBridgeConfig, accessToken: String): Unit
