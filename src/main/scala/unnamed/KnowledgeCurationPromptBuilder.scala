/*
 * Builds the text prompts for the knowledge-curation steps: enriching items, deduplicating a
 * cluster, and refining skills, antipatterns and entities. Each public builder loads one template
 * map through loadTemplates and renders a block per item from named fragments, with placeholder
 * substitution through PromptRegistry. It joins the blocks with blank lines and fills an outer
 * prompt fragment with them. Enrich and dedup leave out empty optional fields. The refine builders
 * write the noneValue fragment for some empty fields and add an NLP-checks section only when some
 * item carries NLP data.
 */
package unnamed

import KnowledgeModels.{EnrichItem, DedupItemInput, DedupClusterInput, RefineSkillInput, RefineAntipatternInput, RefineEntityInput}

object KnowledgeCurationPromptBuilder {

  /**
   * A None language falls back to the catalog's default language. The "knowledge" prompt group is
   * always loaded, and the catalog is fetched again on every call.
   */
  private def loadTemplates(language: Option[String]): Map[String, String] = {
    val catalog = PromptRegistry.getCatalog
    val requestedLanguage = language.getOrElse(defaultLanguage(catalog))
    catalog.loadPrompts(requestedLanguage, "knowledge")
  }

  /**
   * Looks up the fragment under templateKey and substitutes only its "value" placeholder. Every
   * single-value line in this object goes through here, so those fragments must use that
   * placeholder name to show the value.
   */
  private def renderLine(
      templates: Map[String, String],
      templateKey: String,
      value: String
  ): String =
    PromptRegistry.fillPlaceholders(
      PromptRegistry.requireFragment(templates, templateKey),
      Map("value" -> value)
    )

  /**
   * Comma-joins a non-empty list, so List("a", "b") gives "a, b". An empty list gives the
   * noneValue fragment text instead of an empty string.
   */
  private def joinOrNone(templates: Map[String, String], values: List[String]): String =
    if (values.nonEmpty) {
      values.mkString(", ")
    } else {
      PromptRegistry.requireFragment(templates, "noneValue")
    }

  /**
   * Appends to the caller's buffer in place, in the fixed order key phrases, lemma status,
   * density, entity mentions. Each line is skipped when its list is empty or its option is None.
   * The skill and antipattern refine builders share it.
   */
  private def appendNlpLines(
      templates: Map[String, String],
      lines: scala.collection.mutable.ListBuffer[String],
      nlpKeyPhrases: List[String],
      nlpEntities: List[String],
      nlpLemmaStatus: Option[String],
      nlpContentDensity: Option[Double]
  ): Unit = {
    if (nlpKeyPhrases.nonEmpty) {
      lines += renderLine(templates, "refineNlpKeyPhrasesLine", nlpKeyPhrases.mkString(", "))
    }
    nlpLemmaStatus.foreach(status => lines += renderLine(templates, "nlpLemmaStatusLine", status))
    // The density uses Double.toString, so 0.5 renders as "0.5".
    nlpContentDensity.foreach(density => lines += renderLine(templates, "nlpContentDensityLine", density.toString))
    if (nlpEntities.nonEmpty) {
      lines += renderLine(templates, "refineNlpEntityMentionsLine", nlpEntities.mkString(", "))
    }
  }

  private def defaultLanguage(catalog: PromptCatalog): String =
    catalog.getDefaultLanguage

  /**
   * Items are numbered from 1 through idx + 1, and each block's detail lines are joined with
   * single newlines. Trigger conditions and indicators are joined with "; ", NLP lists with ", ".
   * An empty items list fills the enrichPrompt fragment with an empty items value.
   */
  def buildEnrichPrompt(items: List[EnrichItem], language: Option[String]): String = {
    val templates = loadTemplates(language)
    val itemBlocks = items.zipWithIndex
      .map { case (item, idx) =>
        val parts = scala.collection.mutable.ListBuffer[String]()
        parts += renderLine(templates, "descriptionLine", item.description)
        item.guidance.foreach { guidance =>
          val key =
            // An exact, case-sensitive comparison on the item's own type. Any value other than
            // "antipattern" labels the guidance with guidanceLine.
            if (item.knowledgeType == "antipattern") "mitigationLine"
            else "guidanceLine"
          parts += renderLine(templates, key, guidance)
        }
        if (item.triggerConditions.nonEmpty) {
          parts += renderLine(templates, "triggerConditionsLine", item.triggerConditions.mkString("; "))
        }
        if (item.indicators.nonEmpty) {
          parts += renderLine(templates, "indicatorsLine", item.indicators.mkString("; "))
        }
        if (item.nlpKeyPhrases.nonEmpty) {
          parts += renderLine(templates, "enrichNlpKeyPhrasesLine", item.nlpKeyPhrases.mkString(", "))
        }
        if (item.nlpEntities.nonEmpty) {
          parts += renderLine(templates, "enrichNlpEntityMentionsLine", item.nlpEntities.mkString(", "))
        }
        PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(templates, "enrichItem"),
          Map(
            "index" -> (idx + 1).toString,
            "name" -> item.name,
            "id" -> item.id,
            "type" -> item.knowledgeType,
            "parts" -> parts.mkString("\n")
          )
        )
      }
      .mkString("\n\n")

