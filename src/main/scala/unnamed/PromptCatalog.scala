package unnamed

import com.typesafe.scalalogging.LazyLogging
import unnamed.HeftyConfig.I18n as I18nConfig

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}
import scala.jdk.CollectionConverters.*
import scala.util.Using

/**
 * Loads prompt fragments for a (language, domain) pair.
 *
 * Domain fragments are JSON resources containing key-value pairs of named instruction fragments, for example:
 * ```json
 * {
 *   "thematic-ref-base":        "=== THEMATIC GRAPH – CONSOLIDATED THEMES ===",
 *   "thematic-ref-contributors": "contributors: {{contributors}}"
 * }
 * ```
 * Each prompt domain is represented by one JSON file named `{domain}.json`, for example `base.json` or
 * `reasoning.json`.
 *
 * Loading order per (language, domain):
 *  1. Bundled classpath resource `prompts/{defaultLanguage}/{domain}.json` (required baseline)
 *  2. Optional runtime override `prompts/{defaultLanguage}/{domain}.json` (merged over bundled)
 *  3. For non-default languages: bundled `prompts/{lang}/{domain}.json`; runtime
 *     `prompts/{lang}/{domain}.json` overrides
 *
 * Missing optional override files are valid and silently skipped.
 *
 * @param i18nConfig   Resolved i18n configuration; provides `defaultLanguage`.
 * @param dataDir      The resolved data directory (parent of the `prompts/` sub-directory).
 * @param classLoader  The classloader used to find bundled classpath resources.
 */
