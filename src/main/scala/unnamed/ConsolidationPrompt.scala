/*
 * Renders a knowledge-consolidation prompt from catalog fragments. It loads the fragment map for
 * the requested or default language under "knowledge" and renders each entry through
 * consolidateItem, with a type-dependent guidance line as its extra field. It then joins the
 * rendered items with blank lines and fills consolidatePrompt with that text and the entry count.
 * Every template is fetched through PromptRegistry.requireFragment, so the catalog must supply
 * each key this code reaches.
 */
package unnamed

/** Prompt template for consolidating knowledge entries.
  *
  * Templates are read from `PromptRegistry` with language fallback.
  */
object ConsolidationPrompt:

  /** Build a prompt for LLM-based consolidation of knowledge entries. */
  def buildConsolidationPrompt(
      entries: List[ConsolidationItems.ConsolidationItem],
      language: Option[String]
  ): String =
    // An explicit language wins; only None falls back to the catalog's default language.
    val catalog = PromptRegistry.getCatalog
    val fragments = catalog.loadPrompts(
      language.getOrElse(defaultLanguage(catalog)),
      "knowledge"
    )

    // Items are numbered from 1, so the third entry gets index 3; the type match is
    // case-insensitive, so "AntiPattern" picks mitigationLine, while the type placeholder keeps
    // the original casing.
    val itemsText = entries.zipWithIndex
      .map((entry, idx) =>
        // Build type-specific extra field from the matching guidance line
        val typeSpecificInfo = entry.knowledgeType.toLowerCase match
          case "antipattern" =>
            val guidanceLine = PromptRegistry.requireFragment(
              fragments,
              "mitigationLine"
            )
            PromptRegistry.fillPlaceholders(
              guidanceLine,
              Map(
                "value" ->
                  entry.guidance.getOrElse(
                    notAvailableText(fragments)
                  )
              )
            )
          case "entity" =>
            val guidanceLine = PromptRegistry.requireFragment(
              fragments,
              "aliasesLine"
            )
            PromptRegistry.fillPlaceholders(
              guidanceLine,
              Map(
                "value" ->
                  entry.guidance.getOrElse(
                    notAvailableText(fragments)
                  )
              )
            )
          case _ =>
            val guidanceLine = PromptRegistry.requireFragment(
              fragments,
              "guidanceLine"
            )
            PromptRegistry.fillPlaceholders(
              guidanceLine,
              Map(
                "value" ->
                  entry.guidance.getOrElse(
                    notAvailableText(fragments)
                  )
              )
            )

        val template = PromptRegistry.requireFragment(
          fragments,
          "consolidateItem"
        )
        PromptRegistry.fillPlaceholders(
          template,
          Map(
            "index" -> (idx + 1).toString,
            "name" -> entry.name,
            "type" -> entry.knowledgeType,
            "category" -> entry.category,
            "description" -> entry.description,
            "extra" -> typeSpecificInfo
          )
        )
      )
      .mkString("\n\n")

    // With no entries, items is an empty string and count is 0.
    val promptTemplate = PromptRegistry.requireFragment(
      fragments,
      "consolidatePrompt"
    )
    PromptRegistry.fillPlaceholders(
      promptTemplate,
      Map("items" -> itemsText, "count" -> entries.size.toString)
    )

  private def defaultLanguage(catalog: PromptCatalog): String =
    catalog.getDefaultLanguage

  /**
   * Reached only through getOrElse's by-name default, so this fragment is looked up only when an
   * entry lacks guidance.
   */
  private def notAvailableText(fragments: Map[String, String]): String =
    PromptRegistry.requireFragment(fragments, "notAvailableValue")
