package unnamed

import io.circe.parser.parse
import io.circe.Json
import hefty.core.cognition.InstrumentInfo
import hefty.core.instrument.ActionOutputEnvelope

import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.format.TextStyle
import java.time.temporal.ChronoUnit
import java.util.Locale

/** Assembles the LLM prompt from a ReasoningContext and action history, producing conversation messages.
  *
  * Layout:
  * - First call (no actions yet): a single user message with the request, context notes and the
  *   response-language directive.
  * - Later calls: one user message carrying the current request, followed by one assistant message per loop
  *   summarizing that loop's actions in chronological order.
  * - One closing reflection message reporting the results so far and asking for strategic reflection. */
object PromptAssembler {

  export ConfigAndActivity.{Config, ActivityMessages}

  /** Upper bound on how many chars of ONE action's output may be inlined into the prompt. Larger outputs get a
    * bounded preview or a `file_assist` pointer to the plain-text output file. */
  private val MaxFullInclusionChars = 32768

  /** Divisor of `contextTokenLimit` for the per-output inclusion threshold. An output is included verbatim iff
    * `length <= max(1, min(MaxFullInclusionChars, contextTokenLimit / FullInclusionContextShare))` and it fits
    * the shared inline budget. */
  private val FullInclusionContextShare = 8

  /** Upper bound on the cumulative inline-output budget for all actions of one turn. The configured
    * `contextTokenLimit` clamps the effective budget — see [[inlineCharBudget]]. */
  private val MaxTotalInlineChars = 200000

  /** Estimated characters-per-context-token ratio, used to convert `contextTokenLimit` to a char budget. */
  private val CharsPerContextToken = 4

  /** `maxBytes` suggested in pointer blocks for chunked `file_assist` reads of one oversized action output. */
  private val PointerChunkBytes = 131072

  /** Char budgets for thinking blocks echoed per loop, most recent loop first; older loops get none. A stored
    * thinking block over its budget is cut to its tail. */
  private val ThinkingBudgetsByRecency: List[Int] = List(4000, 2000, 1000)

  /** Share of the budget given to the head when a failed action's output is cut to head and tail. */
  private val TruncationHeadShare = 0.65

  def formatInstruments(instruments: List[InstrumentInfo], localeTag: Option[String] = None): String = {
    // Categories are sorted by name. Entries keep their input order within a category, and no
    // category heading is printed.
    val grouped = instruments.groupBy(_.category)
    grouped.toList
      .sortBy(_._1)
      .map { case (category, infos) =>
        val entries = infos.map { info =>
          // Localized parameter descriptions apply only when a locale tag is given and the
          // instrument has an entry for it.
          val localizedDescriptions = localeTag.flatMap(info.localizedParamDescriptions.get)
          val params = info.inputSchema
            .flatMap(InstrumentInfoSchema.describeParameters(_, localizedDescriptions.getOrElse(Map.empty)))
            .map(p => s" | params: $p")
            .getOrElse("")
          s"  - ${info.name}: ${info.description}$params"
        }
        entries.mkString("\n")
      }
      .mkString("\n")
  }

  def formatSecretRefs(secretInfos: List[SecretInfo]): Option[String] =
    // An empty list yields None so the caller can leave the section out entirely.
    if (secretInfos.isEmpty) None
    else {
      val formatted = secretInfos.map { info =>
        val desc = info.description.map(d => s" — $d").getOrElse("")
        s"`{{secret:${info.key}}}`$desc"
      }
      Some(formatted.mkString(", "))
    }

  /** Details for each matched skill: name, guidance, and any conditions or instruments. */
  private def skillsBlock(d: ReasoningContext): String =
    d.activity.enrichment
      .map(_.matchedSkills)
      .filter(_.nonEmpty)
      .map { skills =>
        val lines = skills.map { s =>
          val conditions = if (s.triggerConditions.nonEmpty) s" [when: ${s.triggerConditions.mkString(", ")}]" else ""
          val instruments = if (s.requiredInstruments.nonEmpty) s" [uses: ${s.requiredInstruments.mkString(", ")}]" else ""
          val pin = if (s.pinned) " (pinned by user)" else ""
          s"- ${s.name}$pin: ${s.guidance}$conditions$instruments"
        }
        s"\n**Skills (IMPORTANT - this is your knowledge to optionally use if relevant to the goal)**:\n${lines.mkString("\n")}\n**End of Skills**\n"
      }
      .getOrElse("")

