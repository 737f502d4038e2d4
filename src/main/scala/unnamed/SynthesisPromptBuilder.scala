/*
 * Builds skill-synthesis and entity-extraction prompt text from language-specific fragments in the
 * prompt catalog's instrument section. Each public method loads the fragments for the requested
 * language, or for the catalog's default language when none is given. It fills each optional hint
 * fragment with its value, then puts the hints and the sanitized text into a main template. A hint
 * whose option is absent becomes an empty string, so its template placeholder still gets a value.
 */
package unnamed

/** Synthesis-related prompt builders. */
object SynthesisPromptBuilder {

  /** Load the catalog and return the prompts under its `instrument` sub-map. */
  private def instrumentPrompts(language: Option[String]): Map[String, String] = {
    val catalog = PromptRegistry.getCatalog
    // The catalog's default language is read only when no language is given, since getOrElse
    // evaluates its argument lazily.
    catalog.loadPrompts(language.getOrElse(defaultLanguage(catalog)), "instrument")
  }

  private def defaultLanguage(catalog: PromptCatalog): String =
    catalog.getDefaultLanguage

  def skillSynthesisPrompt(
      sanitizedText: String,
      name: Option[String],
      category: Option[String],
      focus: Option[String],
      language: Option[String]
  ): String = {
    val prompts = instrumentPrompts(language)

    // Some(n) fills the synthesisNameHint fragment with n, while None leaves nameHint as an empty
    // string.
    val nameHint = name.map { n =>
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "synthesisNameHint"),
        Map("name" -> n)
      )
    }.getOrElse("")

    val categoryHint = category.map { c =>
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "synthesisCategoryHint"),
        Map("category" -> c)
      )
    }.getOrElse("")

    val focusHint = focus.map { f =>
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "synthesisFocusHint"),
        Map("focus" -> f)
      )
    }.getOrElse("")

    val template = PromptRegistry.requireFragment(prompts, "skillSynthesisPrompt")
    PromptRegistry.fillPlaceholders(template, Map(
      "sanitizedText" -> sanitizedText,
      "nameHint" -> nameHint,
      "categoryHint" -> categoryHint,
      "focusHint" -> focusHint
    ))
  }

  /**
   * This follows the same flow as skillSynthesisPrompt but takes only the focus hint.
   */
  def entityExtractionPrompt(
      sanitizedText: String,
      focus: Option[String],
      language: Option[String]
  ): String = {
    val prompts = instrumentPrompts(language)

    val focusHint = focus.map { f =>
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "entityFocusHint"),
        Map("focus" -> f)
      )
    }.getOrElse("")

    val template = PromptRegistry.requireFragment(prompts, "entityExtractionPrompt")
    PromptRegistry.fillPlaceholders(template, Map(
      "sanitizedText" -> sanitizedText,
      "focusHint" -> focusHint
    ))
  }
}