class PromptCatalog(
    val i18nConfig: I18nConfig,
    private val dataDir: Path,
    private val classLoader: ClassLoader
) extends LazyLogging:

    final def getDefaultLanguage: String = i18nConfig.defaultLanguage

    /**
     * Loads all prompt fragments for the given language and domain.
     *
     * Assembly order: base → runtime override (if present).
     * For non-default languages the default-language layers are applied first as fallback.
     *
     * @param language  Language code, for example `"en"`.
     * @param domain    Prompt domain, for example `"base"` for `base.json`.
     * @return Assembled map of prompt key → fragment text.
     *         Values may contain `{{placeholder}}` tokens to be filled by the caller.
     */
    final def loadPrompts(language: String, domain: String): Map[String, String] =
        // Map `++` lets the right-hand map win on duplicate keys, so a runtime override replaces
        // bundled text key by key while keys that exist only in the bundle survive.
        val base = i18nConfig.defaultLanguage
        // Step 1+2: default-language base (bundled required + optional runtime override)
        val baseJson = loadBundledPrompts(base, domain) ++
            readPromptFile(base, domain).getOrElse(Map.empty)

        // The default language stops after its two layers and never looks up a language-specific
        // file.
        if language == base then
            logger.debug("Loaded prompt domain '{}' for '{}': {} keys", domain, language, baseJson.size)
            baseJson
        else
            // Non-default language: default-language fallback → bundled language keys → runtime language file
            val langBundledJson = loadBundledPrompts(language, domain)
            // There are four layers, and each one overrides the previous: default bundled, default
            // runtime, language bundled, language runtime. For example, a key present only in the
            // default bundle is kept, while a key also present in the language bundle takes the
            // language text.
            val fallback = baseJson ++ langBundledJson
            val langJson = fallback ++
                readPromptFile(language, domain).getOrElse(Map.empty)
            logger.debug("Loaded prompt domain '{}' for '{}': {} keys", domain, language, langJson.size)
            langJson

    /**
     * Returns all language codes for which at least one prompt domain file exists
     * as a runtime override on disk under `prompts/`.
     *
     * @return Distinct, sorted list of language codes.
     */
    final def listLanguages: List[String] =
        // Only the runtime data directory is scanned, so languages that exist only as bundled
        // classpath resources are never listed.
        val promptsDir = dataDir.resolve("prompts")
        // A missing prompts directory, such as the bundled-only catalog's deleted temp path,
        // yields an empty list instead of an exception from Files.list.
        if !Files.isDirectory(promptsDir) then List.empty
        else
            val domains = PromptRegistry.Domains
            // languages from runtime override directories
            val runtimeLangs = Using.resource(Files.list(promptsDir)) { stream =>
                stream.iterator().asScala
                    .filter(Files.isDirectory(_))
                    .map(_.getFileName.toString)
                    .filter(dir =>
                        domains.exists(domain =>
                            Files.exists(promptsDir.resolve(dir).resolve(s"$domain.json"))))
                    .toList
            }
            runtimeLangs.distinct.sorted

    // ------------------------------------------------------------------
    //  Private helpers
    // ------------------------------------------------------------------

    /** Reads and parses `{promptsDir}/{language}/{domain}.json` from the runtime data directory. */
    private def readPromptFile(language: String, domain: String): Option[Map[String, String]] =
        val promptsDir = dataDir.resolve("prompts")
        val resolved = promptsDir.resolve(language).resolve(s"$domain.json")
        // Guard against path traversal attempts via a crafted `language` or `domain` value.
        if !resolved.normalize().startsWith(promptsDir.normalize()) then
            logger.warn(
                "Invalid language '{}' for prompt domain '{}': resolved path escapes the prompts directory",
                language,
                domain)
            // None marks a rejected or unreadable file, and Some(empty) marks an absent one.
            // loadPrompts treats both as an empty layer.
            None
        else if !Files.exists(resolved) then Some(Map.empty) // absent optional file is OK
        else
            try
                // Files.readString decodes as UTF-8 and throws on malformed bytes. The catch below
                // turns that into a skipped layer.
                val content = Files.readString(resolved)
                io.circe.parser.parse(content) match
                    case Right(json) =>
                        json.asObject match
                            case Some(obj) => Some(parsePromptObject(obj, language, domain))
                            case None =>
                                logger.warn(
                                    "Prompt file for '{}'/'{}' is not a JSON object: {}",
                                    language, domain, resolved)
                                None
                    case Left(err) =>
                        logger.warn("Failed to parse prompt file for '{}'/'{}': {}", language, domain, err.getMessage)
                        None
            catch
                // Any read failure only logs and drops this override layer, and the bundled layers
                // still load.
                case e: Exception =>
                    logger.warn("Failed to read prompt file for '{}'/'{}': {}", language, domain, e.getMessage)
                    None

    /**
     * Loads the bundled classpath resource `prompts/{language}/{domain}.json`.
     * Bundled default-language prompt resources are required and must be present in the classpath.
     */
    private def loadBundledPrompts(language: String, domain: String): Map[String, String] =
        // The classpath path is built by string interpolation, so the tokens are checked here
        // instead of normalized. An empty or dotted code yields an empty map.
        if !PromptRegistry.isSafeToken(language) || !PromptRegistry.isSafeToken(domain) then
            logger.debug("Ignoring unsafe token '{}/{}' in a bundled prompt lookup", language, domain)
            Map.empty
        else
            val resourcePath = s"prompts/$language/$domain.json"
            // getResourceAsStream returns null for a missing resource, and Option turns that into
            // the None cases below.
            val resourceStream = Option(classLoader.getResourceAsStream(resourcePath))
            resourceStream match
                case Some(stream) =>
                    // readAllBytes is not inside a try, so an I/O error while reading the resource
                    // propagates to the caller after the stream is closed.
                    Using.resource(stream) { in =>
                        val content = String(in.readAllBytes(), StandardCharsets.UTF_8)
                        io.circe.parser.parse(content) match
                            case Right(json) =>
                                json.asObject match
                                    case Some(obj) => parsePromptObject(obj, language, domain)
                                    case None =>
                                        logger.error(
                                            "Bundled prompt resource prompts/{}/{}.json is not a JSON object",
                                            language, domain)
                                        Map.empty
                            case Left(err) =>
                                logger.error(
                                    "Failed to parse bundled prompt resource prompts/{}/{}.json: {}",
                                    language, domain, err.getMessage)
                                Map.empty
                    }
                // A missing default-language bundle is logged as an error but still returns an
                // empty map rather than throwing. Missing bundles for other languages return empty
                // without logging.
                case None if language == i18nConfig.defaultLanguage =>
                    logger.error("Bundled classpath resource prompts/{}/{}.json not found", language, domain)
                    Map.empty
                case None =>
                    Map.empty

    /** Converts a circe [[io.circe.JsonObject]] to a `Map[String, String]`, skipping non-string values. */
    private def parsePromptObject(
        obj: io.circe.JsonObject,
        language: String,
        domain: String
    ): Map[String, String] =
        obj.toVector.flatMap { case (key, json) =>
            // The get cannot fail because isString was checked first. Numbers, booleans, nulls,
            // arrays and nested objects are all dropped.
            if json.isString then Some(key -> json.asString.get)
            else
                logger.warn(
                    "Non-string value for key '{}' in '{}'/'{}' prompts; skipping", key, language, domain)
                None
        }.toMap
