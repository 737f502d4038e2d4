package stubs

import io.circe.Json
import io.circe.parser.parse

import scala.util.Try
import scala.util.matching.Regex

/** Works out what the stand-in model answers, from the request alone (no canned answers).
  *
  * - The reasoning loop's prompts (a streamed JSON-mode call, or any prompt naming `finalResponse`
  *   or `nextPlan`) get a decision in the shape ReflectionResponseParser reads: on the first call
  *   `{"finalResponse": ...}` built from the user's current request (the last user message: the
  *   earlier turns of the conversation come before it), or `{"nextPlan": ...}` when the request
  *   holds `/action <instrument> <json parameters>` lines; once the prompt carries executed loops
  *   (the `**Loop N**` assistant messages PromptAssembler writes), a finalResponse that reports
  *   their results, so the loop ends.
  * - Other JSON-mode calls get an object in the shape of the JSON example their prompt gives
  *   (prompts/en/<domain>.json): a merge of the listed items for consolidation (`knowledgeType`),
  *   `skills`/`antipatterns`/`entities` derived from the prompt's text for learning and
  *   extraction (see [[extraction]]), a one-step plan for a
  *   goal decomposition (`steps`), complete/fail after a successful/failed activity for an
  *   initiative decision (`decision`), verification and outcome from the activity tally, keywords,
  *   a review and a dedup choice from the items' text for the knowledge pipeline (see
  *   [[refinement]], [[dedup]]), the schema's fields from the text for a data extraction
  *   (see [[schemaAnswer]]); any other example is answered plainly (first choice of `a|b`, the
  *   reply text for strings, empty lists, false flags).
  * - Plain calls get a reply built from the last user message.
  */
