/*
 * Builds the system prompt text from language-specific fragments that PromptRegistry loads from
 * its catalog. buildSystemPrompt uses the requested language or the catalog default. It fills
 * optional agent, user, instruction and keyword-catalog fragments by placeholder substitution, and
 * adds search guidance only when the keyword catalog's network lines name a search service. The
 * body fragment then receives these pieces, the runtime context and the caller's instruments list.
 */
package unnamed

import hefty.core.instrument.{InstrumentCategory, InstrumentI18n}

object SystemPromptBuilder {
  /**
   * Compared against lowercased words, so "SearXNG" matches too.
   */
  private val SearchCatalogTokens = Set("search", "searxng")

  private val warmupPrompt = """{"status": "ready"}"""

  /**
   * Returns only the core base fragment in the default language, without agent, user or
   * instruction parts.
   */
  def basePrompt: String = {
    val catalog = PromptRegistry.getCatalog
    PromptRegistry.requireFragment(catalog.loadPrompts(resolveDefaultLanguage(catalog), "base"), "coreSystemPromptBase")
  }

  /**
   * Read afresh on each call; a missing property shows as "unknown", and each pair renders as
   * key=value joined by ", ".
   */
  def runtimeContext: String =
    List(
      "os.name" -> System.getProperty("os.name", "unknown"),
      "os.arch" -> System.getProperty("os.arch", "unknown"),
      "os.version" -> System.getProperty("os.version", "unknown"),
      "user.home" -> System.getProperty("user.home", "unknown"),
      "user.name" -> System.getProperty("user.name", "unknown"),
      "cwd" -> System.getProperty("user.dir", "unknown")
    ).map { case (k, v) => s"$k=$v" }.mkString(", ")

  def buildSystemPrompt(
    instruments: String,
    userName: Option[String],
    userInstructions: Option[String],
    secretsSection: Option[String],
    agentName: Option[String],
    keywordCatalog: Option[String],
    language: Option[String],
  ): String = {
    val catalog = PromptRegistry.getCatalog
    val prompts = catalog.loadPrompts(language.getOrElse(resolveDefaultLanguage(catalog)), "base")
    // Secrets text from the caller replaces the secretsNone fragment.
    val secrets = secretsSection.getOrElse(defaultSecretsSection(prompts))

    // Absent or empty catalog text yields "", which leaves that placeholder blank.
    val keywordSection = keywordCatalog
      .filter(_.nonEmpty)
      .map { text =>
        PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(prompts, "keywordCatalogSection"),
          Map("keywordCatalog" -> text)
        )
      }.getOrElse("")

    // Holds the Network category name translated for the requested language, or its plain name
    // when no translation exists; it is empty when no language is given, so only "[network]" lines
    // count.
    val categories = language
      .map { lang =>
        I18nServiceHolder.getService.loadTranslations(lang)
        .getOrElse(InstrumentI18n.categoryKey(InstrumentCategory.Network), networkCategoryName)
      }
      .toSet
    // For "[network] SearXNG, fetch" the split gives "[network]", "SearXNG" and "fetch"; "searxng"
    // is in the token set, so guidance is added.
    val keywordMentionsSearch = keywordCatalog.exists { text =>
      text.linesIterator
        .filter(line => line.startsWith("[network]") || categories.exists(category => line.startsWith(s"[$category]")))
        .flatMap(_.split("[,\\s]+"))
        .exists(token => SearchCatalogTokens.contains(token.toLowerCase))
    }

    val searchServiceGuidance =
      if (keywordMentionsSearch) PromptRegistry.requireFragment(prompts, "searchServiceGuidance")
      else ""

    val agentPart = agentName
      .filter(_.nonEmpty)
      .map { name =>
        PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(prompts, "agentNamePart"),
          Map("agentName" -> name)
        )
      }.getOrElse("")

    // As with the agent name, an empty string counts as absent.
    val userPart = userName filter(_.nonEmpty) map { name =>
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "userNamePart"),
        Map("userName" -> name)
      )
    } getOrElse("")

    val instructionsPart = userInstructions filter(_.nonEmpty) map { instructions =>
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "instructionsPart"),
        Map("userInstructions" -> instructions)
      )
    } getOrElse("")

    // Parts are joined with no separator, so each fragment must carry its own spacing.
    val coreSystemPrompt =
      PromptRegistry.requireFragment(prompts, "coreSystemPromptBase") +
      agentPart +
      userPart +
      instructionsPart

    PromptRegistry.fillPlaceholders(
      PromptRegistry.requireFragment(prompts, "reasoningSystemPromptBody"),
      Map(
        "coreSystemPrompt" -> coreSystemPrompt,
        "runtimeContext" -> runtimeContext,
        "instrumentsList" -> instruments,
        "searchServiceGuidance" -> searchServiceGuidance,
        "keywordCatalogSection" -> keywordSection,
        "secretsSection" -> secrets
      )
    )
  }

  def getWarmupPrompt: String = warmupPrompt

  private def resolveDefaultLanguage(catalog: PromptCatalog): String =
    catalog.i18nConfig.defaultLanguage

  private def defaultSecretsSection(prompts: Map[String, String]): String =
    PromptRegistry.requireFragment(prompts, "secretsNone")

  private def networkCategoryName: String =
    InstrumentCategory.asString(InstrumentCategory.Network)
}
