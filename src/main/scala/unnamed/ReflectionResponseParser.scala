/*
 * Turns raw model output into circe JSON and then into a ReflectionResult, recovering from common
 * damage along the way. parseResponse strips a surrounding code fence and tries a strict parse. If
 * that fails, it falls back in turn to the first parseable balanced object, to removing a doubled
 * opening token, and to escaping raw control characters inside strings. parseReflectionResult
 * decodes that JSON, and when parsing or decoding fails it salvages finalResponse and any nextPlan
 * actions from the cut-off text, marking the result truncated. splitThinkBlock separately splits a
 * leading think block off the answer.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.ParsingFailure
import io.circe.parser.parse

import scala.annotation.tailrec
import scala.collection.mutable
import scala.util.matching.Regex

object ReflectionResponseParser extends LazyLogging:

  /**
   * Anchored at both ends, so it matches only when the whole trimmed text is one fenced block;
   * group 1 is the body without an optional language tag, e.g. "```json\n{}\n```" yields "{}".
   */
  private val codeFencePattern: Regex = """(?s)^```\w*\s*\n?(.*?)\n?\s*```\s*$""".r

  private val ThinkOpenTag  = "<think>"
  private val ThinkCloseTag = "</think>"

  /**
   * Leading whitespace is ignored when looking for the tag, but input without it comes back
   * untouched and untrimmed. An unclosed tag treats everything as thinking with an empty answer. A
   * blank think body becomes None, e.g. "<think></think> hi" gives (None, "hi").
   */
  def splitThinkBlock(s: String): (Option[String], String) =
    val trimmed = s.stripLeading()
    if !trimmed.startsWith(ThinkOpenTag) then (None, s)
    else
      val afterOpen = trimmed.substring(ThinkOpenTag.length)
      afterOpen.indexOf(ThinkCloseTag) match
        case -1 =>
          val t = afterOpen.trim
          (if t.nonEmpty then Some(t) else None, "")
        case closeIdx =>
          val think = afterOpen.substring(0, closeIdx).trim
          val rest  = afterOpen.substring(closeIdx + ThinkCloseTag.length).trim
          (if think.nonEmpty then Some(think) else None, rest)

  private def stripCodeFence(s: String): String =
    val trimmed = s.trim
    codeFencePattern.findFirstMatchIn(trimmed) match
      case Some(m) => m.group(1).trim
      case None    => trimmed

  private def extractBalancedJsonObject(s: String): Option[Json] =
    // Marks every position that lies inside a string literal
    val inStr                          = new Array[Boolean](s.length)
    var scanStr                        = false
    var scanEsc                        = false
    for i <- s.indices do
      val c = s.charAt(i)
      if scanStr then
        inStr(i) = true
        if scanEsc then scanEsc = false
        else if c == '\\' then scanEsc = true
        else if c == '"' then scanStr = false
      else if c == '"' then scanStr = true
    // Tries each unquoted '{' in turn and returns the first balanced block that parses
    @tailrec
    def tryFrom(idx: Int): Option[Json] =
      if idx >= s.length then None
      else if s.charAt(idx) != '{' || inStr(idx) then tryFrom(idx + 1)
      else
        // Braces and brackets share one depth counter without checking their kind, so a mismatched
        // block is caught only by the parse below, which then moves on to the next '{'.
        var depth = 0
        var end   = -1
        var j     = idx
        while j < s.length && end < 0 do
          if !inStr(j) then
            s.charAt(j) match
              case '{' | '[' => depth += 1
              case '}' | ']' =>
                depth -= 1
                if depth == 0 then end = j
              case _         =>
          j += 1
        // An outer object that never closes is skipped, so a complete object nested inside it can
        // still be returned, e.g. '{"x": {"y":1}' yields {"y":1}.
        if end < 0 then tryFrom(idx + 1)
        else
          parse(s.substring(idx, end + 1)) match
            case Right(json) => Some(json)
            case Left(_)     => tryFrom(idx + 1)
    tryFrom(0)

  private def escapeControlCharsInStrings(s: String): Option[Json] =
    val sb = new StringBuilder(s.length)
    var inString = false
    var escaped = false
    var repaired = false
    for ch <- s do
      if inString && ch < 0x20 then
        ch match
          case '\n' => sb.append("\\n")
          case '\r' => sb.append("\\r")
          case '\t' => sb.append("\\t")
          case c    => sb.append(f"\\u${c.toInt}%04x")
        repaired = true
        // The control character consumes any pending backslash, so escape state is reset.
        escaped = false
      else
        sb.append(ch)
        if inString then
          if escaped then escaped = false
          else if ch == '\\' then escaped = true
          else if ch == '"' then inString = false
        else if ch == '"' then inString = true
    val primary = if repaired then Some(sb.toString) else None
    primary.flatMap { fixed =>
      parse(fixed).toOption
        .orElse(extractBalancedJsonObject(fixed))
        .orElse(recoverDuplicatedOpenToken(fixed))
    }.orElse(recoverPrefixedControlChars(s))

  /**
   * Text that starts with brace, quote, brace, quote; the helper below replaces those first three
   * characters with one brace, so '{"{"a":1}' becomes '{"a":1}'.
   */
  private val DuplicatedOpenTokenPrefix = "{\"{\""

  // Result used when the model could not decide; not referenced here
  private val indecisionFallbackResult = ReflectionResult(
    nextPlan = None,
    finalResponse = Some("I completed the requested actions. Please let me know if you need anything else.")
  )

  private def recoverDuplicatedOpenToken(s: String): Option[Json] =
    stripDuplicatedOpenPrefix(s)
      .flatMap(stripped => parse(stripped).toOption.orElse(extractBalancedJsonObject(stripped)))

  private def stripDuplicatedOpenPrefix(s: String): Option[String] =
    val trimmed = s.stripLeading()
    if trimmed.startsWith(DuplicatedOpenTokenPrefix) then
      Some("{" + trimmed.substring(3))
    else None

  private def recoverPrefixedControlChars(s: String): Option[Json] =
    stripDuplicatedOpenPrefix(s).flatMap(escapeControlCharsInStrings)

  /**
   * Reads a string value by hand so it works even when the text stops mid-value. The earlier of
   * the two key spellings wins. A closing quote returns the decoded content, even if empty. If the
   * input ends first, the partial content is returned, or None if nothing was read. For example
   * '{"finalResponse":"Hi\nthe' yields "Hi", a newline and "the".
   */
  def extractStringField(s: String, field: String): Option[String] =
    val candidates   = List(s""""$field":"""", s""""$field": """")
    val (pos, patternLength) = candidates
      .map(p => (s.indexOf(p), p.length))
      .filter(_._1 >= 0)
      .sortBy(_._1)
      .headOption
      .getOrElse((-1, 0))
    if pos < 0 then None
    else
      val start = pos + patternLength
      if start <= 0 then None
      else
        val content = new StringBuilder
        var escaped = false
        var i       = start
        while i < s.length do
          val c = s.charAt(i)
          if escaped then
            escaped = false
            c match
              case 'n'  => content.append('\n')
              case 't'  => content.append('\t')
              case 'r'  => content.append('\r')
              case '"'  => content.append('"')
              case '\\' => content.append('\\')
              case 'b'  => content.append('\b')
              case 'f'  => content.append('\f')
              case 'u'  =>
                // -1 stops the loop and keeps what was read. 0 keeps a literal 'u' and drops the
                // backslash. Otherwise the index moves to the last consumed hex digit before the
                // loop's own increment.
                unicodeEscape(s, i + 1, content) match
                  case -1 => i = s.length
                  case 0  => content.append(c)
                  case n  => i += n
              case _    => content.append(c)
          else if c == '\\' then escaped = true
          else if c == '"' then return Some(content.toString)
          else content.append(c)
          i += 1
        if content.nonEmpty then Some(content.toString) else None

  // Returns -1 when the input ends too early, 0 for invalid hex, otherwise the number of consumed chars
  private def unicodeEscape(s: String, hexStart: Int, content: StringBuilder): Int =
    if hexStart + 4 > s.length then -1
    else
      val hex = s.substring(hexStart, hexStart + 4)
      if !hex.forall(isHexDigit) then 0
      else
        val cp = Integer.parseInt(hex, 16).toChar
        if Character.isHighSurrogate(cp) then
          // When the input ends right after a high surrogate, it is dropped by returning -1 rather
          // than appended unpaired.
          if hexStart + 4 == s.length then -1
          else if hexStart + 4 + 6 <= s.length && s.charAt(hexStart + 4) == '\\' && s.charAt(hexStart + 5) == 'u' then
            val hex2 = s.substring(hexStart + 6, hexStart + 10)
            if hex2.forall(isHexDigit) then
              val lo = Integer.parseInt(hex2, 16).toChar
              if Character.isLowSurrogate(lo) then
                content.append(cp)
                content.append(lo)
                10
              else
                content.append(cp)
                4
            else
              content.append(cp)
              4
          else
            content.append(cp)
            4
        else
          content.append(cp)
          4

  private def isHexDigit(c: Char): Boolean =
    (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F')

  /**
   * The strict parse error is the one returned when every recovery fails; a successful recovery is
   * only logged at debug level.
   */
  def parseResponse(s: String): Either[ParsingFailure, Json] =
    val stripped = stripCodeFence(s)
    parse(stripped) match
      case Right(json) => Right(json)
      case Left(err)   =>
        extractBalancedJsonObject(stripped)
          .orElse(recoverDuplicatedOpenToken(stripped))
          .orElse(escapeControlCharsInStrings(stripped))
          .map { json =>
            logger.debug("Recovered JSON object from mangled LLM response - strict parse error: {}", err.getMessage)
            json
          }
          .toRight(err)

  def parseReflectionResult(s: String): Option[ReflectionResult] =
    val stripped = stripCodeFence(s)
    logger.debug("Parsing reflection result from response - length={}", stripped.length)
    // Both a parse failure and a failure to decode into ReflectionResult go through the same
    // truncation recovery.
    parseResponse(stripped).flatMap(_.as[ReflectionResult]).left.map(_.getMessage) match
      case Right(result) => Some(result)
      case Left(error)   => recoverTruncatedReflection(stripped, error)

  /**
   * Returns None only when neither field can be recovered. An empty finalResponse counts as
   * missing. nextPlan is decoded from the whole text if it parses, otherwise rebuilt from salvaged
   * actions.
   */
  private def recoverTruncatedReflection(s: String, error: String): Option[ReflectionResult] =
    logger.debug("Failed to parse reflection JSON - error: {}, preview: {}", error, s.take(300).replace("\n", " "))
    val recoveredFinal = extractStringField(s, "finalResponse").filter(_.nonEmpty)
    val recoveredPlan  =
      parse(s).toOption.flatMap(_.hcursor.downField("nextPlan").as[ActionPlan].toOption)
        .orElse(recoverTruncatedActions(s))
    if recoveredFinal.isEmpty && recoveredPlan.isEmpty then
      logger.debug("Could not recover any fields from truncated reflection - fullResponse: {}", s.take(500))
      None
    else
      logger.warn(
        "Reflection JSON did not complete - recovered fields from a truncated stream: hasNextPlan={}, hasFinalResponse={} ({} chars, tail: '{}'). If the text ends mid-sentence, the stream was cut before completion - inspect upstream token limits and stream termination.",
        recoveredPlan.isDefined,
        recoveredFinal.isDefined,
        recoveredFinal.map(_.length).getOrElse(0),
        recoveredFinal.map(_.takeRight(40).replace("\n", " ")).getOrElse("")
      )
      Some(ReflectionResult(
        nextPlan = recoveredPlan,
        finalResponse = recoveredFinal,
        truncated = true
      ))

  // Salvages the complete (or brace-closable) action objects from a cut-off "nextPlan.actions" array
  private def recoverTruncatedActions(s: String): Option[ActionPlan] =
    val planIdx = s.indexOf("\"nextPlan\"")
    val arrIdx  = if planIdx >= 0 then s.indexOf("\"actions\"", planIdx) else -1
    val open    = if arrIdx >= 0 then s.indexOf('[', arrIdx) else -1
    if open < 0 then None
    else
      val actions = mutable.ListBuffer[PlannedAction]()
      var i       = open + 1
      while i < s.length do
        while i < s.length && s.charAt(i).isWhitespace do i += 1
        if i < s.length && s.charAt(i) == '{' then
          val start = i
          var depth = 1
          i += 1
          while i < s.length && depth > 0 do
            s.charAt(i) match
              case '"' =>
                i += 1
                while i < s.length && s.charAt(i) != '"' do
                  if s.charAt(i) == '\\' && i + 1 < s.length then i += 1
                  i += 1
              case '{' => depth += 1
              case '}' => depth -= 1
              case _   =>
            i += 1
          if depth == 0 then
            parse(s.substring(start, i)).flatMap(_.as[PlannedAction]).toOption.foreach(actions += _)
          else if i >= s.length && depth > 0 then
            // One '}' is appended per open level, e.g. '{"a":{"b":1' ends at depth 2 and becomes
            // '{"a":{"b":1}}'. Text cut inside a string still fails to parse and is dropped.
            val closed = s.substring(start, math.min(i, s.length)) + "}" * depth
            parse(closed).flatMap(_.as[PlannedAction]).toOption.foreach { action =>
              logger.debug("Recovered truncated action by closing {} outstanding braces", depth)
              actions += action
            }
        else if i < s.length && s.charAt(i) == ',' then i += 1
        else if i < s.length && s.charAt(i) == ']' then i = s.length
        else i += 1
      if actions.nonEmpty then
        logger.debug("Extracted {} complete actions from truncated nextPlan JSON", actions.size)
        // Built from the salvaged actions, with an empty string and 0.5f for the other two
        // arguments.
        Some(ActionPlan(actions.toList, "", 0.5f))
      else None

end ReflectionResponseParser
