/*
 * Builds the text prompts for each stage of an initiative run (goal decomposition, phase framing,
 * activity execution, next-action decisions, verification and synthesis) from templated fragments
 * of the "initiative" prompt catalog. Each render method loads the fragment map for the language
 * once and builds sub-sections from it with the shared helpers. It then fills the stage's
 * top-level template with those sections plus raw values such as goal and counts. Helpers return
 * an empty string when their input is absent, so the matching placeholder collapses instead of
 * leaving an empty heading.
 */
package unnamed

import hefty.core.cognition.InstrumentInfo

import java.time.Instant

/**
 * Builds the initiative engine's prompts from named fragments of the
 * initiative prompt catalog, filling each fragment's placeholders and
 * composing the results into the final prompt strings.
 */
object InitiativePromptBuilder {

  /**
   * Re-exports the activity result type and its companion so this object's signatures can name
   * them without qualification.
   */
  type ActivityResult = ActivityResults.ActivityResult
  val ActivityResult = ActivityResults.ActivityResult

  /**
   * Clock supplied as a function: render methods default to the current instant, and a caller can
   * pass a fixed one to get a reproducible timestamp line.
   */
  type Time = () => Instant

  // ---- Fragment helpers ----

  type Fragments = Map[String, String]

  /**
   * The returned map is passed as v to every helper within one render call, so all sections of a
   * prompt come from the same language's fragments.
   */
  def initiativeVars(language: Option[String]): Fragments =
    val catalog = PromptRegistry.getCatalog
    // When no language is given, the catalog's default language is the load key. Every render
    // call reloads this map rather than caching it.
    catalog.loadPrompts(language.getOrElse(catalog.getDefaultLanguage), "initiative")