  /** Formats matched antipatterns with mitigations for the prompt context block. */
  private def antipatternsBlock(d: ReasoningContext): String =
    d.activity.enrichment
      .map(_.matchedAntipatterns)
      .filter(_.nonEmpty)
      .map { patterns =>
        val lines = patterns.map { p =>
          val sev      = s"[${p.severity}]"
          // At most three indicators are listed.
          val indicators = if (p.indicators.nonEmpty) s" Signs: ${p.indicators.take(3).mkString("; ")}" else ""
          val consequence = if (p.consequence.nonEmpty) s" Risk: ${p.consequence}" else ""
          val pin      = if (p.pinned) " (pinned by user)" else ""
          s"- $sev ${p.name}$pin: ${p.mitigation}$indicators$consequence"
        }
        s"\n**Avoid (IMPORTANT - this is your knowledge to optionally use if relevant to the goal)**:\n${lines.mkString("\n")}\n**End of Avoid**\n"
      }
      .getOrElse("")

  /** Entity references from enrichment, each with its statements, attached documents and a recall hint. Without
    * entity references, falls back to a comma-separated "Known Entities" line of the referenced entities. */
  private def knownEntitiesBlock(d: ReasoningContext): String = {
    // Missing enrichment is treated as empty, which leads to the empty-string branch.
    val e = d.activity.enrichment.getOrElse(Enrichment.empty)
    if (e.entityReferences.nonEmpty) {
      // The inner e shadows the enrichment value; from here on it is one entity reference.
      val lines = e.entityReferences.map { e =>
        val statements = if (e.statements.nonEmpty) s" — ${e.statements.take(2).mkString("; ")}" else ""
        val pin        = if (e.pinned) " (pinned by user)" else ""
        val docs       = e.documents.map { d =>
          // Example: 1536 bytes renders as 1.5KB.
          val size = f"${d.sizeBytes / 1024.0}%.1fKB"
          s"""\n  📎 "${d.title}" (id: ${d.id}) via ${d.instrument} ($size) — ${d.summary.take(80)}"""
        }.mkString
        val action =
          if (e.documents.nonEmpty) {
            // The recall hint names only the first attached document.
            val docId = e.documents.head.id
            s"""\n  → Use `knowledge` with `command: "recall"` and `documentId: "$docId"` to access full content."""
          } else {
            s"""\n  → Use `knowledge` with `command: "recall"` and `query: "${e.name}"` to search for related data."""
          }
        s"- **${e.name}** (${e.entityType})$pin$statements$docs$action"
      }
      s"\n**Suggested Entities (IMPORTANT - this is your knowledge to optionally use if relevant to the goal)**:\n${lines.mkString("\n")}\n**End of Suggested Entities**\n"
    } else if (e.referencedEntities.nonEmpty) {
      s"\n**Known Entities**: ${e.referencedEntities.mkString(", ")}"
    } else ""
  }

