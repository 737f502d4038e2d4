/*
 * Turns a finished activity and its outcome into candidate skills, antipatterns and entities with
 * one structured LLM extraction. handleAsync renders each reasoning loop as text, optionally runs
 * the NLP service over the input plus that text, builds the prompt and calls the cognition
 * provider. buildResult then converts the typed response, mapping keywords to lemmas taken from
 * the NLP analysis and checking entity types against NER matches. A failed extraction becomes an
 * empty result that still carries usage for the lost attempts.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import hefty.core.cognition.CognitionProvider
import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}

/**
 * Analyzes activities to extract learnings (skills, antipatterns, and entities) in a single LLM call.
 *
 * @param nlpService Optional NLP service. When available, its analysis enriches the extraction
 *                   prompt and is used to normalize keywords to base forms.
 */
class LearningAnalyzer(
  cognitionProvider: CognitionProvider,
  nlpService: Option[ModelLoader]
) extends LazyLogging
  with AsyncHandler {

  import LearningPromptBuilder._

  /**
   * A failed extractJson future is recovered into AnalyzedLearnings.empty, with llmUsage taken
   * from ProviderFailureClassifier.describeLostAttempts, so callers get an empty result rather
   * than a failed Future.
   */
  override def handleAsync(
    activity: Activity,
    outcome: ActivityOutcome,
    context: ReasoningContext
  )(
    implicit
    ec: ExecutionContext
  ): Future[AnalyzedLearnings] = {
    // Taken before rendering and NLP analysis, so the duration logged in buildResult covers the
    // whole pipeline, LLM call included.
    val startTime = System.currentTimeMillis()
    val totalActions = activity.reasoningLoops.map(_.executedActions.size).sum
    
    logger.debug(s"Analyzing activity for learnings - actions=$totalActions, success=${outcome.success}")

    // With no loops a fixed placeholder is used, so the NLP input and the prompt always have a
    // loop section.
    val loopSummaries = if (activity.reasoningLoops.isEmpty) {
      "No reasoning loops recorded."
    } else {
      activity.reasoningLoops.map(renderLoop).mkString("\n\n")
    }

    // A missing service and an analysis that returns no value both give None, which turns off
    // keyword normalization and NER-based entity typing in buildResult; missing raw input text
    // contributes an empty string.
    val analysis = nlpService.flatMap { nlp =>
      nlp.analyze(s"${activity.input.rawText.getOrElse("")}\n$loopSummaries", nlp.getVersion).toOption
    }.map(NlpAnnotations.fromDocument)
    val prompt = ActivityContext.withActivityId(activity.id) {
      logger.debug(s"Rendering unified learning prompt in agent language '${context.agentLanguage.getOrElse("<default>")}' (default '${PromptRegistry.getCatalog.getDefaultLanguage}')")
      buildPrompt(activity, outcome, context, loopSummaries, analysis, context.agentLanguage)
    }
    cognitionProvider.extractJson[UnifiedLearningsResponse](prompt, activity.id).map { case (response, stats) =>
      ActivityContext.withActivityId(activity.id) {
        buildResult(analysis, response, startTime, stats)
      }
    }.recover { case e =>
      ActivityContext.withActivityId(activity.id) {
        logger.warn(s"Failed to extract learnings from LLM: ${e.getMessage}")
      }
      AnalyzedLearnings.empty.copy(
        llmUsage = ProviderFailureClassifier.describeLostAttempts(e)
      )
    }
  }

  private def buildResult(
    analysis: Option[NlpAnnotations],
    response: UnifiedLearningsResponse,
    startTime: Long,
    stats: Option[UsageStats]
  ): AnalyzedLearnings = {
    // With no analysis this map is empty, and normalizeKeywords then returns every keyword list
    // unchanged.
    val keywordToLemma = analysis.map(lowercaseMap).getOrElse(Map.empty[String, String])
    val language = analysis.flatMap(_.language)

    val skills = response.skills.map { s =>
      CandidateSkill(
        name = s.name, description = s.description, category = s.category,
        triggerConditions = s.triggerConditions, keywords = s.keywords,
        guidance = s.guidance, requiredInstruments = s.requiredInstruments
      ).copy(
        keywords = normalizeKeywords(s.keywords, keywordToLemma),
        sourceLanguage = language
      )
    }
    val antipatterns = response.antipatterns.map { p =>
      // Matching ignores case, and any unrecognised label (for example "moderate") falls back to
      // Medium.
      val severity = p.severity.toLowerCase match {
        case "low" => AntipatternSeverity.Low
        case "high" => AntipatternSeverity.High
        case "critical" => AntipatternSeverity.Critical
        case _ => AntipatternSeverity.Medium
      }
      CandidateAntipattern(
        name = p.name, description = p.description, category = p.category,
        indicators = p.indicators, keywords = p.keywords,
        consequence = p.consequence, mitigation = p.mitigation,
        severity = severity
      ).copy(
        keywords = normalizeKeywords(p.keywords, keywordToLemma),
        sourceLanguage = language
      )
    }
    val entities = response.entities.map { r =>
      val created = CandidateEntity(
        name = r.name,
        description = r.description,
        entityType = r.entityType,
        aliases = r.aliases,
        relatedActionIndices = r.relatedActionIndices
      )
      // NER matches an entity when its text equals the LLM name ignoring case. For example, an LLM
      // type that parses as some other type, say Concept, for a name NER labels as a person
      // becomes the Person label. An LLM type that does not parse, or an NER type outside the
      // three listed, keeps the LLM string.
      val resolvedEntityType = analysis match {
        case None => r.entityType
        case Some(nlp) =>
          val matchingEntity = nlp.entities.find(_.text.equalsIgnoreCase(r.name))
          matchingEntity match {
            case None => r.entityType
            case Some(nerEntity) =>
              val nerType = EntityType.fromLabel(nerEntity.entityType)
              val llmSpecificType = EntityType.parseOption(r.entityType)
              // A Person/Organization/Location found by NER replaces a differing LLM type
              if (Set[EntityType](EntityType.Person, EntityType.Organization, EntityType.Location).contains(nerType)
                && llmSpecificType.exists(_ != nerType)) {
                EntityType.toLabel(nerType)
              } else {
                r.entityType
              }
          }
      }
        
      // nerEntityType repeats the same name lookup, so the raw NER label is recorded even when the
      // LLM type was kept.
      created.copy(
        entityType = resolvedEntityType,
        sourceLanguage = language,
        nerEntityType = analysis.flatMap(_.entities.find(_.text.equalsIgnoreCase(r.name))).map(_.entityType)
      )
    }
    val result = AnalyzedLearnings(
      skills = skills, 
      antipatterns = antipatterns, 
      entities = entities, 
      llmUsage = stats
    )
    val duration = System.currentTimeMillis() - startTime
    
    logger.debug(s"Learning analysis complete - duration=${duration}ms, skills=${result.skills.size}, antipatterns=${result.antipatterns.size}, entities=${result.entities.size}, llmTokens=${stats.map(tokenCount).getOrElse(0)}")
    
    result
  }

  /**
   * Sum of prompt and generated token counts; used only for the completion log, where missing
   * stats show as 0.
   */
  private def tokenCount(stats: UsageStats) = {
    stats.promptEvalCount + stats.evalCount
  }

  /**
   * Maps each lowercased raw token to a lemma: an exact case-insensitive match,
   * else a lemma sharing a three-letter prefix, else the token itself.
   */
  private def lowercaseMap(nlp: NlpAnnotations): Map[String, String] = {
    // find on a Set follows the set's own iteration order, so when several lemmas share a prefix
    // with a token, the one chosen is not tied to the list order.
    val validLemmas = nlp.lemmatizedKeywords.toSet
    nlp.rawTokens.map { token =>
      val lower = token.toLowerCase
      val lemma = validLemmas
        .find(_.equalsIgnoreCase(lower))
        .orElse(validLemmas.find(w => matchesPrefix(lower, w)))
      lower -> lemma.getOrElse(lower)
    }.toMap
  }

  private def matchesPrefix(token: String, lemma: String) = {
    // Only tokens and lemmas of three or more letters count, and an identical-case pair is skipped because
    // the exact match above already covers it. For example, "running" and "run" match on the
    // shared "run" prefix.
    token != lemma && token.length >= 3 && lemma.length >= 3 && (token.startsWith(lemma.take(3)) || lemma.startsWith(token.take(3)))
  }

  /** Normalize keywords through the token→lemma map. Drops excluded keywords. */
  private def normalizeKeywords(keywords: List[String], keywordToLemma: Map[String, String]): List[String] = {
    // This early return also skips the stop-word filter and deduplication, so without NLP data
    // keywords pass through exactly as the LLM gave them.
    if (keywordToLemma.isEmpty || keywords.isEmpty) {
      return keywords
    }
    
    keywords
      .map { keyword =>
        // Multi-word keywords are split on whitespace and each word is lowercased and mapped. With
        // running→run and tests→test, "Running Tests" becomes "run test". The stop-word check
        // applies to the whole phrase, and distinct collapses keywords that map to the same text.
        keyword.split("\\s+")
          .map(word => keywordToLemma.getOrElse(word.toLowerCase, word.toLowerCase))
          .mkString(" ")
      }
      .filter(k => !FtsIndex.getStopWords.contains(k.toLowerCase))
      .distinct
  }

  /**
   * Each loop gets a heading and up to 300 characters of reasoning, then failed actions in detail
   * before successful ones in brief form.
   */
  private def renderLoop(loop: ReasoningLoop): String = {
    val sb = new StringBuilder()
    sb.append(s"## Loop ${loop.loopNumber}\n")
    sb.append(s"${loop.reasoning.take(300)}")

    // Detailed lines show full parameters, up to 120 characters of rationale, and up to 200
    // characters of stdout or error; the tick or cross follows the success flag, so a successful
    // action with an error message still shows a tick here.
    def appendDetailedLine(action: ExecutedActionInfo) = {
      val paramsStr = action.params.map(formatParams).getOrElse("")
      val rationaleStr = action.rationale.map(r => s" — ${r.take(120)}").getOrElse("")
      val outcome = if (action.success) s"✓ ${action.stdoutPreview.map(_.take(200)).getOrElse("ok")}"
      else s"✗ ${action.error.map(_.take(200)).getOrElse("failed")}"
      sb.append(s"  ${action.instrument}$paramsStr$rationaleStr → $outcome\n")
    }

    // Brief lines list only parameter names; non-object params or an empty object add nothing.
    def appendBriefLine(action: ExecutedActionInfo) = {
      val paramsStr = action.params.flatMap(keysOf).map(s =>
        if (s.nonEmpty) s"($s)" else ""
      ).getOrElse("")
      val outcome = if (action.success) s"ok"
      else s"✗ ${action.error.map(_.take(100)).getOrElse("failed")}"
      sb.append(s"  ${action.instrument}$paramsStr → $outcome\n")
    }

    if (loop.executedActions.nonEmpty) {
      // Failed actions and actions reporting an error are rendered in detail, clean ones briefly
      val (failures, successes) = loop.executedActions.partition(action => !action.success || action.error.exists(_.trim.nonEmpty))
      sb.append("\nActions:\n")
      failures.foreach(appendDetailedLine)
      successes.foreach(appendBriefLine)
    }
    sb.toString()
  }
  
  /**
   * For an object, string values appear unquoted and other values as compact JSON, each cut to 80
   * characters, so {"path":"a.txt","n":3} renders as (path=a.txt, n=3); any other JSON is cut to
   * 120 characters.
   */
  private def formatParams(json: Json): String = {
    val entries = json.asObject
      .map { obj =>
        obj.toMap.map { case (k, v) =>
          val vStr = v.asString.getOrElse(v.noSpaces).take(80)
          s"$k=$vStr"
        }.mkString(", ")
      }
      .getOrElse(json.noSpaces.take(120))
    s"($entries)"
  }
  
  /**
   * None for anything that is not a JSON object.
   */
  private def keysOf(json: Json): Option[String] = {
    json.asObject.map(_.keys.mkString(", "))
  }
}