  /**
   * Fills the dateTimeNote fragment's dateTime placeholder with the formatted instant; the clock
   * is read once per call.
   */
  def dateTimeSection(v: Fragments)(using now: Time): String =
    PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "dateTimeNote"),
      Map("dateTime" -> PromptAssembler.formatTimestamp(now())))

  /**
   * Returns an empty string for None; fragmentKey selects the wrapper, so decomposition and
   * decision prompts can frame the same description differently.
   */
  def descriptionSection(v: Fragments, description: Option[String], fragmentKey: String): String =
    description.map(d =>
      PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, fragmentKey),
        Map("description" -> d))
    ).getOrElse("")

  /**
   * Joins items with ", ", so List("search", "fetch") fills the instruments placeholder with
   * "search, fetch"; an empty list yields an empty string and skips the fragment.
   */
  def instrumentsList(v: Fragments, fragmentKey: String, items: List[String]): String =
    if (items.isEmpty) "" else
      PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, fragmentKey),
        Map("instruments" -> items.mkString(", ")))

  /**
   * Produces one numbered line per instrument starting at 1, wrapped in the
   * phaseInstrumentsSection fragment; an empty list gives an empty string.
   */
  def phaseInstrumentsSection(v: Fragments, phaseInstruments: List[InstrumentInfo], language: Option[String]): String =
    if (phaseInstruments.nonEmpty) {
      val items = phaseInstruments.zipWithIndex.map { case (info, i) =>
        // Localized parameter descriptions are looked up by the language value. With no
        // language, or no entry for it, describeParameters gets an empty map.
        val paramDescriptions = language.flatMap(info.localizedParamDescriptions.get)
        // A params suffix appears only when the instrument has an input schema and
        // describeParameters returns a value for it.
        val paramInfo = info.inputSchema.flatMap { schema =>
          InstrumentInfoSchema.describeParameters(schema, paramDescriptions.getOrElse(Map.empty))
        }
        val suffix = paramInfo.map(p => s" [params: $p]").getOrElse("")
        // For the first instrument named "fetch" in category "web", this gives "  1. **fetch**
        // (web): <description> [params: ...]"; the two-space indent nests the lines under the
        // section heading.
        s"  ${i + 1}. **${info.name}** (${info.category}): ${info.description}$suffix"
      }.mkString("\n")
      PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "phaseInstrumentsSection"),
        Map("items" -> items))
    } else ""

  // ---- Decomposition ----

  def renderGoalDecompositionPrompt(goal: String, descriptionContext: Option[String], now: Time = () => Instant.now(), language: Option[String]): String =
    val v = initiativeVars(language)
    PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "goalDecompositionPrompt"),
      Map(
        "dateTimeNote" -> dateTimeSection(v)(using now),
        "goal" -> goal,
        "descriptionContext" -> descriptionSection(v, descriptionContext, "decompositionDescriptionContext")
      ))

  // ---- Phase containers ----

  def renderPhasePreamble(index: Int, total: Int, goal: String, initiativePreamble: Option[String], phasePreamble: Option[String], language: Option[String]): String =
    val v = initiativeVars(language)
    // With index 2 and total 5, the index and total placeholders are filled with "2" and "5"
    // alongside the goal.
    val phaseLine = PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "phasePreamble"),
      Map("index" -> index.toString, "total" -> total.toString, "goal" -> goal))
    // Order is initiative preamble, then phase preamble, then the phase line; absent preambles are
    // dropped and the remaining parts are separated by a blank line.
    val parts = initiativePreamble.toList ++ phasePreamble.toList ++ List(phaseLine)
    parts.mkString("\n\n")

  def renderPhaseOutcomeRecord(index: Int, status: String, summary: String, achievements: List[String], language: Option[String]): String =
    val v = initiativeVars(language)
    // Each achievement becomes a "- " bullet line inside the achievements fragment; no
    // achievements leaves that placeholder empty.
    val achievementsText = if (achievements.isEmpty) ""
    else PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "phaseOutcomeAchievements"),
      Map("items" -> achievements.map(a => s"- $a").mkString("\n")))
    PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "phaseOutcomeRecord"),
      Map(
        "index" -> index.toString,
        "status" -> status,
        "summary" -> summary,
        "achievements" -> achievementsText
      ))

  // ---- Activity ----

  def renderAdaptiveActivityPrompt(
    goal: String,
    activityPrompt: String,
    suggestedInstruments: List[String],
    phaseInstruments: List[InstrumentInfo] = List.empty,
    now: Time = () => Instant.now(),
    language: Option[String]
  ): String =
    val v = initiativeVars(language)
    PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "adaptiveActivityPrompt"),
      Map(
        "dateTimeNote" -> dateTimeSection(v)(using now),
        "goal" -> goal,
        "activityPrompt" -> activityPrompt,
        "suggestedInstrumentsHint" -> instrumentsList(v, "suggestedInstrumentsHintAdaptive", suggestedInstruments),
        "phaseInstrumentsSection" -> phaseInstrumentsSection(v, phaseInstruments, language),
        "activityClosingDirective" -> PromptRegistry.requireFragment(v, "activityClosingDirective")
      ))

  // ---- Decision loop ----

  def renderNextActionDecisionPrompt(
    goal: String,
    descriptionContext: Option[String],
    currentStep: Option[String],
    lastActivity: ActivityResult,
    used: Int,
    max: Int,
    now: Time = () => Instant.now(),
    language: Option[String]
  ): String =
    val v = initiativeVars(language)
    // The last activity's summary is cut to its first 500 characters, and its success flag becomes
    // the tag SUCCESS or FAILED.
    val lastActivitySection = PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "lastActivitySection"),
      Map(
        "statusTag" -> (if (lastActivity.success) "SUCCESS" else "FAILED"),
        "description" -> lastActivity.description,
        "summary" -> lastActivity.resultSummary.take(500)
      ))
    // A present step is inserted into the currentStepPresent fragment; with no step, the
    // currentStepAbsent fragment is used as-is, without placeholder filling.
    val currentStepSection = currentStep match
      case Some(step) => PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "currentStepPresent"),
        Map("step" -> step))
      case None => PromptRegistry.requireFragment(v, "currentStepAbsent")
    // Budget values are inserted as plain integers, for example used 3 and max 10 give "3" and
    // "10".
    val budgetNote = PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "budgetNote"),
      Map("used" -> used.toString, "max" -> max.toString))

    PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "nextActionDecisionPrompt"),
      Map(
        "dateTimeNote" -> dateTimeSection(v)(using now),
        "goal" -> goal,
        "descriptionContext" -> descriptionSection(v, descriptionContext, "decisionDescriptionContext"),
        "currentStepSection" -> currentStepSection,
        "lastActivitySection" -> lastActivitySection,
        "budgetNote" -> budgetNote
      ))

  def renderNoProgressCorrective(attempts: List[ActivityResult], language: Option[String]): String = {
    val v = initiativeVars(language)
    // The attempts placeholder gets one numbered line per attempt from summarizeAttempts; an empty
    // list fills it with an empty string.
    PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "noProgressCorrective"),
      Map("attempts" -> summarizeAttempts(attempts)))
  }

  // ---- Verification ----

  def renderGoalVerificationPrompt(
    goal: String,
    descriptionContext: Option[String],
    total: Int,
    successful: Int,
    now: Time = () => Instant.now(),
    language: Option[String]
  ): String =
    val v = initiativeVars(language)
    PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "goalVerificationPrompt"),
      Map(
        "dateTimeNote" -> dateTimeSection(v)(using now),
        "goal" -> goal,
        "descriptionContext" -> descriptionSection(v, descriptionContext, "decisionDescriptionContext"),
        "successfulActivities" -> successful.toString,
        "totalActivities" -> total.toString
      ))

  // ---- Synthesis ----

  def renderOutcomeSynthesisPrompt(goal: String, total: Int, successful: Int, now: Time = () => Instant.now(), language: Option[String]): String =
    val v = initiativeVars(language)
    // Integer percentage truncated toward zero: 2 successes of 3 gives 200 / 3 = 66; a total of 0
    // gives 0 without dividing.
    val successRate = if (total > 0) (successful * 100) / total else 0
    PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "outcomeSynthesisPrompt"),
      Map(
        "dateTimeNote" -> dateTimeSection(v)(using now),
        "goal" -> goal,
        "totalActivities" -> total.toString,
        "successfulActivities" -> successful.toString,
        "successRate" -> successRate.toString,
        "jsonSkeleton" -> PromptRegistry.requireFragment(v, "synthesisJsonSkeleton")
      ))

  // ---- Initiative synthesis ----

  def renderInitiativeOutcomeSynthesisPrompt(goal: String, totalPhases: Int, now: Time = () => Instant.now(), language: Option[String]): String =
    val v = initiativeVars(language)
    PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(v, "initiativeOutcomeSynthesisPrompt"),
      Map(
        "dateTimeNote" -> dateTimeSection(v)(using now),
        "goal" -> goal,
        "totalPhases" -> totalPhases.toString,
        "jsonSkeleton" -> PromptRegistry.requireFragment(v, "synthesisJsonSkeleton")
      ))

  /**
   * Numbers the attempts from 1 and marks each with a check or cross by its success flag, keeping
   * only the first 300 characters of its summary, e.g. "2. [✗] fetch page: timeout".
   */
  private def summarizeAttempts(attempts: List[ActivityResult]): String =
    attempts.zipWithIndex.map { case (a, i) =>
      val status = if a.success then "✓" else "✗"
      s"${i + 1}. [$status] ${a.description}: ${a.resultSummary.take(300)}"
    }.mkString("\n")
}
