package unnamed

/**
 * I18n Routes Module
 *
 * Provides API endpoints for internationalization:
 * - GET /api/v1/i18n/languages - Get available languages with default info
 * - GET /api/v1/i18n/translations/{language} - Get translations for a specific language
 * - GET /api/v1/i18n/translations - Get translations for the query parameter, bearer-resolved or default language
 * - GET /api/v1/i18n/prompts/{language}/{domain} - Get prompt fragments for a language and domain
 */

import com.typesafe.scalalogging.LazyLogging

object I18nRoutes extends LazyLogging {

  import JsonResponses.{completeJson as respond}
  import org.apache.pekko.actor.typed.scaladsl.AskPattern.*
  import org.apache.pekko.actor.typed.ActorSystem
  import org.apache.pekko.http.scaladsl.model.StatusCodes
  import org.apache.pekko.http.scaladsl.server.Directives.*
  import org.apache.pekko.http.scaladsl.server.Route
  import org.apache.pekko.util.Timeout
  import io.circe.Json
  import hefty.core.instrument.InstrumentI18n
  import unnamed.ServiceDefinitions.Services as AppContext

  import java.util.concurrent.TimeUnit
  import scala.concurrent.{ExecutionContext, Future}

  /**
   * I18n API routes
   */
  def apiRoutes(
                 appContext: AppContext
               )(using ActorSystem[?], ExecutionContext): Route = {
    pathPrefix("api" / "v1" / "i18n") {
      i18nRoutes(appContext)
    }
  }

  /**
   * Each ask gets its own 30 second timeout. Session validation and the settings lookup run one
   * after the other, so resolving a language can take up to about 60 seconds.
   */
  private lazy val askTimeout: Timeout = Timeout(30, TimeUnit.SECONDS)

  /**
   * Shared response for Get Languages with default info
   */
  private def languagesResponse(appContext: AppContext): Route = {
    val languageStrings = appContext.i18nService.getLanguages
    val defaultLang = appContext.i18nService.i18nConfig.defaultLanguage

    val response = Json.obj(
      "languages" -> Json.fromValues(languageStrings.map(Json.fromString)),
      "default" -> Json.fromString(defaultLang)
    )

    respond(response)
  }

  /**
   * Language sub-routes - Get Languages with default info
   */
  private def languagesRoute(appContext: AppContext): Route = {
    get {
      languagesResponse(appContext)
    }
  }

  /**
   * Language sub-routes - Get Translations for a specific language via path segment
   */
  private def languageRoute(language: String, appContext: AppContext): Route = {
    get {
      logger.debug("Serving translations for language '{}' requested via path segment", language)
      val map = translationsFor(appContext, language)
      respond(translationsJson(language, map))
    }
  }

  /**
   * Language sub-routes - Get Translations for a specific language via query param
   * Accepts language query parameter to determine which language to fetch
   * Without it, a bearer token is used to get the user's preferred language
   */
  private def translationsRoute(appContext: AppContext)(using actorSystem: ActorSystem[?], ec: ExecutionContext): Route = {
    get {
      langParamRoute(appContext)
    }
  }

  /**
   * Prompt fragments endpoint
   * - Returns catalog fragments for the given language and domain
   * - If domain not allowed/known, reply 404
   */
  private def promptRoute(language: String, domain: String, appContext: AppContext): Route = {
    get {
      logger.debug("Serving prompt fragments for language '{}' and domain '{}'", language, domain)
      // Only the domain is checked against the registry. The language segment goes to the catalog
      // unchecked.
      val allowed = PromptRegistry.Domains.contains(domain)
      if (!allowed) {
        logger.debug("Unknown prompt domain '{}' requested", domain)
        complete(StatusCodes.NotFound)
      } else {
        val fragmentsMap = appContext.promptCatalog.loadPrompts(language, domain)
        val json = Json.obj(
          "language" -> Json.fromString(language),
          "domain" -> Json.fromString(domain),
          "fragments" -> Json.fromFields(fragmentsMap.view.mapValues(Json.fromString).toMap)
        )
        respond(json)
      }
    }
  }

