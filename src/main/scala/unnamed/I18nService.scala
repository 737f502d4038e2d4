/*
 * Builds a key-to-text translation map for a language by layering sources in order: the default
 * language's bundled classpath JSON, then its file under dataDir/i18n, then, for a different
 * requested language, that language's bundled and file entries. Each source must be a flat JSON
 * object, and only its string values are kept. A source that is missing, unreadable or malformed
 * adds an empty map and is logged. The language list combines configured languages, the .json file
 * names in the i18n directory and the promptLanguages callback.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.util.Using

class I18nService(val i18nConfig: HeftyConfig.I18n, dataDir: Path, classLoader: ClassLoader, promptLanguages: () => List[String]) extends LazyLogging:

  def loadTranslations(language: String): Map[String, String] =
    // With Map ++ the right-hand side wins on duplicate keys, so a data-dir file overrides the
    // bundled resource for the same language.
    val merged = loadBundledTranslations(i18nConfig.defaultLanguage) ++ loadFileTranslations(i18nConfig.defaultLanguage)
    val result = if language == i18nConfig.defaultLanguage then merged
    else merged ++ loadBundledTranslations(language) ++ loadFileTranslations(language)
    logger.debug(s"Loaded translations for '$language': ${result.size} keys")
    result

  def getDefaultLanguage: String = i18nConfig.defaultLanguage

  def getLanguages: List[String] =
    (getAvailableLanguages ++ scanLanguageFiles() ++ promptLanguages()).distinct.sorted

  private def getAvailableLanguages: List[String] = i18nConfig.availableLanguages

  private def scanLanguageFiles(): List[String] =
    val i18nDir = dataDir.resolve("i18n")
    // Returning early avoids the exception Files.list throws for a missing directory.
    if !Files.isDirectory(i18nDir) then return List.empty
    Using.resource(Files.list(i18nDir)): stream =>
      import scala.jdk.CollectionConverters.*
      stream.iterator.asScala
        .map(_.getFileName.toString)
        .filter(_.endsWith(".json"))
        .map(_.stripSuffix(".json"))
        .toList
        .sorted

  private def loadFileTranslations(language: String): Map[String, String] =
    val i18nDir = dataDir.resolve("i18n")
    val file = i18nDir.resolve(s"$language.json")
    // A code such as "../x" normalizes to a path outside i18nDir and is rejected before any file
    // access.
    if !file.normalize().startsWith(i18nDir.normalize()) then
      logger.warn(s"Invalid language code '$language': resolved path escapes i18n directory")
      return Map.empty
    if !Files.exists(file) then return Map.empty
    try
      val content = Files.readString(file)
      io.circe.parser.parse(content) match
        case Right(json) =>
          json.asObject match
            case Some(obj) => parseTranslations(obj, language)
            case None =>
              logger.warn(s"Translation file for '$language' is not a JSON object: $file")
              Map.empty
        case Left(err) =>
          logger.warn(s"Failed to parse translation file for '$language': ${err.getMessage}")
          Map.empty
    catch
      // Catches I/O and decoding failures from readString. JSON syntax errors arrive as Left
      // instead.
      case e: Exception =>
        logger.warn(s"Failed to read translation file for '$language': ${e.getMessage}")
        Map.empty

  private def loadBundledTranslations(language: String): Map[String, String] =
    if !PromptRegistry.isSafeToken(language) then
      logger.debug(s"Ignoring unsafe token '$language' in a bundled translation lookup")
      return Map.empty
    val resourcePath = s"i18n/$language.json"
    val stream = classLoader.getResourceAsStream(resourcePath)
    if stream == null then
      // Only a missing default-language resource is logged. Other languages fall back silently.
      if language == i18nConfig.defaultLanguage then
        logger.error(s"Bundled classpath resource i18n/$language.json not found")
      Map.empty
    else
      Using.resource(stream): input =>
        val content = new String(input.readAllBytes(), StandardCharsets.UTF_8)
        io.circe.parser.parse(content) match
          case Right(json) =>
            json.asObject match
              case Some(obj) => parseTranslations(obj, language)
              case None =>
                logger.error(s"Bundled translation resource i18n/$language.json is not a JSON object")
                Map.empty
          case Left(err) =>
            logger.error(s"Failed to parse bundled translation resource i18n/$language.json: ${err.getMessage}")
            Map.empty

  private def parseTranslations(obj: io.circe.JsonObject, language: String): Map[String, String] =
    // Numbers, booleans, nulls, arrays and nested objects are dropped with a warning rather than
    // converted to text.
    obj.toVector.flatMap: (key, json) =>
      if json.isString then Some(key -> json.asString.get)
      else
        logger.warn(s"Non-string value for key '$key' in '$language' translations; skipping")
        None
    .toMap