object Answers:

  /** One chat message as the stand-in reads it: role and its text parts joined. */
  final case class Msg(role: String, text: String)

  /** A chat request reduced to what the answer depends on. */
  final case class Turn(messages: List[Msg], json: Boolean, stream: Boolean, think: Boolean)

  /** The answer text, and the reasoning text when the request asked for thinking. */
  final case class Answer(content: String, thinking: Option[String])

  def answer(turn: Turn): Answer =
    val all = turn.messages.map(_.text).mkString("\n")
    val lastUser = turn.messages.reverse.find(_.role == "user").map(_.text).getOrElse(all)
    // A learning or extraction prompt may quote the reasoning loop's JSON in its activity trace,
    // so a prompt whose example asks for skills/antipatterns/entities is never a reasoning round.
    val extracting = exampleObject(lastUser).flatMap(_.asObject)
      .exists(o => o.contains("skills") || o.contains("antipatterns") || o.contains("entities"))
    val reasoning = !extracting && ((turn.stream && turn.json) || all.contains("finalResponse") || all.contains("nextPlan"))
    // A plain call whose prompt asks for a JSON object and shows one is answered in JSON too.
    val wantsJson = turn.json || (lastUser.contains("JSON") && exampleObject(lastUser).isDefined)
    val content =
      if reasoning then reflection(turn.messages).noSpaces
      else if wantsJson then jsonAnswer(turn.messages).noSpaces
      else summary(lastUser).getOrElse(reply(requestOf(lastUser)))
    val thinking = Option.when(turn.think)(s"The request has ${words(lastUser).size} words; answering it directly.")
    Answer(content, thinking)

  // ── the reasoning loop ─────────────────────────────────────────────────────

  private val LoopHeader = "**Loop "

  /** The decision for one reasoning round. */
  def reflection(messages: List[Msg]): Json =
    val loops = messages.filter(m => m.role == "assistant" && m.text.trim.startsWith(LoopHeader))
    if loops.nonEmpty then Json.obj("finalResponse" -> Json.fromString(report(loops.map(_.text))))
    else
      val users = messages.filter(_.role == "user")
      val request = users.lastOption.map(m => requestOf(m.text)).getOrElse("")
      val actions = actionDirectives(request)
      if actions.isEmpty then Json.obj("finalResponse" -> Json.fromString(reply(request)))
      else
        Json.obj("nextPlan" -> Json.obj(
          "actions" -> Json.arr(actions.map { case (instrument, params) =>
            Json.obj(
              "instrument" -> Json.fromString(instrument),
              "parameters" -> params,
              "rationale" -> Json.fromString(s"The user asked to run $instrument")
            )
          }*),
          "responseDraft" -> Json.fromString(s"Running ${actions.map(_._1).mkString(", ")}"),
          "confidence" -> Json.fromDoubleOrNull(0.9)
        ))

  private val ActionLine: Regex = """(?m)^\s*/action\s+([A-Za-z0-9_.:-]+)\s*(.*)$""".r

  /** `/action <instrument> <json object>` lines of the request, in order. */
  def actionDirectives(request: String): List[(String, Json)] =
    ActionLine.findAllMatchIn(request).toList.map { m =>
      val raw = m.group(2).trim
      val params = if raw.isEmpty then Json.obj() else parse(raw).toOption.filter(_.isObject).getOrElse(Json.obj("input" -> Json.fromString(raw)))
      (m.group(1), params)
    }

  private val ActionEntry: Regex = """^\d+\.\s+(✓|✗|⊘)\s+\*\*([^*]+)\*\*(.*)$""".r

  /** A final answer reporting each executed action of the loops with its output or error. */
  def report(loops: List[String]): String =
    val lines = loops.flatMap(_.linesIterator.toList)
    val entries = scala.collection.mutable.ListBuffer.empty[String]
    var i = 0
    while i < lines.length do
      lines(i) match
        case ActionEntry(mark, instrument, rest) =>
          val preview = rest.split(" — ", 2).lift(1).map(_.trim).getOrElse("")
          // The action's Output block, when PromptAssembler inlined one, follows its entry line.
          var j = i + 1
          val detail = new StringBuilder
          while j < lines.length && ActionEntry.findFirstIn(lines(j)).isEmpty do
            val l = lines(j).trim
            if l.startsWith("Error:") then detail.append(l).append(' ')
            else if l != "```" && !l.startsWith("Output:") && !l.startsWith("Intent:") && l.nonEmpty then detail.append(l).append(' ')
            j += 1
          val text = (if detail.nonEmpty then detail.toString.trim else preview).take(500)
          val state = mark match
            case "✓" => "succeeded"
            case "✗" => "failed"
            case _   => "was not run"
          entries += s"$instrument $state${if text.nonEmpty then s": $text" else ""}"
          i = j
        case _ => i += 1
    if entries.isEmpty then "Done: no action ran."
    else s"Done. ${entries.mkString("; ")}"

  // ── the user's request inside a prompt ─────────────────────────────────────

  private val RequestTag: Regex = """(?is)<(?:user_)?request>\s*(.*?)\s*</(?:user_)?request>""".r
  private val RequestLabel: Regex =
    """(?im)^[ \t]*(?:#{1,6}[ \t]*)?\*{0,2}(user(?:'s)? request|current request|request|user message|message|question|task)\*{0,2}[ \t]*:[ \t]*\*{0,2}[ \t]*(.*)$""".r
  /** A line that opens the next section of a prompt, such as `Context:`. */
  private val SectionLine: Regex = """^[ \t]*(?:#{1,6}[ \t]*)?\*{0,2}[A-Z][A-Za-z' ]{0,40}\*{0,2}:[ \t]*\*{0,2}[ \t]*$""".r

  /** The user's own words in a prompt: the text in `<request>` tags, else the text after a
    * `User request:` label (else `Request:`, `Message:`, `Question:`, `Task:`) up to the next
    * section line such as `Context:`, else the whole text. The reasoning prompts
    * (prompts/en/reasoning.json) put the request under `Request:`, and under `User request:`
    * when a persona wraps it. */
  def requestOf(text: String): String =
    RequestTag.findFirstMatchIn(text).map(_.group(1)).orElse {
      val labels = RequestLabel.findAllMatchIn(text).toList
      labels.find(_.group(1).toLowerCase.startsWith("user")).orElse(labels.headOption).map { m =>
        val rest = text.substring(m.end).linesIterator.toList.drop(if m.end < text.length then 1 else 0)
        val body = (m.group(2) :: rest.takeWhile(l => SectionLine.findFirstIn(l).isEmpty)).mkString("\n")
        body.trim
      }
    }.map(unquote).filter(_.nonEmpty).getOrElse(text.trim)

  private def unquote(s: String): String =
    val t = s.trim
    val pairs = List("\"\"\"" -> "\"\"\"", "```" -> "```", "\"" -> "\"", "`" -> "`", "«" -> "»", "“" -> "”")
    pairs.collectFirst { case (open, close) if t.length > open.length + close.length && t.startsWith(open) && t.endsWith(close) =>
      t.substring(open.length, t.length - close.length).trim
    }.getOrElse(t)

  // ── replies ────────────────────────────────────────────────────────────────

  def words(text: String): List[String] = text.split("""[^\p{L}\p{N}]+""").toList.filter(_.nonEmpty)

  /** A reply to the request: the value of an arithmetic question, else the request quoted back
    * with its word count. */
  def reply(request: String): String =
    val t = request.trim
    arithmetic(t) match
      case Some((expr, value)) => s"$expr = $value"
      case None if t.isEmpty   => "You sent an empty message."
      case None =>
        val n = words(t).size
        val kind = if t.endsWith("?") then "asked" else "said"
        s"You $kind: \"$t\" ($n word${if n == 1 then "" else "s"})."

  private val SummaryAsk: Regex = """(?i)summari[sz]e the text below in at most (\d+) characters""".r

  /** For a summary prompt (prompts/en/instrument.json textSummaryPrompt), the opening sentences
    * of the text after its `Text:` line, within the asked length. */
  def summary(prompt: String): Option[String] =
    SummaryAsk.findFirstMatchIn(prompt).flatMap { m =>
      val at = prompt.indexOf("\nText:")
      Option.when(at >= 0) {
        val text = prompt.substring(at + 6).trim.replaceAll("\\s+", " ")
        val limit = math.max(1, m.group(1).toInt)
        val sentences = text.split("(?<=[.!?])\\s+").toList
        val kept = sentences.scanLeft("")((acc, s) => if acc.isEmpty then s else s"$acc $s").tail.takeWhile(_.length <= limit).lastOption
        kept.getOrElse(text.take(limit))
      }
    }

  private val Lead: Regex = """(?i)^(?:what\s+is|what's|calculate|compute|how\s+much\s+is)\s+""".r

  /** An arithmetic expression (after an optional "what is") and its value. */
  def arithmetic(text: String): Option[(String, String)] =
    val expr = Lead.replaceFirstIn(text, "").stripSuffix("?").trim
    if expr.isEmpty || !expr.matches("""[\d\s+\-*/().%^]+""") || !expr.exists("+-*/%^".contains(_)) then None
    else Try(Calc(expr.filterNot(_.isWhitespace)).value).toOption.filterNot(v => v.isNaN || v.isInfinite).map { v =>
      val shown = if v == math.rint(v) && math.abs(v) < 1e15 then v.toLong.toString else BigDecimal(v).bigDecimal.stripTrailingZeros.toPlainString
      (expr, shown)
    }

  /** Recursive-descent evaluation of + - * / % ^ and parentheses. */
  private final class Calc(s: String):
    private var pos = 0
    def value: Double =
      val v = sum()
      if pos != s.length then throw IllegalArgumentException(s"unexpected '${s(pos)}'")
      v
    private def peek: Char = if pos < s.length then s(pos) else '\u0000'
    private def sum(): Double =
      var v = product()
      while peek == '+' || peek == '-' do
        val op = s(pos); pos += 1
        val r = product()
        v = if op == '+' then v + r else v - r
      v
    private def product(): Double =
      var v = power()
      while peek == '*' || peek == '/' || peek == '%' do
        val op = s(pos); pos += 1
        val r = power()
        v = op match
          case '*' => v * r
          case '/' => v / r
          case _   => v % r
      v
    private def power(): Double =
      val base = unary()
      if peek == '^' then
        pos += 1
        math.pow(base, power())
      else base
    private def unary(): Double =
      if peek == '-' then { pos += 1; -unary() }
      else if peek == '+' then { pos += 1; unary() }
      else atom()
    private def atom(): Double =
      if peek == '(' then
        pos += 1
        val v = sum()
        if peek != ')' then throw IllegalArgumentException("missing ')'")
        pos += 1
        v
      else
        val start = pos
        while peek.isDigit || peek == '.' do pos += 1
        if start == pos then throw IllegalArgumentException("number expected")
        s.substring(start, pos).toDouble

  // ── other JSON-mode calls ──────────────────────────────────────────────────

  private val Stop = Set("the", "and", "for", "with", "that", "this", "from", "into", "your", "are", "was", "were",
    "have", "has", "not", "but", "you", "all", "any", "each", "use", "when", "what", "which", "json", "return",
    "only", "item", "items", "name", "description", "category", "guidance", "knowledgetype", "reasoning",
    "keywords", "triggers", "indicators", "aliases", "facts")

  /** The JSON answer for a non-reasoning JSON-mode prompt, in the shape of the JSON example the
    * prompt gives (the last one in the last user message, else in the system messages, else
    * anywhere). */
  def jsonAnswer(messages: List[Msg]): Json =
    val all = messages.map(_.text).mkString("\n")
    val lastUser = messages.reverse.find(_.role == "user").map(_.text).getOrElse(all)
    val example = List(lastUser, messages.filter(_.role == "system").map(_.text).mkString("\n"), all)
      .iterator.map(exampleObject).collectFirst { case Some(e) => e }
    val keys = example.flatMap(_.asObject).map(_.keys.toSet).getOrElse(Set.empty)
    if keys("knowledgeType") || (example.isEmpty && all.contains("knowledgeType")) then consolidation(all)
    else if keys("skills") || keys("antipatterns") || keys("entities") then extraction(lastUser, keys)
    else if keys("selected") then
      // The first of the listed options (QuestionInstrument lists them comma-separated).
      val first = """(?m)^Options:[ \t]*(.*)$""".r.findFirstMatchIn(lastUser).map(_.group(1).split(",").head.trim).filter(_.nonEmpty)
      Json.obj("selected" -> Json.arr(first.map(Json.fromString).toList*))
    else if keys("steps") && keys("planDescription") then decomposition(all)
    else if keys("decision") then decision(all)
    else if keys("goalAchieved") then verification(all)
    else if keys("status") && keys("achievements") then synthesis(all)
    else if keys("keywords") then Json.obj("keywords" -> Json.arr(keywords(listedKeywords(itemText(lastUser))._1).map(str)*))
    else if keys("suggestedFixes") then refinement(lastUser)
    else if keys("primaryId") then dedup(lastUser)
    else if example.exists(_.hcursor.downField("properties").focus.exists(_.isObject)) then schemaAnswer(example.get, lastUser)
    else
      // Strings of the example carry the reply to the first line of the request, kept short.
      val text = reply(requestOf(lastUser).linesIterator.map(_.trim).find(_.nonEmpty).getOrElse("").take(200))
      example.map(fill(_, text)).getOrElse(Json.obj("response" -> Json.fromString(text)))

  // ── extraction and learning ────────────────────────────────────────────────

  /** Items derived from the prompt's text, one list per key of the example: for the learning
    * prompt (prompts/en/knowledge.json learningUnifiedPrompt, which carries an `Activity trace:`)
    * see [[learning]]; for the extraction prompts (prompts/en/instrument.json) the text after
    * their `Text:` line gives one skill (named after its heading or first sentence, its sentences
    * as steps) and its capitalised names as entities, each with a "mentioned in" statement per
    * sentence naming it. */
  def extraction(prompt: String, keys: Set[String]): Json =
    if prompt.contains("\nActivity trace:") then learning(prompt, keys)
    else
      val text = textOf(prompt)
      val sents = sentences(text)
      Json.obj(keys.toList.sorted.map {
        case "skills" => "skills" -> Json.arr(textSkill(text, sents).toList*)
        case "entities" =>
          "entities" -> Json.arr(names(sents).map { n =>
            Json.obj(
              "name" -> str(n), "entityType" -> str("concept"), "aliases" -> Json.arr(),
              "statements" -> Json.arr(sents.filter(_.contains(n)).take(3).map(v =>
                Json.obj("predicate" -> str("mentioned in"), "value" -> str(v)))*)
            )
          }*)
        case k => k -> Json.arr()
      }*)

  /** The text after the prompt's `Text:` line, else the request. */
  private def textOf(prompt: String): String =
    val at = prompt.indexOf("\nText:")
    if at >= 0 then prompt.substring(at + 6).trim else requestOf(prompt)

  /** The learning answer: a skill (after a successful activity) or an antipattern (after a failed
    * one) named after the user's request, whose guidance or consequence carries the final
    * response the prompt shows; the request's capitalised names as entities. */
  def learning(prompt: String, keys: Set[String]): Json =
    val request = requestOf(prompt).replaceAll("\\s+", " ").trim
    val answer = prompt.linesIterator.dropWhile(!_.startsWith("Final response given to the user:")).drop(1)
      .takeWhile(_.trim.nonEmpty).mkString(" ").trim
    val success = """(?m)^Outcome:\s*successful""".r.findFirstIn(prompt).isDefined
    val kws = keywords(request)
    val name = title(request)
    val category = kws.headOption.getOrElse("general")
    val skill = Json.obj(
      "name" -> str(name), "description" -> str(s"Answer a request like: $request"), "category" -> str(category),
      "triggerConditions" -> Json.arr(str(s"The user asks: $request")), "keywords" -> Json.arr(kws.map(str)*),
      "guidance" -> str(s"1. Read the request: $request\n2. Answer it as before: ${if answer.nonEmpty then answer else "reply directly"}"),
      "requiredInstruments" -> Json.arr()
    )
    val antipattern = Json.obj(
      "name" -> str(s"Failed: $name"), "description" -> str(s"The activity failed on the request: $request"),
      "category" -> str(category), "indicators" -> Json.arr(str(s"The user asks: $request")),
      "keywords" -> Json.arr(kws.map(str)*),
      "consequence" -> str(if answer.nonEmpty then answer else "The request was not answered."),
      "mitigation" -> str("Check each step's result before answering."), "severity" -> str("medium")
    )
    val entities = names(sentences(request)).map { n =>
      Json.obj("name" -> str(n), "description" -> str(s"Mentioned in the request: $request"),
        "entityType" -> str("concept"), "aliases" -> Json.arr(), "relatedActionIndices" -> Json.arr())
    }
    Json.obj(keys.toList.sorted.map {
      case "skills" => "skills" -> Json.arr((if success && request.nonEmpty then List(skill) else Nil)*)
      case "antipatterns" => "antipatterns" -> Json.arr((if !success && request.nonEmpty then List(antipattern) else Nil)*)
      case "entities" => "entities" -> Json.arr(entities*)
      case k => k -> Json.arr()
    }*)

  /** The text's sentences and lines, without markdown heading and list marks. */
  private def sentences(text: String): List[String] =
    text.split("""(?<=[.!?])\s+|\n+""").toList.map(_.trim.replaceFirst("""^(?:#{1,6}|[-*+]|\d+[.)])\s+""", "").trim).filter(s => words(s).nonEmpty)

  /** A short name for a text: its first 8 words, without closing punctuation. */
  private def title(text: String): String =
    text.trim.split("\\s+").take(8).mkString(" ").replaceAll("""[\s.!?:;,]+$""", "").take(80)

  /** The text's most frequent content words, at most five. */
  private def keywords(text: String): List[String] =
    words(text).map(_.toLowerCase).filter(w => w.length > 3 && !Stop.contains(w) && !w.forall(_.isDigit))
      .groupBy(identity).toList.sortBy { case (w, ws) => (-ws.size, text.toLowerCase.indexOf(w)) }.take(5).map(_._1)

  /** One skill from a text: named after its heading (else its first sentence), the other
    * sentences as numbered steps. */
  private def textSkill(text: String, sents: List[String]): Option[Json] =
    val heading = text.linesIterator.map(_.trim).find(_.startsWith("#")).map(_.dropWhile(_ == '#').trim).filter(_.nonEmpty)
    sents.headOption.map { first =>
      val head = heading.getOrElse(first)
      val steps = sents.filterNot(_ == head) match
        case Nil  => List(head)
        case more => more
      val kws = keywords(text)
      Json.obj(
        "name" -> str(title(head)), "description" -> str(steps.head.take(300)),
        "category" -> str(kws.headOption.getOrElse("general")),
        "triggerConditions" -> Json.arr(str(head.take(200))), "keywords" -> Json.arr(kws.map(str)*),
        "guidance" -> str(steps.zipWithIndex.map((s, i) => s"${i + 1}. $s").mkString("\n")),
        "requiredInstruments" -> Json.arr()
      )
    }

  private val Capitalised: Regex = """\p{Lu}[\p{L}\p{N}'’-]*(?:[ \t]+\p{Lu}[\p{L}\p{N}'’-]*)*""".r

  /** The capitalised names of the sentences (a sentence's capitalised first word is not one),
    * distinct, at most eight. */
  private def names(sents: List[String]): List[String] =
    sents.flatMap { s =>
      Capitalised.findAllMatchIn(s).toList.flatMap { m =>
        val ws = m.matched.split("""[ \t]+""").toList
        (if m.start == 0 then ws.drop(1) else ws) match
          case Nil => None
          case rest => Some(rest.mkString(" "))
      }
    }.filter(n => n.length > 1 && !Stop.contains(n.toLowerCase)).distinctBy(_.toLowerCase).take(8)

  private val GoalLine: Regex = """(?im)goal:[ \t]*(.+)$""".r
  private val Tally: Regex = """Activities:\s*(\d+)\s+of\s+(\d+)\s+succeeded""".r
  private val LastActivity: Regex = """(?s)Last activity \[(SUCCESS|FAILED)\]:\s*([^\n]*)\nResult:\s*([^\n]*)""".r

  private def goalOf(prompt: String): String =
    GoalLine.findFirstMatchIn(prompt).map(_.group(1).trim).getOrElse(requestOf(prompt))

  private def str(s: String): Json = Json.fromString(s)

  /** A one-step plan whose single activity is the goal itself. */
  def decomposition(prompt: String): Json =
    val goal = goalOf(prompt)
    Json.obj(
      "planDescription" -> str(s"Work on the goal in one activity: $goal"),
      "steps" -> Json.arr(Json.obj(
        "id" -> str("step-1"),
        "description" -> str(goal),
        "activities" -> Json.arr(Json.obj(
          "description" -> str(goal),
          "suggestedInstruments" -> Json.arr(),
          "expectedOutcome" -> str(s"A short report on: $goal")
        )),
        "dependsOn" -> Json.arr()
      )),
      "estimatedComplexity" -> str("low"),
      "riskFactors" -> Json.arr()
    )

  /** Completes after a successful activity, fails after a failed one, else runs the goal. */
  def decision(prompt: String): Json =
    val goal = goalOf(prompt)
    val base = Json.obj(
      "suggestedInstruments" -> Json.arr(), "completedStepIds" -> Json.arr(), "targetStepId" -> Json.Null,
      "adaptedSteps" -> Json.arr()
    )
    LastActivity.findFirstMatchIn(prompt) match
      case Some(m) if m.group(1) == "SUCCESS" =>
        base.deepMerge(Json.obj(
          "decision" -> str("complete"), "reasoning" -> str(s"The last activity succeeded: ${m.group(2)}"),
          "activityPrompt" -> Json.Null, "summary" -> str(m.group(3)),
          "progressAssessment" -> str("progress"), "progressEvidence" -> str(m.group(3))
        ))
      case Some(m) =>
        base.deepMerge(Json.obj(
          "decision" -> str("fail"), "reasoning" -> str(s"The last activity failed: ${m.group(2)}"),
          "activityPrompt" -> Json.Null, "summary" -> str(s"The goal was not reached: ${m.group(3)}"),
          "progressAssessment" -> str("no_progress"), "progressEvidence" -> Json.Null
        ))
      case None =>
        base.deepMerge(Json.obj(
          "decision" -> str("continue"), "reasoning" -> str("No activity has run yet."),
          "activityPrompt" -> str(goal), "summary" -> Json.Null,
          "progressAssessment" -> str("progress"), "progressEvidence" -> Json.Null
        ))

  private def tally(prompt: String): (Int, Int) =
    Tally.findFirstMatchIn(prompt).map(m => (m.group(1).toInt, m.group(2).toInt)).getOrElse((0, 0))

  /** Reached when every activity succeeded. */
  def verification(prompt: String): Json =
    val (ok, total) = tally(prompt)
    val reached = total > 0 && ok == total
    Json.obj(
      "goalAchieved" -> Json.fromBoolean(reached),
      "confidence" -> Json.fromDoubleOrNull(if reached then 0.8 else 0.3),
      "reasoning" -> str(s"$ok of $total activities succeeded."),
      "gaps" -> (if reached then Json.arr() else Json.arr(str(s"${total - ok} of $total activities did not succeed"))),
      "canRecover" -> Json.False,
      "recoveryHint" -> Json.Null
    )

  private val PhaseStatus: Regex = """ended with status (\w+)""".r

  /** The outcome told from the activity tally; an initiative's summary, which has none, is told
    * from its phases' outcome records (`Phase N ended with status S`). */
  def synthesis(prompt: String): Json =
    val phases = PhaseStatus.findAllMatchIn(prompt).map(_.group(1)).toList
    val (ok, total) =
      if Tally.findFirstMatchIn(prompt).isEmpty && phases.nonEmpty then (phases.count(_ == "success"), phases.size)
      else tally(prompt)
    val status = if total > 0 && ok == total then "success" else if ok > 0 then "partial" else "failed"
    Json.obj(
      "status" -> str(status),
      "summary" -> str(s"$ok of $total activities succeeded for the goal: ${goalOf(prompt)}"),
      "achievements" -> (if ok > 0 then Json.arr(str(s"$ok activit${if ok == 1 then "y" else "ies"} completed")) else Json.arr()),
      "issues" -> (if ok < total then Json.arr(str(s"${total - ok} activit${if total - ok == 1 then "y" else "ies"} failed")) else Json.arr()),
      "artifacts" -> Json.arr(),
      "recommendations" -> Json.arr()
    )

  private val Item: Regex = """(?m)^\d+\.\s+(.+?)\s+\(type:\s*([^,]+),\s*category:\s*([^)]*)\)\s*$""".r
  private val Field: Regex = """^(Description|Guidance|Mitigation|Aliases):\s*(.*)$""".r

  /** The merge of the numbered items of a consolidation prompt (`1. name (type: t, category: c)`
    * followed by `Description:` and `Guidance:`/`Mitigation:`/`Aliases:` lines): the first item's
    * name, type and category, the distinct descriptions and guidance joined. */
  def consolidation(prompt: String): Json =
    val lines = prompt.linesIterator.toVector
    val items = Item.findAllMatchIn(prompt).toList.map { m =>
      val at = prompt.substring(0, m.start).count(_ == '\n')
      val fields = lines.drop(at + 1).takeWhile(l => Item.findFirstIn(l).isEmpty && l.trim.nonEmpty).collect {
        case Field(k, v) => k.toLowerCase -> v.trim
      }.toMap
      (m.group(1).trim, m.group(2).trim, m.group(3).trim, fields)
    }
    def joined(values: List[String], sep: String) =
      values.map(_.trim).filter(v => v.nonEmpty && v != "n/a" && v != "none").distinct.mkString(sep)
    items match
      case (name, kind, category, _) :: _ =>
        val guidance = joined(items.map(_._4).flatMap(f => f.get("guidance").orElse(f.get("mitigation")).orElse(f.get("aliases"))),
          if kind.equalsIgnoreCase("entity") then ", " else " ")
        Json.obj(
          "name" -> str(name),
          "description" -> str(joined(items.flatMap(_._4.get("description")), " ")),
          "category" -> str(category),
          "guidance" -> str(guidance),
          "knowledgeType" -> str(kind.toLowerCase),
          "reasoning" -> str(s"Merged ${items.size} items into '$name': ${items.map(_._1).mkString(", ")}.")
        )
      case Nil =>
        val top = words(prompt).map(_.toLowerCase).filter(w => w.length > 3 && !Stop.contains(w) && !w.forall(_.isDigit))
          .groupBy(identity).view.mapValues(_.size).toList.sortBy { case (w, n) => (-n, w) }.take(3).map(_._1)
        val title = if top.isEmpty then "Merged item" else top.map(_.capitalize).mkString(" ")
        Json.obj(
          "name" -> str(title),
          "description" -> str(s"One item covering ${top.mkString(", ")}"),
          "category" -> str(top.headOption.getOrElse("general")),
          "guidance" -> str(s"Apply what the merged items share: ${top.mkString(", ")}."),
          "knowledgeType" -> str("skill"),
          "reasoning" -> str(s"The items share the terms ${top.mkString(", ")}.")
        )

  // ── knowledge enrich, refine and dedup ─────────────────────────────────────

  private val Label: Regex = """^[A-Z][a-z ]{0,20}:\s*""".r

  /** The item an enrich or refine prompt shows (prompts/en/knowledge.json enrichKeywords,
    * refineReview): its lines from `Name:` up to the next blank line, without their labels. */
  private def itemText(prompt: String): String =
    prompt.linesIterator.dropWhile(!_.startsWith("Name:")).takeWhile(_.trim.nonEmpty).map(Label.replaceFirstIn(_, "")).mkString("\n")

  /** An item's formatted text (KnowledgeFormatter) before its `keywords:` list, and that list. */
  private def listedKeywords(text: String): (String, List[String]) =
    text.indexOf("keywords: ") match
      case -1 => (text, Nil)
      case at => (text.substring(0, at), text.substring(at + 10).linesIterator.next().split(",").map(_.trim).filter(_.nonEmpty).toList)

  /** A review of the item a refine prompt shows: whether its name is short, and for a skill or
    * antipattern whether its keywords hold its text's main terms, with a fix adding those missing. */
  def refinement(prompt: String): Json =
    val (text, listed) = listedKeywords(itemText(prompt))
    val name = text.linesIterator.nextOption.getOrElse("")
    val missing = keywords(text).filterNot(listed.contains)
    val entity = """quality of this entity""".r.findFirstIn(prompt).isDefined
    val checks = ("the name is short", words(name).size <= 6, s"${words(name).size} of at most 6 words") ::
      (if entity then Nil else List(("the keywords hold the main terms", missing.isEmpty,
        if missing.isEmpty then s"listed: ${listed.mkString(", ")}" else s"missing: ${missing.mkString(", ")}")))
    val fixes = if entity || missing.isEmpty then Nil else List(Json.obj(
      "field" -> str("keywords"), "currentValue" -> str(listed.mkString(", ")),
      "suggestedValue" -> str((listed ++ missing).mkString(", ")), "reason" -> str(s"The text is about ${missing.mkString(", ")}")))
    Json.obj(
      "checklistResults" -> Json.arr(checks.map((c, ok, d) => Json.obj("criterion" -> str(c), "passed" -> Json.fromBoolean(ok), "detail" -> str(d)))*),
      "suggestedFixes" -> Json.arr(fixes*),
      "overallScore" -> Json.fromDoubleOrNull(checks.count(_._2).toDouble / checks.size)
    )

  private val DedupMember: Regex = """(?m)^- id: (\S+)\n((?:.+\n?)*)""".r

  /** The choice among a dedup prompt's items (`- id: X` and its text): the one with the most text
    * is kept, the confidence follows the share of terms all have in common, and the merge is named
    * after the kept text's opening words up to the first repeated one (KnowledgeFormatter starts
    * with the name, which the description mostly repeats) and adds the keywords the others list
    * and the kept one lacks. */
  def dedup(prompt: String): Json =
    val members = DedupMember.findAllMatchIn(prompt).map(m => m.group(1) -> listedKeywords(m.group(2).trim)).toList
    def terms(t: String) = words(t).map(_.toLowerCase).filter(w => w.length > 3 && !Stop.contains(w)).toSet
    members.sortBy(-_._2._1.length).headOption.fold(Json.obj()) { case (id, (text, listed)) =>
      val all = members.map(m => terms(m._2._1))
      val shared = all.reduce(_ intersect _)
      val share = shared.size.toDouble / math.max(1, all.reduce(_ union _).size)
      val ws = text.trim.split("\\s+").toList
      Json.obj(
        "primaryId" -> str(id),
        "confidence" -> str(if share >= 0.5 then "high" else if share >= 0.25 then "medium" else "low"),
        "reason" -> str(s"${(share * 100).round}% of their terms are shared: ${shared.toList.sorted.mkString(", ")}"),
        "name" -> str(title(ws.indices.takeWhile(i => !ws.take(i).exists(_.equalsIgnoreCase(ws(i)))).map(ws).mkString(" "))),
        "description" -> str(text.trim.take(300)),
        "addedKeywords" -> Json.arr(members.flatMap(_._2._2).distinct.filterNot(listed.contains).map(str)*)
      )
    }

  private val Number: Regex = """-?\d+(?:\.\d+)?""".r

  /** For a data extraction whose example is a JSON schema, one field per property, taken from the
    * text after the prompt's `Text:` line: where a word of the property's name (orderId: order,
    * id) first stands, a `number`/`integer` takes the first number from there, other types the
    * word that follows; null when none of its words is in the text. */
  def schemaAnswer(schema: Json, prompt: String): Json =
    val text = textOf(prompt)
    val tokens = """[\p{L}\p{N}]+""".r.findAllMatchIn(text).toVector
    val props = schema.hcursor.downField("properties").focus.flatMap(_.asObject).map(_.toList).getOrElse(Nil)
    Json.obj(props.map { (name, spec) =>
      val parts = name.split("(?<=\\p{Ll})(?=\\p{Lu})|[^\\p{L}\\p{N}]+").map(_.toLowerCase).filter(_.nonEmpty).toSet
      val kind = spec.hcursor.downField("type").as[String].getOrElse("string")
      val value = tokens.indexWhere(t => parts(t.matched.toLowerCase)) match
        case -1 => Json.Null
        case i if kind == "number" || kind == "integer" =>
          Number.findFirstIn(text.substring(tokens(i).start)).map(n => Json.fromBigDecimal(BigDecimal(n))).getOrElse(Json.Null)
        case i => tokens.lift(i + 1).map(t => str(t.matched)).getOrElse(Json.Null)
      name -> value
    }*)

  /** The last JSON object example written in the prompt, if any parses. */
  def exampleObject(prompt: String): Option[Json] =
    val found = scala.collection.mutable.ListBuffer.empty[Json]
    var i = prompt.indexOf('{')
    while i >= 0 do
      var depth = 0
      var j = i
      var end = -1
      while j < prompt.length && end < 0 do
        prompt(j) match
          case '{' => depth += 1
          case '}' =>
            depth -= 1
            if depth == 0 then end = j
          case _ =>
        j += 1
      val next =
        if end < 0 then -1
        else parse(prompt.substring(i, end + 1)).toOption.filter(_.isObject) match
          case Some(json) => found += json; prompt.indexOf('{', end + 1)
          case None       => prompt.indexOf('{', i + 1)
      i = next
    found.lastOption

  /** The example answered plainly: a string of choices (`a|b|c`) takes the first, other strings
    * the answer text; lists come back empty, flags false; numbers stay. */
  private def fill(example: Json, text: String): Json =
    example.fold(
      Json.Null,
      _ => Json.False,
      n => Json.fromJsonNumber(n),
      s => Json.fromString(if s.matches("""[a-z_]+(\|[a-z_]+)+""") then s.takeWhile(_ != '|') else text),
      _ => Json.arr(),
      obj => Json.fromJsonObject(obj.mapValues(fill(_, text)))
    )