  // Shared: Get translations map (service + plugin localizations) for language
  private def translationsFor(appContext: AppContext, language: String): Map[String, String] = {
    val platformKeyNames = appContext.instrumentManager.platformInstrumentKeyNames()
    // A service key with no platform segment yields None and is kept. Only keys whose segment is
    // missing from the platform key names are dropped.
    val serviceTranslations = appContext.i18nService.loadTranslations(language).filterNot { case (k, _) =>
      // Filter out service translations for instruments not in the platform cache.
      // Plugin translations are always included regardless of cache state.
      InstrumentI18n.platformServiceKeySegment(k).exists(s => !platformKeyNames.contains(s))
    }
    // Map `++` lets the right operand win on duplicate keys. Plugin localization keys therefore
    // override instrument keys, which override service translations.
    serviceTranslations ++ appContext.instrumentManager.plugins.instrumentLocalizationKeys(language) ++ appContext.instrumentManager.plugins.pluginLocalizationKeys(language)
  }

  private def translationsJson(language: String, map: Map[String, String]): Json =
    Json.obj(
      "language" -> Json.fromString(language),
      "translations" -> Json.fromFields(map.view.mapValues(Json.fromString).toMap)
    )

  private def langParamRoute(appContext: AppContext)(using actorSystem: ActorSystem[?], ec: ExecutionContext): Route = {
    parameter("lang".optional) {
      // An empty `lang=` is handled as if the parameter were absent, so resolution falls through
      // to the bearer token.
      case Some(lang) if lang.nonEmpty =>
        logger.debug("Serving translations for language '{}' requested via query parameter", lang)
        respond(translationsJson(lang, translationsFor(appContext, lang)))
      case _ =>
        // Try bearer token → session → user settings → language
        extractRequest { request =>
          // The implicit timeout is what both `ask` calls below pick up.
          implicit val t: Timeout = askTimeout
          // The header name match is case-insensitive, but the "Bearer " prefix must match
          // exactly. A token that is blank after trimming counts as no token and resolves to the
          // default language.
          val futureLang: Future[String] = request.headers.find(_.is("authorization")).map(_.value).filter(_.startsWith("Bearer ")).map(_.stripPrefix("Bearer ").trim).filter(_.nonEmpty) match {
            case Some(token) =>
              appContext.sessionManager.ask[hefty.core.session.SessionManager.ValidateResult](ref =>
                hefty.core.session.SessionManager.ValidateSession(token, ref)
              ).flatMap {
                // User settings are looked up by the session's public key, not by the token.
                case hefty.core.session.SessionManager.SessionValid(_, pc) =>
                  appContext.sessionManager.ask[hefty.core.session.SessionManager.GetUserSettingsResult](ref =>
                    hefty.core.session.SessionManager.GetUserSettings(pc.publicKey, ref)
                  ).map {
                    // A missing or empty "language" setting falls back to the configured default.
                    case hefty.core.session.SessionManager.GetUserSettingsSuccess(map) => map.get("language").filter(_.nonEmpty).getOrElse(appContext.i18nService.i18nConfig.defaultLanguage)
                    case hefty.core.session.SessionManager.GetUserSettingsFailure(msg) =>
                      logger.warn("Failed to retrieve user settings for language resolution: {}", msg)
                      appContext.i18nService.i18nConfig.defaultLanguage
                  }
                case hefty.core.session.SessionManager.SessionInvalid => Future.successful(appContext.i18nService.i18nConfig.defaultLanguage)
              }
            case None => Future.successful(appContext.i18nService.i18nConfig.defaultLanguage)
          }

          // Any failure, including an ask timeout, is answered with the default language's
          // translations, never with an error status.
          onComplete(futureLang) {
            case scala.util.Success(language) =>
              logger.debug("Serving translations for bearer-resolved language '{}'", language)
              respond(translationsJson(language, translationsFor(appContext, language)))
            case scala.util.Failure(_) =>
              val language = appContext.i18nService.i18nConfig.defaultLanguage
              logger.debug("Language resolution failed; serving default language '{}'", language)
              respond(translationsJson(language, translationsFor(appContext, language)))
          }
        }
    }
  }

  /**
   * I18n sub-routes below /api/v1/i18n
   */
  private def i18nRoutes(
                          appContext: AppContext
                        )(using actorSystem: ActorSystem[?], ec: ExecutionContext): Route = {
    // `path` must match the whole remaining path. A bare "translations" therefore never reaches
    // the Segment variant, because Segment needs a non-empty segment.
    concat(
      path("languages") {
        languagesRoute(appContext)
      },
      path("translations" / Segment) { language =>
        languageRoute(language, appContext)
      },
      path("translations") {
        translationsRoute(appContext)
      },
      path("prompts" / Segment / Segment) { (language, domain) =>
        promptRoute(language, domain, appContext)
      }
    )
  }
}