  /** Prompts the LLM to respond in the user's language when enrichment detected a non-English language.
    * Emitted only when no agent-configured language is set. */
  private def detectedLanguageBlock(i18n: Map[String, String], d: ReasoningContext): String =
    // A configured agent language is already covered by responseLanguageDirective, so this note
    // would duplicate it.
    if (d.agentLanguage.isDefined) ""  // Declarative policy block handles it
    else
      d.activity.enrichment
        .flatMap(_.detectedLanguage)
        .filter(_ != "en")
        .map { lang =>
          PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(i18n, "detectedLanguageNote"), Map("language" -> lang))
        }
        .getOrElse("")

  /** Entities detected by enrichment, capped at 10. */
  private def detectedEntitiesBlock(d: ReasoningContext): String =
    d.activity.enrichment
      .map(_.detectedEntities)
      .filter(_.nonEmpty)
      .map { entities =>
        val capped = entities.take(10)
        val lines = capped.map { e =>
          // Over-long texts are cut to 77 chars plus "...", which keeps every line at 80 chars or
          // less.
          val text = if (e.text.length > 80) e.text.take(77) + "..." else e.text
          s"""- $text [${e.entityType}] (confidence: ${e.confidence})"""
        }
        s"\n**Detected Entities** (named entities found in the user's message):\n${lines.mkString("\n")}\n**End of Detected Entities**\n"
      }
      .getOrElse("")

  /** Pending mid-activity user cues as a bulleted block. */
  private def userCuesBlock(d: ReasoningContext): String =
    if (d.pendingCues.nonEmpty)
      s"\n**User Cues** (IMPORTANT - incorporate these into your next steps):\n${d.pendingCues.map(s => s"- $s").mkString("\n")}\n**End of User Cues**\n"
    else ""

  /** Effective inline char budget. Shrinks linearly when `contextTokenLimit` is constrained. */
  private def inlineCharBudget(contextTokenLimit: Int): Int =
    // Example: a contextTokenLimit of 8000 gives 8000 * 4 / 2 = 16000 chars. The 200000 ceiling
    // applies from 100000 tokens upward, and a zero or negative limit yields 1.
    math.max(1, math.min(MaxTotalInlineChars, contextTokenLimit * CharsPerContextToken / 2))

  /** Renders a bounded "showing N of M chars" output block for one action. Used both by the
    * slightly-too-big fallback (still on-prompt, but truncated) and by the >maxInline fallback
    * when no plain-text output file is available to point at. */
  private def truncatedOutputBlock(text: String, budget: Int): String =
    s"   Output:\n```\n${text.take(budget)}\n[showing $budget of ${text.length} chars]\n```\n"

  /** Renders action params as a compact JSON-object suffix for the timeline. Returns `""` for no params,
    * otherwise `" {…}"` so it slots directly after the instrument name in `1. ✓ **instrument** {…}`. */
  private def jsonParamsSuffix(parameters: Map[String, Json]): String =
    // Parameters are rendered as one compact JSON object with no spaces.
    if (parameters.isEmpty) ""
    else " " + Json.obj(parameters.toSeq: _*).noSpaces

  /** Per-action "use `file_assist`" pointer block. The LLM is given a fully-shaped example JSON
    * request it can copy into the next loop's actions. `sibling` is the plain-text output file;
    * `text` is the output whose size is reported. */
  private def appendPointerOutput(
      sb: StringBuilder,
      sibling: String,
      text: String
  ): Unit = {
    // Bytes are reported beside chars because the pointer's offset and maxBytes count bytes, and
    // non-ASCII text takes more bytes than chars.
    val sizeBytes = text.getBytes(StandardCharsets.UTF_8).length
    sb.append(
      s"""   Output: ${text.length} chars ($sizeBytes bytes) — too large to include in full.
         |   Plain-text output file: `$sibling`
         |   Read it in chunks with file_assist, e.g.:
         |   {"instrument":"file_assist","parameters":{"command":"read","path":"$sibling","offset":0,"maxBytes":$PointerChunkBytes}}
         |   Read sequentially: advance `offset` by `maxBytes` after each truncated read; stop once a read returns fewer bytes than requested.
         |""".stripMargin
    )
  }

  /** Lists the request's attachments with kind, media type, size, URL and path, plus guidance on
    * how to use URL and Path values. Empty when the request has no attachments. */
  private def attachmentsBlock(d: ReasoningContext): String =
    d.activity.input.attachments match {
      case attachments if attachments.isEmpty => ""
      case attachments =>
        val lines = attachments.map { a =>
          val kind = a.mediaType match {
            case t if FileAttachment.isImageType(t) => "image"
            case t if FileAttachment.isTextType(t)  => "text file"
            case _                              => "file"
          }
          // A size of zero or less is omitted rather than shown.
          val size = if (a.sizeBytes > 0) s" (${SizeFormatter.formatSize(a.sizeBytes)})" else ""
          val url = a.url.map(u => s"\n    URL: `$u`").getOrElse("")
          val path = a.sourcePath.map(p => s"\n    Path: `$p`").getOrElse("")
          s"- **${a.fileName}** [$kind, ${a.mediaType}]$size$url$path"
        }
        val inlineNote =
          // The inline-image note appears as soon as any attachment is an image.
          if (attachments.exists(a => FileAttachment.isImageType(a.mediaType)))
            "\nImage content is included in the message — you can see and analyze it directly."
          else ""
        val hasUrl = attachments.exists(_.url.isDefined)
        val hasPath = attachments.exists(_.sourcePath.isDefined)
        val linkGuidance =
          if (hasUrl && hasPath) "\nUse URL values when linking files in your response. Use Path values only with instruments like `file_assist`."
          else if (hasUrl) "\nUse URL values when linking files in your response."
          else if (hasPath) "\nUse Path values only with instruments like `file_assist`."
          else ""
        s"\n**Attached Files**:\n${lines.mkString("\n")}${inlineNote}${linkGuidance}"
    }

  def buildTurnPrompt(
      config: Config,
      d: ReasoningContext,
      actions: List[ExecutedAction],
      now: () => Instant = currentInstantSupplier
  ): ActivityMessages = {
    val catalog      = PromptRegistry.getCatalog
    // The agent language picks the prompt fragments. Without one, the catalog's default language
    // is used.
    val agentLocale  = d.agentLanguage.getOrElse(catalog.i18nConfig.defaultLanguage)
    val i18n         = catalog.loadPrompts(agentLocale, "reasoning")
    // The first call has no system prompt and no history. Everything goes into the single user
    // message.
    if (actions.isEmpty) {
      val template = PromptRegistry.requireFragment(i18n, "firstCallPrompt")
      val text = PromptRegistry.fillPlaceholders(template, Map(
        "requestLine" -> requestBlock(i18n, d),
        "contextNotes" -> contextBlock(i18n, d, now),
        "responseLanguageDirective" -> responseLanguageDirective(i18n, d, firstCall = true)
      ))
      ActivityMessages(
        systemPrompt = None,
        conversationMessages = List(),
        userMessage           = text
      )
    } else {
      // The current request goes into one user message ahead of the per-loop assistant messages.
      val requestPrefix = PromptRegistry.requireFragment(i18n, "requestPrefix")
      val initialBlock =
        // The request travels in the systemPrompt slot, but with role "user".
        Some(ConversationMessage("user", PromptRegistry.fillPlaceholders(requestPrefix,
          Map("requestLine" -> requestBlock(i18n, d)))))
      // Actions without a loop number are grouped as loop 0. Ascending sort keeps the history
      // chronological.
      val loopGroups = actions.groupBy(_.loopNumber.getOrElse(0)).toList.sortBy(_._1)

      // -1 marks an action without a digest. Every lookup below guards with idx >= 0.
      def resultIndexOf(r: ExecutedAction): Int = r.digest.map(_.resultIndex).getOrElse(-1)

      // Resolve full output text per successful action by resultIndex from the store. Stored results that
      // are not an ActionOutputEnvelope fall back to the OutputParser.extractOutput heuristic.
      val actionOutputs: Map[ExecutedAction, String] = actions.flatMap { r =>
        resultIndexOf(r) match {
          // Failed actions and actions without a result index get no entry here.
          case idx if r.success && idx >= 0 =>
            d.resultResolver(idx).flatMap(raw =>
              parse(raw).toOption.flatMap(_.as[ActionOutputEnvelope].toOption) match {
                // An envelope with empty stdout produces no map entry, so that action gets no
                // Output block.
                case Some(envelope) if envelope.stdout.isEmpty => None // no output — fall through
                case Some(envelope)                            => Some(envelope.stdout)
                // Raw results that don't parse as an ActionOutputEnvelope use the heuristic
                // extractor instead.
                case None                                      => Some(OutputParser.extractOutput(raw))
              }
            ).map(text => r -> text)
          case _ => None
        }
      }.toMap

      // Failed actions: the summarized output of their stored result.
      val failedOutputs: Map[ExecutedAction, String] = actions.flatMap { r =>
        resultIndexOf(r) match {
          case idx if !r.success && idx >= 0 =>
            d.resultResolver(idx)
              .flatMap(raw => OutputParser.summarize(raw))
              .map(_._2)
              .map(text => r -> text)
          case _ => None
        }
      }.toMap

      // Output-size threshold: an output is included verbatim iff its length is at or below the
      // smaller of `MaxFullInclusionChars` (absolute hard ceiling) and `contextTokenLimit /
      // FullInclusionContextShare`. When the outputs under that threshold together exceed the inline
      // char budget, the budget is split evenly among them.
      val maxInline       = math.max(1, math.min(MaxFullInclusionChars, config.contextTokenLimit / FullInclusionContextShare))
      // perActionBudget stays at maxInline while the outputs under that threshold fit
      // inlineCharBudget together. Otherwise the budget is split evenly among them. Example: with
      // a limit of 8000 tokens, maxInline is 1000 and the budget is 16000, so twenty 900-char
      // outputs (18000) get 800 chars each.
      val perActionBudget = {
        // Only outputs at or below maxInline compete for the shared budget, since larger ones are
        // never inlined in full. Lengths are summed as Long.
        val fits = (actionOutputs.values ++ failedOutputs.values).filter(_.length <= maxInline).map(_.length.toLong).toList
        val total = fits.sum
        if (total <= inlineCharBudget(config.contextTokenLimit)) maxInline
        else math.max(1, inlineCharBudget(config.contextTokenLimit) / math.max(1, fits.size))
      }

      val historyMessages = loopGroups.zipWithIndex.map { case ((loopNum, loopActions), slotIdx) =>
        // Recency 0 is the newest loop. With five loops, the oldest two fall past the three
        // budgets, so lift returns None and their thinking is dropped.
        val recency = loopGroups.size - 1 - slotIdx
        val maxThinkingChars = ThinkingBudgetsByRecency.lift(recency)
        val recapOpt = d.loopRecaps.find(_.loopNumber == loopNum)
        val sb = new StringBuilder
        sb.append(s"**Loop $loopNum**\n")
        recapOpt.map(_.summary.trim).filter(_.nonEmpty).foreach(s => sb.append(s"Reasoning: $s\n"))
        recapOpt.flatMap(_.thinking).filter(_.nonEmpty).foreach { full =>
          maxThinkingChars.foreach { budget =>
            // Over-budget thinking keeps only its tail.
            val shown =
              if (full.length <= budget) full
              else s"[... ${full.length - budget} earlier chars omitted ...]\n${full.takeRight(budget)}"
            sb.append(s"Thinking:\n$shown\n")
          }
        }
        loopActions.zipWithIndex.foreach { case (r, i) =>
          val icon   = if (r.success) "✓" else "✗"
          val params = jsonParamsSuffix(r.planned.parameters)
          val idx    = resultIndexOf(r)
          val anchor = if (idx >= 0) s" [ref: action_${idx}_result]" else ""
          sb.append(s"${i + 1}. $icon **${r.planned.instrument}**$params$anchor")
          // A failed action shows its stderr preview when that is non-empty, otherwise its stdout
          // preview.
          r.digest.map(d => if (!r.success && d.stderrPreview.nonEmpty) d.stderrPreview else d.stdoutPreview)
            .filter(_.nonEmpty).foreach(p => sb.append(s" — $p"))
          sb.append("\n")
          // Failed outputs keep both head and tail, because errors often appear at the end.
          // Successful outputs keep only the head.
          if (!r.success) {
            r.error.foreach(err => sb.append(s"   Error: $err\n"))
            r.planned.rationale.foreach(intent => sb.append(s"   Intent: ${intent.take(200)}\n"))
            failedOutputs.get(r).filter(_.nonEmpty).foreach { output =>
              val clipped =
                if (output.length <= perActionBudget) output
                else {
                  // Example: a budget of 800 keeps a 520-char head and a 280-char tail. For a
                  // budget of 1, both head and tail are forced to 1, so two chars are shown.
                  val head = math.max(1, (perActionBudget * TruncationHeadShare).toInt)
                  val tail = math.max(1, perActionBudget - head)
                  val omitted = output.length - head - tail
                  s"${output.take(head)}\n[... $omitted of ${output.length} chars omitted — head and tail shown ...]\n${output.takeRight(tail)}"
                }
              sb.append(s"   Output:\n```\n${clipped}\n```\n")
            }
          } else {
            actionOutputs.get(r).foreach { output =>
              // A sibling path exists only when the digest's filePath ends in ".json". That suffix
              // is replaced by the stdout sibling suffix.
              val sibling = r.digest.filter(_.filePath.endsWith(".json")).map(_.filePath.stripSuffix(".json") + ArtifactPaths.getStdoutSiblingSuffix)
              if (output.length <= perActionBudget) {
                sb.append(s"   Output:\n```\n${output}\n```\n")
              } else {
                // Between perActionBudget and maxInline the output gets a preview cut to
                // perActionBudget, plus a pointer when a sibling exists. Above maxInline it gets
                // the pointer alone, or a preview of maxInline chars when there is no sibling.
                if (output.length <= maxInline) {
                  // Bounded preview, plus a pointer to the plain-text output file when one exists.
                  sb.append(truncatedOutputBlock(output, perActionBudget))
                  sibling.foreach(s => appendPointerOutput(sb, s, output))
                } else {
                  sibling match {
                    case Some(s) => appendPointerOutput(sb, s, output)
                    case None    => sb.append(truncatedOutputBlock(output, maxInline))
                  }
                }
              }
            }
          }
        }
        // Planned actions discarded before execution, numbered after the loop's executed actions.
        recapOpt.map(_.discarded).getOrElse(List()).zipWithIndex.foreach { case (discardedAction, i) =>
          val params = jsonParamsSuffix(discardedAction.parameters)
          // Discarded actions continue the numbering after the executed ones. Example: three
          // executed actions put the first discarded one at 4.
          sb.append(s"${loopActions.size + i + 1}. ⊘ **${discardedAction.instrument}**$params — never executed\n")
          discardedAction.rationale.foreach(intent => sb.append(s"   Intent: ${intent.take(200)}\n"))
        }
        ConversationMessage("assistant", sb.toString)
      }

      // Single closing message combining findings + success/failure reflection + discarded warnings.
      val successCount = actions.count(_.success)
      val failCount    = actions.size - successCount
      // Actions with no loop number all count as one loop, loop 0.
      val loopCount    = actions.map(_.loopNumber.getOrElse(0)).distinct.size
      // This counts the discarded actions of every recap, including a recap whose loop has no
      // executed action and therefore gets no history message.
      val totalDiscarded = d.loopRecaps.map(_.discarded.size).sum
      val discardedNote  = if (totalDiscarded > 0) s", $totalDiscarded planned action(s) skipped — never executed" else ""
      val skipAdvice     = if (totalDiscarded > 0) "Skipped actions never ran — re-plan them now if still needed.\n" else ""
      val reflectionTemplate = PromptRegistry.requireFragment(i18n, "reflectionPrompt")
      val reflection = PromptRegistry.fillPlaceholders(reflectionTemplate, Map(
        "contextNotes" -> contextBlock(i18n, d, now),
        "successCount" -> successCount.toString,
        "failedCount" -> failCount.toString,
        "skippedSegment" -> discardedNote,
        "loopCount" -> loopCount.toString,
        "skipGuidance" -> skipAdvice,
        "responseLanguageDirective" -> responseLanguageDirective(i18n, d, firstCall = false)
      ))

      ActivityMessages(
        systemPrompt = initialBlock,
        conversationMessages = historyMessages,
        userMessage           = reflection
      )
    }
  }

  /** Time source for the date line; [[currentInstantSupplier]] delegates to `Instant.now`. */
  type InstantSupplier = () => Instant
  def currentInstantSupplier: InstantSupplier = () => Instant.now()

  /** Renders the user's request with its attachments, wrapped in the persona directive when a
    * non-empty persona preamble is set. */
  private def requestBlock(i18n: Map[String, String], d: ReasoningContext): String = {
    val attachments = attachmentsBlock(d)
    val raw         = d.activity.input.rawText.getOrElse("")
    val baseBlock   = if (attachments.nonEmpty) raw + attachments else raw
    // An empty persona preamble is treated the same as having none.
    d.personaPreamble.filter(_.nonEmpty) match {
      case Some(persona) =>
        PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(i18n, "personaDirective"), Map(
          "personaPreamble" -> persona, "requestContent" -> baseBlock))
      case None => baseBlock
    }
  }

  /** Formats an `Instant` in the prompt time zone. Output shape:
    * `Friday, 2026-05-15 14:23:00 (Europe/Berlin, UTC+02:00)`. */
  private[unnamed] def formatTimestamp(instant: Instant): String = {
    val zone   = PromptTimeZone.resolveZone
    val zdt    = instant.atZone(zone)
    // The weekday is always English, whatever the agent locale.
    val dow    = zdt.getDayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
    // When the seconds are zero, LocalTime.toString prints only HH:mm.
    val time   = zdt.toLocalTime.truncatedTo(ChronoUnit.SECONDS)
    s"$dow, ${zdt.toLocalDate} $time (${zdt.getZone.getId}, UTC${zdt.getOffset.getId})"
  }

  /** Groups the per-turn context notes: date and time, working directory, channel, skills, antipatterns,
    * suggested entities, detected language, detected entities and user cues. The `supplier` provides the
    * current `Instant` for the date line.
    */
  private def contextBlock(i18n: Map[String, String], d: ReasoningContext, supplier: InstantSupplier): String = {
    val enrichmentBlocks =
      skillsBlock(d) + antipatternsBlock(d) + knownEntitiesBlock(d) + detectedLanguageBlock(i18n, d) + detectedEntitiesBlock(d)
    // The supplier is called once per contextBlock call, so the reflection turn shows the time at
    // which it was built.
    val dateLine = PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(i18n, "dateTimeNote"), Map("dateTime" -> formatTimestamp(supplier())))
    val wsPath = d.activityDirPath.map { dir =>
      val url = d.activityFilesUrl.map(u => PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(i18n, "filesUrlNote"), Map("filesUrlBase" -> u))).getOrElse("")
      PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(i18n, "workingDirNote"), Map("activityDir" -> dir, "filesUrlNote" -> url))
    }.getOrElse("")
    val channelNote =
      d.conversationSource.map(ch => PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(i18n, "channelNote"), Map("channel" -> ch))).getOrElse("")
    // Notes appear in this fixed order, with the enrichment blocks before the user cues.
    dateLine + wsPath + channelNote + enrichmentBlocks + userCuesBlock(d)
  }

  /** Renders the `{{responseLanguageDirective}}` slot. With a configured `d.agentLanguage`, the
    * configured-language fragment filled with that language; otherwise the heuristic fragment for
    * the first call or for the reflection turn. */
  private def responseLanguageDirective(
      i18n: Map[String, String],
      d: ReasoningContext,
      firstCall: Boolean
  ): String =
    d.agentLanguage match {
      case Some(lang) =>
        PromptRegistry.fillPlaceholders(PromptRegistry.requireFragment(i18n, "responseLanguageConfigured"), Map("language" -> lang))
      case None =>
        // The heuristic fragments are used as they stand, with no placeholders filled.
        PromptRegistry.requireFragment(i18n, if (firstCall) "responseLanguageHeuristicFirstCall" else "responseLanguageHeuristicReflection")
    }
}
