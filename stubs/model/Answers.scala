package stubs

import io.circe.Json
import io.circe.parser.parse

import scala.util.Try
import scala.util.matching.Regex

/** Works out what the stand-in model answers, from the request alone (no canned answers).
  *
  * - The reasoning loop's prompts (a streamed JSON-mode call, or any prompt naming `finalResponse`
  *   or `nextPlan`) get a decision in the shape ReflectionResponseParser reads: on the first call
  *   `{"finalResponse": ...}` built from the user's request, or `{"nextPlan": ...}` when the request
  *   holds `/action <instrument> <json parameters>` lines; once the prompt carries executed loops
  *   (the `**Loop N**` assistant messages PromptAssembler writes), a finalResponse that reports
  *   their results, so the loop ends.
  * - Other JSON-mode calls get an object in the shape their callers decode: a consolidation
  *   proposal when the prompt asks for `knowledgeType`, empty `skills`/`antipatterns`/`entities`
  *   lists for the learning and extraction prompts, else the prompt's own JSON example with its
  *   strings filled from the request.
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
    val reasoning = (turn.stream && turn.json) || all.contains("finalResponse") || all.contains("nextPlan")
    val content =
      if reasoning then reflection(turn.messages).noSpaces
      else if turn.json then jsonAnswer(all, lastUser).noSpaces
      else reply(requestOf(lastUser))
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
      val request = users.headOption.map(m => requestOf(m.text)).getOrElse("")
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
    """(?im)^[ \t]*(?:#{1,6}[ \t]*)?\*{0,2}(?:user(?:'s)? request|current request|request|user message|message|question|task)\*{0,2}[ \t]*:[ \t]*\*{0,2}[ \t]*(.*)$""".r

  /** The user's own words in a prompt: the text in `<request>` tags, else after a `Request:`
    * (or `User request:`, `Message:`, `Question:`, `Task:`) label up to the next blank line, else
    * the whole text. */
  def requestOf(text: String): String =
    RequestTag.findFirstMatchIn(text).map(_.group(1)).orElse {
      RequestLabel.findFirstMatchIn(text).map { m =>
        val rest = text.substring(m.end).linesIterator.toList
        val more =
          if m.group(1).trim.nonEmpty then rest.takeWhile(_.trim.nonEmpty)
          else rest.dropWhile(_.trim.isEmpty).takeWhile(_.trim.nonEmpty)
        (m.group(1) :: more).mkString("\n")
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
    "only", "item", "items", "name", "description", "category", "guidance", "knowledgetype", "reasoning")

  /** The JSON answer for a non-reasoning JSON-mode prompt. */
  def jsonAnswer(all: String, lastUser: String): Json =
    val lower = all.toLowerCase
    if all.contains("knowledgeType") then consolidation(all)
    else if List("skills", "antipatterns", "entities").exists(lower.contains) then
      // Nothing is learned from a stand-in's conversation: every extraction comes back empty.
      Json.obj("skills" -> Json.arr(), "antipatterns" -> Json.arr(), "entities" -> Json.arr())
    else
      val text = reply(requestOf(lastUser))
      exampleObject(all).map(fill(_, text)).getOrElse(Json.obj("response" -> Json.fromString(text)))

  /** A merged item named after the words the consolidated entries share most. */
  def consolidation(prompt: String): Json =
    val counts = words(prompt).map(_.toLowerCase).filter(w => w.length > 3 && !Stop.contains(w) && !w.forall(_.isDigit))
      .groupBy(identity).view.mapValues(_.size).toList.sortBy { case (w, n) => (-n, w) }
    val top = counts.take(3).map(_._1)
    val lower = prompt.toLowerCase
    val kind =
      if lower.split("antipattern", -1).length > lower.split("skill", -1).length then "antipattern"
      else if lower.split("entity", -1).length > lower.split("skill", -1).length then "entity"
      else "skill"
    val title = if top.isEmpty then "Merged item" else top.map(_.capitalize).mkString(" ")
    Json.obj(
      "name" -> Json.fromString(title),
      "description" -> Json.fromString(s"One $kind covering ${if top.isEmpty then "the given items" else top.mkString(", ")}"),
      "category" -> Json.fromString(top.headOption.getOrElse("general")),
      "guidance" -> Json.fromString(s"Apply what the merged items share: ${if top.isEmpty then "their common steps" else top.mkString(", ")}."),
      "knowledgeType" -> Json.fromString(kind),
      "reasoning" -> Json.fromString(s"The items share the terms ${top.mkString(", ")}.")
    )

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

  /** The example with each string replaced by the answer text and each array emptied. */
  private def fill(example: Json, text: String): Json =
    example.fold(
      Json.Null,
      b => Json.fromBoolean(b),
      n => Json.fromJsonNumber(n),
      _ => Json.fromString(text),
      _ => Json.arr(),
      obj => Json.fromJsonObject(obj.mapValues(fill(_, text)))
    )