    PromptRegistry.fillPlaceholders(
      PromptRegistry.requireFragment(templates, "enrichPrompt"),
      Map("items" -> itemBlocks)
    )
  }

  /**
   * Name, id, description and usage count are always written; every other field appears only when
   * non-empty. Unlike enrich, the mitigation-or-guidance choice uses the cluster's knowledgeType,
   * so every member of one cluster gets the same label.
   */
  private def buildDedupItem(
      templates: Map[String, String],
      request: DedupClusterInput,
      item: DedupItemInput,
      label: String
  ): String = {
    val lines = scala.collection.mutable.ListBuffer[String]()
    lines += renderLine(templates, "nameLine", item.name)
    lines += renderLine(templates, "idLine", item.id)
    lines += renderLine(templates, "descriptionLine", item.description)
    item.guidance.foreach { guidance =>
      val key =
        if (request.knowledgeType == "antipattern") "mitigationLine"
        else "guidanceLine"
      lines += renderLine(templates, key, guidance)
    }
    if (item.keywords.nonEmpty) lines += renderLine(templates, "keywordsLine", item.keywords.mkString(", "))
    if (item.triggerConditions.nonEmpty) lines += renderLine(templates, "triggerConditionsLine", item.triggerConditions.mkString("; "))
    if (item.indicators.nonEmpty) lines += renderLine(templates, "indicatorsLine", item.indicators.mkString("; "))
    if (item.aliases.nonEmpty) lines += renderLine(templates, "aliasesLine", item.aliases.mkString(", "))
    lines += renderLine(templates, "usageCountLine", item.usageCount.toString)
    if (item.lemmaOverlap.nonEmpty) lines += renderLine(templates, "lemmaOverlapLine", item.lemmaOverlap.mkString(", "))
    if (item.nerEntities.nonEmpty) lines += renderLine(templates, "nerEntitiesLine", item.nerEntities.mkString(", "))

    PromptRegistry.fillPlaceholders(
      PromptRegistry.requireFragment(templates, "dedupItem"),
      Map(
        "label" -> label,
        "parts" -> lines.mkString("\n")
      )
    )
  }

  /**
   * The primary item gets the fixed dedupPrimaryLabel fragment. Secondaries get
   * dedupSecondaryLabel numbered from 1 in their list order, independent of the primary.
   */
  def buildDedupPrompt(request: DedupClusterInput, language: Option[String]): String = {
    val templates = loadTemplates(language)
    val primaryBlock = buildDedupItem(
      templates,
      request,
      request.primary,
      PromptRegistry.requireFragment(templates, "dedupPrimaryLabel")
    )

    val secondaryBlocks = request.secondaries.zipWithIndex
      .map { case (item, idx) =>
        val secondaryLabel = PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(templates, "dedupSecondaryLabel"),
          Map("index" -> (idx + 1).toString)
        )
        buildDedupItem(
          templates,
          request,
          item,
          secondaryLabel
        )
      }
      .mkString("\n\n")

    // The NLP analysis section is built only when there are shared lemmas or a similarity value.
    // Otherwise the nlpAnalysis placeholder is filled with an empty string.
    val nlpAnalysisBlock =
      if (request.sharedLemmas.nonEmpty || request.nlpSimilarity.nonEmpty) {
        val nlpLines = scala.collection.mutable.ListBuffer[String]()
        request.nlpSimilarity.foreach { sim =>
          // Scales the similarity by 100 and rounds it to a whole number with Math.round, so 0.874
          // becomes 87.4 and renders as "87".
          nlpLines += renderLine(templates, "dedupNlpSimilarityLine", Math.round(sim * 100).toString)
        }
        if (request.sharedLemmas.nonEmpty) {
          nlpLines += renderLine(templates, "dedupSharedLemmasLine", request.sharedLemmas.mkString(", "))
        }
        // Appended last and unconditionally, so a built section always ends with the guidance
        // fragment, even when only one of the two inputs was present.
        nlpLines += PromptRegistry.requireFragment(templates, "dedupNlpGuidanceLine")

        PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(templates, "dedupNlpAnalysisSection"),
          Map("lines" -> nlpLines.mkString("\n"))
        )
      } else {
        ""
      }

    PromptRegistry.fillPlaceholders(
      PromptRegistry.requireFragment(templates, "dedupPrompt"),
      Map(
        "type" -> request.knowledgeType,
        "primary" -> primaryBlock,
        "secondaries" -> secondaryBlocks,
        "nlpAnalysis" -> nlpAnalysisBlock
      )
    )
  }

  /**
   * One NLP-checks fragment covers the whole prompt: it is included when at least one skill has
   * any key phrases, lemma status, density or entities. The description, guidance, trigger and
   * keyword lines are always written, so every skill block has the same fixed lines before its
   * optional NLP lines.
   */
  def buildRefineSkillPrompt(skills: List[RefineSkillInput], language: Option[String]): String = {
    val templates = loadTemplates(language)
    val hasNlpData = skills.exists(
      k => k.nlpKeyPhrases.nonEmpty || k.nlpLemmaStatus.isDefined || k.nlpContentDensity.isDefined || k.nlpEntities.nonEmpty
    )
    val nlpChecks = if (hasNlpData) {
      PromptRegistry.requireFragment(templates, "refineSkillsNlpChecks")
    } else {
      ""
    }
    val items = skills.zipWithIndex
      .map { case (skill, idx) =>
        val lines = scala.collection.mutable.ListBuffer[String]()
        lines += PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(templates, "indexedItemHeader"),
          Map(
            "index" -> (idx + 1).toString,
            "name" -> skill.name,
            "id" -> skill.id
          )
        )
        lines += renderLine(templates, "descriptionLine", skill.description)
        lines += renderLine(templates, "guidanceLine", skill.guidance)
        // This inlines the empty check instead of calling joinOrNone because trigger conditions
        // are joined with "; ", while joinOrNone joins with ", ".
        lines += renderLine(
          templates,
          "triggerConditionsLine",
          if (skill.triggerConditions.nonEmpty) {
            skill.triggerConditions.mkString("; ")
          } else {
            PromptRegistry.requireFragment(templates, "noneValue")
          }
        )
        lines += renderLine(templates, "keywordsLine", joinOrNone(templates, skill.keywords))
        appendNlpLines(
          templates,
          lines,
          skill.nlpKeyPhrases,
          skill.nlpEntities,
          skill.nlpLemmaStatus,
          skill.nlpContentDensity
        )
        lines.mkString("\n")
      }
      .mkString("\n\n")

    PromptRegistry.fillPlaceholders(
      PromptRegistry.requireFragment(templates, "refineSkillsPrompt"),
      Map(
        "nlpChecks" -> nlpChecks,
        "items" -> items
      )
    )
  }

  /**
   * Has the same shape as the skill builder, with its own NLP-checks fragment. Empty indicators
   * fall back to noneValue and are otherwise joined with "; ". Mitigation and consequence are
   * plain strings, always rendered.
   */
  def buildRefineAntipatternPrompt(gotchas: List[RefineAntipatternInput], language: Option[String]): String = {
    val templates = loadTemplates(language)
    val hasNlpData = gotchas.exists(
      g => g.nlpKeyPhrases.nonEmpty || g.nlpLemmaStatus.isDefined || g.nlpContentDensity.isDefined || g.nlpEntities.nonEmpty
    )
    val nlpChecks = if (hasNlpData) {
      PromptRegistry.requireFragment(templates, "refineAntipatternsNlpChecks")
    } else {
      ""
    }
    val items = gotchas.zipWithIndex
      .map { case (gotcha, idx) =>
        val lines = scala.collection.mutable.ListBuffer[String]()
        lines += PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(templates, "indexedItemHeader"),
          Map(
            "index" -> (idx + 1).toString,
            "name" -> gotcha.name,
            "id" -> gotcha.id
          )
        )
        lines += renderLine(templates, "descriptionLine", gotcha.description)
        lines += renderLine(
          templates,
          "indicatorsLine",
          if (gotcha.indicators.nonEmpty) {
            gotcha.indicators.mkString("; ")
          } else {
            PromptRegistry.requireFragment(templates, "noneValue")
          }
        )
        lines += renderLine(templates, "mitigationLine", gotcha.mitigation)
        lines += renderLine(templates, "consequenceLine", gotcha.consequence)
        lines += renderLine(templates, "keywordsLine", joinOrNone(templates, gotcha.keywords))
        appendNlpLines(
          templates,
          lines,
          gotcha.nlpKeyPhrases,
          gotcha.nlpEntities,
          gotcha.nlpLemmaStatus,
          gotcha.nlpContentDensity
        )
        lines.mkString("\n")
      }
      .mkString("\n\n")

    PromptRegistry.fillPlaceholders(
      PromptRegistry.requireFragment(templates, "refineAntipatternsPrompt"),
      Map(
        "nlpChecks" -> nlpChecks,
        "items" -> items
      )
    )
  }

  /**
   * The NLP test looks only at key phrases, NER type and entities. Entities carry no lemma status
   * or density, so appendNlpLines is not used and the three NLP lines are written inline.
   */
  def buildRefineEntityPrompt(items: List[RefineEntityInput], language: Option[String]): String = {
    val templates = loadTemplates(language)
    val hasNlpData = items.exists(
      i => i.nlpKeyPhrases.nonEmpty || i.nlpNerType.isDefined || i.nlpEntities.nonEmpty
    )
    val nlpChecks = if (hasNlpData) {
      PromptRegistry.requireFragment(templates, "refineEntitiesNlpChecks")
    } else {
      ""
    }
    val itemBlocks = items.zipWithIndex
      .map { case (item, idx) =>
        // Each (predicate, value) pair is rendered through statementLine, one per line. With no
        // statements the block is the noneValue text prefixed with two spaces.
        val factsBlock = if (item.statements.nonEmpty) {
          item.statements
            .map { case (predicate, value) =>
              PromptRegistry.fillPlaceholders(
                PromptRegistry.requireFragment(templates, "statementLine"),
                Map(
                  "predicate" -> predicate,
                  "value" -> value
                )
              )
            }
            .mkString("\n")
        } else {
          s"  ${PromptRegistry.requireFragment(templates, "noneValue")}"
        }

        val lines = scala.collection.mutable.ListBuffer[String]()
        lines += PromptRegistry.fillPlaceholders(
          PromptRegistry.requireFragment(templates, "indexedItemHeader"),
          Map(
            "index" -> (idx + 1).toString,
            "name" -> item.name,
            "id" -> item.id
          )
        )
        lines += renderLine(templates, "typeLine", item.entityType)
        lines += renderLine(templates, "aliasesLine", joinOrNone(templates, item.aliases))
        // The statements label and the facts block go in as separate lines, so the facts always
        // follow directly under the label, before any NLP lines.
        lines += PromptRegistry.requireFragment(templates, "statementsLabel")
        lines += factsBlock
        if (item.nlpKeyPhrases.nonEmpty) {
          lines += renderLine(templates, "refineNlpKeyPhrasesLine", item.nlpKeyPhrases.mkString(", "))
        }
        // The NER type is written between the key phrases and the entity mentions, matching the
        // slot where lemma status and density go in appendNlpLines.
        item.nlpNerType.foreach { nerType =>
          lines += renderLine(templates, "nlpNerTypeLine", nerType)
        }
        if (item.nlpEntities.nonEmpty) {
          lines += renderLine(templates, "refineNlpEntityMentionsLine", item.nlpEntities.mkString(", "))
        }
        lines.mkString("\n")
      }
      .mkString("\n\n")

    // Fills the outer entity fragment. An empty nlpChecks value leaves that placeholder blank when
    // no item had NLP data.
    PromptRegistry.fillPlaceholders(
      PromptRegistry.requireFragment(templates, "refineEntitiesPrompt"),
      Map(
        "nlpChecks" -> nlpChecks,
        "items" -> itemBlocks
      )
    )
  }
}
