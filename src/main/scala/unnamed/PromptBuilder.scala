package unnamed

import io.circe.Json

/** Builds parameterized prompts from templates.
  *
  * The PromptBuilder handles logic (optional sections, conditional chunks)
  * while the prompt text itself comes from the prompt catalog.
  */
object PromptBuilder {

  /** Load the catalog and return the prompts under its `instrument` sub-map. */
  private def instrumentPrompts(language: Option[String]): Map[String, String] = {
    // The catalog is fetched again on every call, so each prompt build reads the current registry.
    val catalog = PromptRegistry.getCatalog
    catalog.loadPrompts(language.getOrElse(defaultLanguage(catalog)), "instrument")
  }

  /**
   * The catalog's default language serves as the language when the caller gives none.
   */
  private def defaultLanguage(catalog: PromptCatalog): String =
    catalog.getDefaultLanguage

  /** Construct extraction prompt based on provided schema and text.
    *
    * @param schema
    *   Optional JSON schema snippet for the expected output.
    * @param language
    *   Optional language code; the catalog's default language is used when absent.
    */
  def extractionPrompt(
      text: String,
      schema: Option[Json],
      instructions: String,
      focusAreas: Option[String],
      language: Option[String]
  ): String = {
    val prompts = instrumentPrompts(language)

    // The schema fragment is only looked up when a schema is given. An absent schema becomes an
    // empty string, so the placeholder is still filled.
    val schemaBlock = schema.map { s =>
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "extractionSchemaBlock"),
        Map("schema" -> s.spaces2)
      )
    }.getOrElse("")

    // An empty instructions string adds no line at all, rather than a line with blank
    // instructions.
    val instructionsLine =
      if (instructions.nonEmpty)
        PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(prompts, "extractionInstructionsLine"),
          Map("instructions" -> instructions)
        )
      else ""

    val focusBlock = focusAreas.map { f =>
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "extractionFocusBlock"),
        Map("focus" -> f)
      )
    }.getOrElse("")

    val template = PromptRegistry.requireFragment(prompts, "dataExtractionPrompt")
    // Every placeholder key is always passed, with empty strings for omitted sections.
    PromptRegistry.fillPlaceholders(template, Map(
      "text" -> text,
      "schemaBlock" -> schemaBlock,
      "instructionsLine" -> instructionsLine,
      "focusBlock" -> focusBlock
    ))
  }

  /** Build summary prompt. */
  def summaryPrompt(
      text: String,
      maxLength: Int,
      style: String,
      focusAreas: Option[String],
      language: Option[String]
  ): String = {
    val prompts = instrumentPrompts(language)

    // Any style other than "detailed" or "bullets", including unknown or misspelled values, falls
    // back to the brief style.
    val styleSentence = style match {
      case "detailed" => PromptRegistry.requireFragment(prompts, "summaryStyleDetailed")
      case "bullets"  => PromptRegistry.requireFragment(prompts, "summaryStyleBullets")
      case _          => PromptRegistry.requireFragment(prompts, "summaryStyleBrief")
    }

    val focusBlock = focusAreas.map { f =>
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "summaryFocusBlock"),
        Map("focus" -> f)
      )
    }.getOrElse("")

    val template = PromptRegistry.requireFragment(prompts, "textSummaryPrompt")
    PromptRegistry.fillPlaceholders(template, Map(
      "text" -> text,
      "maxLength" -> maxLength.toString,
      "styleSentence" -> styleSentence,
      "focusBlock" -> focusBlock
    ))
  }
}
