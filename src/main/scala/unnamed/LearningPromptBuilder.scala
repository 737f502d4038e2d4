/*
 * Assembles the text of a learning prompt about one finished activity from localized fragments in
 * the prompt catalog, for both successful and failed outcomes. Each optional part (response, known
 * items, cues, NLP analysis) is rendered as its own section, or as an empty string when it has no
 * content. All parts are then placed into the single unified template. The private helper fills
 * one-value fragments.
 */
package unnamed

object LearningPromptBuilder {

  /**
   * Builds the unified learning prompt for both successful and failed outcomes using a single template.
   */
  def buildPrompt(
    activity: Activity,
    outcome: ActivityOutcome,
    context: ReasoningContext,
    trace: String,
    analysis: Option[NlpAnnotations],
    language: Option[String] = None
  ): String = {
    // Fragments come from the "knowledge" group in the requested language, or in the catalog
    // default when no language is given. Every fragment below is looked up in this one map.
    val catalog = PromptRegistry.getCatalog
    val prompts = catalog.loadPrompts(
      language.getOrElse(catalog.getDefaultLanguage),
      "knowledge"
    )

    val input = activity.input.rawText.getOrElse("")
    val outcomeText = if (outcome.success)
      PromptRegistry.requireFragment(prompts, "learningOutcomeSuccessful")
    else
      PromptRegistry.requireFragment(prompts, "learningOutcomeFailed")

    // The activity's own response wins. The outcome's response is used only when the activity has
    // none and it is non-empty; otherwise the response is blank.
    val response = activity.response
      .orElse(if (outcome.response.nonEmpty) Some(outcome.response) else None)
      .getOrElse("")

    // A blank response yields an empty section, so the template gets "" rather than an empty
    // fragment.
    val responseSection = if (response.nonEmpty)
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "learningResponseSection"),
        Map("response" -> response)
      )
    else ""

    val enrichment = context.activity.enrichment.getOrElse(Enrichment.empty)
    // Lists skills, then antipatterns, then entity references. Guidance and mitigation are cut to
    // 80 characters, so a 120-character guidance keeps only its first 80.
    val known = (enrichment.matchedSkills.map(s => s"${s.name}: ${s.guidance.take(80)}") ++
      enrichment.matchedAntipatterns.map(a => s"${a.name}: ${a.mitigation.take(80)}") ++
      enrichment.entityReferences.map(e => s"${e.name} (${e.entityType})"))
    val knownNote = if (known.nonEmpty)
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "learningKnownNote"),
        Map("items" -> known.map(k => s"  - $k").mkString("\n"))
      )
    else ""

    // Cues that start with "Previous reasoning" are dropped. The rest are cut to 200 characters
    // and bulleted one per line.
    val cues = context.pendingCues.filter(c => !c.startsWith("Previous reasoning"))
    val cueSection = if (cues.nonEmpty)
      PromptRegistry.fillPlaceholders(
        PromptRegistry.requireFragment(prompts, "learningCueSection"),
        Map("cues" -> cues.map(c => s"- ${c.take(200)}").mkString("\n"))
      )
    else ""

    // Analysis equal to the empty default contributes no NLP section
    val nlpSection = analysis match {
      case Some(a) if a != NlpAnnotations.getEmpty =>
        val lines = Seq(
          a.language.map { lang =>
            // A confidence of 0.876 renders as "0.88" and is appended directly after the language
            // name.
            val confidence = a.languageConfidence.map(c => renderSection(prompts, "learningConfidencePart", f"$c%.2f")).getOrElse("")
            renderSection(prompts, "learningLanguageLine", s"$lang$confidence")
          }.getOrElse(""),
          if (a.entities.nonEmpty) renderSection(prompts, "learningNamedEntitiesLine", a.entities.map(e => s"${e.text} (${e.entityType})").mkString(", ")) else "",
          if (a.keyPhrases.take(20).nonEmpty) renderSection(prompts, "learningKeyPhrasesLine", a.keyPhrases.take(20).map(k => s"\"$k\"").mkString(", ")) else "",
          if (a.lemmatizedKeywords.take(30).nonEmpty) renderSection(prompts, "learningLemmatizedTermsLine", a.lemmatizedKeywords.take(30).mkString(", ")) else ""
        ).filter(_.nonEmpty).mkString("\n")
        // If every line came out empty, the whole NLP section is omitted.
        if (lines.nonEmpty)
          PromptRegistry.fillPlaceholders(
            PromptRegistry.requireFragment(prompts, "learningNlpAnalysisSection"),
            Map("lines" -> lines)
        ) else ""
      case _ => ""
    }

    // Success asks for skills and failure asks for antipatterns, matching the outcome text chosen
    // above.
    val skillsOrAntipatterns = if (outcome.success)
      PromptRegistry.requireFragment(prompts, "learningSkillsSection")
    else
      PromptRegistry.requireFragment(prompts, "learningAntipatternsSection")

    val unified = PromptRegistry.requireFragment(prompts, "learningUnifiedPrompt")
    PromptRegistry.fillPlaceholders(unified, Map(
      "outcomeType" -> outcomeText,
      "durationMs" -> outcome.durationMs.toString,
      "input" -> input,
      "activityTrace" -> trace,
      "responseSection" -> responseSection,
      "cueSection" -> cueSection,
      "nlpSection" -> nlpSection,
      "knownNote" -> knownNote,
      "skillsOrAntipatterns" -> skillsOrAntipatterns
    ))
  }

  /**
   * Looks up one fragment and fills its single "value" placeholder.
   */
  private def renderSection(prompts: Map[String, String], key: String, value: String): String = {
    PromptRegistry.fillPlaceholders(
      PromptRegistry.requireFragment(prompts, key),
      Map("value" -> value)
    )
  }
}
