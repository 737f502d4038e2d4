package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.session.SessionManager.{Command => SessionCommand, GetUserSettings => GetSessionManagerUserSettings, GetUserSettingsFailure => GetSessionManagerUserSettingsFailure, GetUserSettingsResult, GetUserSettingsSuccess => GetSessionManagerUserSettingsSuccess}
import org.apache.pekko.actor.typed.{ActorRef, ActorSystem}
import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
import org.apache.pekko.util.Timeout

import scala.concurrent.{ExecutionContext, Future}

/**
 * Resolves the language the agent should use for a user.
 *
 * Reads the agentLanguage setting from the user's settings via the session manager. When the setting is
 * missing, empty or not one of the available languages, when the session manager is unavailable, or when
 * the lookup fails, the configured default language is used.
 */
object AgentLanguageResolver extends LazyLogging:
  private val SettingKey = "agentLanguage"

  /**
   * Resolves the language the agent should use for the current interaction.
   *
   * Returns the agentLanguage value from user settings when it is one of the available languages.
   * Falls back to the default language when the setting is missing or invalid, or the lookup fails.
   */
  def resolveAgentLanguage(
    publicKey: String,
    ref: ActorRef[SessionCommand],
    i18nService: I18nService
  )(using system: ActorSystem[?], context: ExecutionContext, timeout: Timeout): Future[String] =
    // Read once up front so every fallback branch, including recover, returns the same default.
    val defaultLanguage = i18nService.i18nConfig.defaultLanguage
    val result: Future[GetUserSettingsResult] =
      // Waits at most the given Timeout; on expiry the Future fails and recover turns that into
      // the default.
      ref.ask[GetUserSettingsResult](replyTo => GetSessionManagerUserSettings(publicKey, replyTo))
    result
      .map {
        case GetSessionManagerUserSettingsSuccess(userSettings) =>
          // An empty string counts as not set, so it takes the no-setting branch rather than the
          // invalid one.
          val maybeLanguage = userSettings.get(SettingKey).filter(_.nonEmpty)
          maybeLanguage match
            case None =>
              logger.debug("No agentLanguage setting for user '{}'; resolving default language '{}'", publicKey, defaultLanguage)
              defaultLanguage
            case Some(language) if i18nService.getLanguages.contains(language) =>
              logger.debug("Resolved agent language '{}' for user '{}'", language, publicKey)
              language
            case Some(invalidLanguage) =>
              logger.debug("Invalid agentLanguage value '{}' under setting key '{}' for user '{}'; falling back to default language '{}'",
                invalidLanguage, SettingKey, publicKey, defaultLanguage)
              // Value and public key go only to the debug line; the warn line carries neither.
              logger.warn("Invalid agentLanguage value for agent language resolution; falling back to default language")
              defaultLanguage
        // A failure reply is mapped to the default, so it never fails the Future.
        case GetSessionManagerUserSettingsFailure(reason) =>
          logger.warn("Failed to retrieve user settings for agent language resolution: {}", reason)
          defaultLanguage
      }
      .recover {
        // Catches ask timeouts and anything thrown in map, so the returned Future never fails.
        case error =>
          logger.debug("Agent language resolution failed for user '{}'; falling back to default language '{}': {}",
            publicKey, defaultLanguage, error.getMessage)
          logger.warn("Agent language resolution failed; falling back to default language")
          defaultLanguage
      }

  /**
   * Resolves the agent language when the session manager reference may not be available.
   *
   * Delegates to the lookup when the ref is present, otherwise returns the default language.
   */
  def resolveAgentLanguage(
    publicKey: String,
    ref: Option[ActorRef[SessionCommand]],
    i18nService: I18nService
  )(using system: ActorSystem[?], context: ExecutionContext, timeout: Timeout): Future[String] =
    // Without a ref no lookup is made; an already-completed Future holding the default is
    // returned.
    ref match
      case Some(actorRef) =>
        resolveAgentLanguage(publicKey, actorRef, i18nService)
      case None =>
        val defaultLanguage = i18nService.i18nConfig.defaultLanguage
        logger.debug("No session manager available for user '{}'; resolving default language '{}'", publicKey, defaultLanguage)
        Future.successful(defaultLanguage)
