package unnamed

import com.typesafe.scalalogging.LazyLogging
import unnamed.HeftyConfig.I18n

/**
 * Tool providing helper methods for loading prompt keys defined in JSON resources, with multi-language support
 * and a default fallback language.
 *
 * Each prompt domain is represented by a separate JSON file named `{domain}.json` — for example `base.json` or
 * `reasoning.json`. Loading follows a three-step priority order (later steps override earlier keys):
 *   1. Bundled classpath resource `prompts/{defaultLanguage}/{domain}.json` (required baseline)
 *   2. optional runtime override `{dataDir}/prompts/{defaultLanguage}/{domain}.json` (optional)
 *   3. For non-default languages the same two-step procedure runs for the language code.
 *
 * Domain files cover the following fixed domains:
 *   - "base"       → `prompts/{lang}/base.json`
 *   - "reasoning"  → `prompts/{lang}/reasoning.json`
 *   - "initiative" → `prompts/{lang}/initiative.json`
 *   - "knowledge"  → `prompts/{lang}/knowledge.json`
 *   - "instrument" → `prompts/{lang}/instrument.json`
 */
object PromptRegistry extends LazyLogging:

    /** The prompt domains supported by the two-file loading scheme. */
    val Domains: List[String] = List("base", "reasoning", "initiative", "knowledge", "instrument")

    /** @return `true` if `s` is non-empty and contains only letters, digits, hyphens, or underscores. */
    def isSafeToken(s: String): Boolean =
        // isLetterOrDigit accepts Unicode letters and digits, not only ASCII. Dots, slashes and
        // backslashes are rejected, so a token can never form ".." or a path separator.
        s.nonEmpty && s.forall(c => c.isLetterOrDigit || c == '-' || c == '_')

    /**
     * Replaces `{{key}}` tokens in `template` with the matching entry from `placeholders`.
     * Tokens whose key is absent from `placeholders` are left unchanged.
     */
    def fillPlaceholders(template: String, placeholders: Map[String, String]): String =
        // Replacement is literal, not regex, and runs once per entry in map iteration order. A
        // value that itself contains "{{other}}" may or may not be filled, depending on that
        // order. Example: "Hi {{name}}" with Map("name" -> "Ann") gives "Hi Ann".
        placeholders.foldLeft(template) { case (acc, (key, value)) =>
            acc.replace(s"{{$key}}", value)
        }

    /**
     * Returns the prompt string for `key` from `prompts`, or throws `IllegalStateException` if
     * the key is absent. Use this for keys that are expected to be present in the bundled
     * classpath resources.
     *
     * @param prompts the assembled prompt map returned by [[PromptCatalog.loadPrompts]]
     * @param key     the prompt key to retrieve
     * @return the prompt fragment text
     * @throws IllegalStateException if the key is not present (never returns null)
     */
    def requireFragment(prompts: Map[String, String], key: String): String =
        prompts.get(key) match
            case Some(value) => value
            // This throws instead of returning a blank, so a missing key fails at the call site
            // rather than producing an incomplete prompt.
            case None =>
                logger.error("Required prompt fragment '{}' not found in the loaded prompt catalog", key)
                throw new IllegalStateException(s"Required prompt fragment '$key' not found in the prompt catalog")

    /**
     * The installed [[PromptCatalog]], if any.
     *
     * When no catalog has been installed, [[getCatalog]] falls back to [[bundledOnlyCatalog]],
     * a lazy singleton built from the classpath-only resource tree with default i18n configuration.
     */
    @volatile var installedCatalog: Option[PromptCatalog] = None

    /**
     * Returns the active [[PromptCatalog]]: the installed one if present, otherwise the lazy
     * [[bundledOnlyCatalog]] built from the classpath-only prompt resources.
     */
    def getCatalog: PromptCatalog =
        // installedCatalog is volatile, so a catalog installed on one thread is seen by the
        // others. The fallback is built only on first use.
        installedCatalog.getOrElse(bundledOnlyCatalog)

    /**
     * A singleton, classpath-only [[PromptCatalog]] backed by a deleted temporary directory,
     * built from the default [[HeftyConfig.I18n]]. Used when no catalog has been installed.
     */
    lazy val bundledOnlyCatalog: PromptCatalog =
        // The temp directory serves only to obtain a unique path. After deletion, readPromptFile
        // finds no file and listLanguages returns an empty list.
        val tempDir = java.nio.file.Files.createTempDirectory("hefty-prompt-catalog")
        // Immediately delete so PromptCatalog.readPromptFile treats it as absent (only bundled resources)
        java.nio.file.Files.delete(tempDir)
        val i18n = I18n()
        // Bundled resources resolve through the class loader that loaded PromptRegistry.
        new PromptCatalog(i18n, tempDir, getClass.getClassLoader)
