/*
 * Routes a JSON request to one of two language-model text tasks, structured extraction or
 * summarization, and returns the model's answer as an InstrumentResult. The invoke method picks
 * the task from the command field, and each task method then follows the same path: read
 * parameters, reject empty text, build a prompt with PromptBuilder, call
 * cognitionProvider.complete, and map the reply and token usage into a result. Any failed
 * completion is recovered into an error result, and the companion's withErrorResult attaches usage
 * for lost attempts. The instance holds no mutable state between calls.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.parser.parse
import io.circe.Json
import io.circe.syntax._
import hefty.core.cognition.CognitionProvider
import hefty.core.instrument.InstrumentHelpers._
import hefty.core.instrument._

import scala.concurrent.{ExecutionContext, Future}

/**
 * Internal instrument that wraps CognitionProvider.complete() with a prompt layer.
 * Supports two commands:
 *
 *  - `extract` — LLM-powered structured data extraction guided by a JSON schema.
 *  - `summarize` — LLM-powered text summarization with configurable style and length.
 */
class TextAssistInstrument(
  cognitionProvider: CognitionProvider
) extends Instrument with LazyLogging {
  import TextAssistInstrument._

  override val name: String = "text_assist"
  override val origin = InstrumentOrigin.Internal
  override val riskLevel: RiskLevel = RiskLevel.ReadOnly

  /**
   * Only command and text are required. The advertised maxLength default of 8192 matches the
   * fallback used in invokeSummarize, so the two must change together.
   */
  override val metadata: InstrumentMetadata = {
    val required = List("command", "text")

    val json = makeSchemaWithRequired(
      required,
      "command" -> enumProp(List("extract", "summarize"),
        "The operation to perform: 'extract' for structured data extraction, 'summarize' for text summarization"),
      "text" -> prop("string", "The text to process"),
      "focus" -> prop("string", "Optional focus directive to steer the LLM (e.g. 'focus on deployment configuration values')"),
      "schema" -> prop("object", "JSON schema describing the expected output shape (used with 'extract' command)"),
      "instructions" -> prop("string", "Additional extraction instructions to guide the LLM (used with 'extract' command)"),
      "maxLength" -> propWithDefault("integer", "Maximum summary length in tokens (used with 'summarize' command, default 8192)", Json.fromInt(8192)),
      "style" -> enumProp(List("brief", "detailed", "bullets"),
        "Summary style: brief, detailed, or bullets (used with 'summarize' command)")
    )

    val resultSchema = makeSchema(
      "result" -> prop("string", "Markdown-formatted output"),
    )

    InstrumentMetadata(
      name = name,
      category = InstrumentCategory.Process,
      description = "Extract structured data or summarize text based on the command parameter. " +
        "Use 'extract' to pull structured data from text guided by a JSON schema, " +
        "or 'summarize' to condense text with configurable style and length.",
      accessMode = AccessMode.Shared,
      platform = Platform.All,
      inputSchema = json,
      outputSchema = resultSchema,
      sideEffects = List.empty,
      defaultTimeoutMs = 120000L,
      maxTimeoutMs = 300000L,
      keywords = List("text", "extract", "summarize", "analysis", "summarization", "data", "summary")
    )
  }

  override def invoke(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    // A missing or non-string command becomes the empty string and falls to the error branch.
    // Surrounding spaces and case are ignored, so " Summarize " still selects summarization.
    val command = json.hcursor.get[String]("command").getOrElse("").trim.toLowerCase

    if (command == "extract") invokeExtract(json, context)
    else if (command == "summarize") invokeSummarize(json, context)
    else Future.successful(
      InstrumentResult.stdio(
        stdout = "",
        stderr = s"Invalid or missing command '$command'. Valid commands: extract, summarize.",
        status = InstrumentResultStatus.Error,
        error = Some(InstrumentError("INVALID_COMMAND", "Valid commands are: extract, summarize", None))))
  }

  override def healthCheck()(implicit context: ExecutionContext): Future[InstrumentHealth] = Future.successful(InstrumentHealth.Healthy)

  // ── extract command ────────────────────────────────────────────────────

  private def invokeExtract(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val text = extractTextParam(json, "text")
    // Any JSON value is accepted here, not only an object, and an absent schema becomes None.
    val schema = json.hcursor.get[Json]("schema").toOption
    val instructions = json.hcursor.get[String]("instructions").getOrElse("")
    // A focus made only of whitespace counts as absent, so the prompt builder never receives a
    // blank directive.
    val focus = json.hcursor.get[String]("focus").toOption.filter(_.trim.nonEmpty)
    val startTime = System.currentTimeMillis()

    // Empty text returns an error at once, without calling the provider, and its duration covers
    // only parameter reading.
    if (text.isEmpty) {
      return Future.successful(
        InstrumentResult.stdio(
          stdout = "",
          stderr = "Text cannot be empty",
          status = InstrumentResultStatus.Error,
          error = Some(InstrumentError("INVALID_INPUT", "Text cannot be empty", None)),
          durationMs = System.currentTimeMillis() - startTime))
    }

    ActivityContext.withActivityId(context.activityId) {
    logger.debug(s"text_assist (extract) rendering prompt in agent language '${context.agentLanguage.getOrElse("default")}'")
    }
    val prompt = PromptBuilder.extractionPrompt(text, schema, instructions, focus, context.agentLanguage)

    // Extraction uses a fixed budget of 1000 tokens, whatever the input size.
    cognitionProvider.complete(prompt, maxTokens = 1000).map { case (response, usage) =>
      val elapsed = System.currentTimeMillis() - startTime
      val output = {
        // The greedy match runs from the first '{' to the last '}', across newlines. For the reply
        // 'Result: {"a":1} done' it yields {"a":1}. For '{"a":1} and {"b":2}' the span covers both
        // objects, fails to parse, and the reply falls back to the raw wrapper.
        val pattern = """\{[\s\S]*\}""".r
        // Parsed JSON is re-serialized compactly. A reply with no parsable span becomes {"raw":
        // trimmed reply}, so stdout is always a JSON string.
        pattern.findFirstIn(response).flatMap(parse(_).toOption).getOrElse(toRawJson(response)).noSpaces
      }
      val usageJson = usage.map(_.asJson)
      InstrumentResult.stdio(stdout = output, durationMs = elapsed, llmUsage = usageJson)
    }.recover {
      // Every failure of the completion future is turned into a result instead of a failed future,
      // timed from the same start as a success.
      case e: Throwable =>
        withErrorResult(
          errorTimed("EXTRACTION_FAILED", e.getMessage, System.currentTimeMillis() - startTime),
          e)
    }
  }

  // ── summarize command ──────────────────────────────────────────────────

  private def invokeSummarize(json: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val text = extractTextParam(json, "text")
    // A missing or non-integer maxLength falls back to 8192.
    val maxLength = json.hcursor.get[Int]("maxLength").getOrElse(8192)
    // Style is passed through unchecked, so values outside the advertised enum reach the prompt
    // builder as given.
    val style = json.hcursor.get[String]("style").getOrElse("brief")
    val focus = json.hcursor.get[String]("focus").toOption.filter(_.trim.nonEmpty)
    val startTime = System.currentTimeMillis()

    if (text.isEmpty) {
      return Future.successful(
        InstrumentResult.stdio(
          stdout = "",
          stderr = "Text cannot be empty",
          status = InstrumentResultStatus.Error,
          error = Some(InstrumentError("INVALID_INPUT", "Text cannot be empty", None)),
          durationMs = System.currentTimeMillis() - startTime))
    }

    ActivityContext.withActivityId(context.activityId) {
    logger.debug(s"text_assist (summarize) rendering prompt in agent language '${context.agentLanguage.getOrElse("default")}'")
    }
    val prompt = PromptBuilder.summaryPrompt(text, maxLength, style, focus, context.agentLanguage)

    // The token budget is twice maxLength via a left shift: the default 8192 gives 16384, and 500
    // gives 1000.
    cognitionProvider.complete(prompt, maxTokens = maxLength << 1).map { case (response, usage) =>
      val elapsed = System.currentTimeMillis() - startTime
      // The summary is only trimmed, never parsed, so it is returned as plain text.
      val output: String = response.trim
      val usageJson = usage.map(_.asJson)
      InstrumentResult.stdio(stdout = output, durationMs = elapsed, llmUsage = usageJson)
    }.recover {
      case e: Throwable =>
        withErrorResult(
          errorTimed("SUMMARIZATION_FAILED", e.getMessage, System.currentTimeMillis() - startTime),
          e)
    }
  }

  /**
   * Wraps text that could not be parsed as JSON, so extraction output keeps a JSON shape.
   */
  private def toRawJson(s: String): Json = Json.obj("raw" -> Json.fromString(s.trim))
}

object TextAssistInstrument {

  /**
   * Attach the usage described for the failure, if any, to the error result.
   */
  private def withErrorResult(result: InstrumentResult, e: Throwable): InstrumentResult = {
    // describeLostAttempts yields an optional description, which is serialized to JSON when
    // present.
    val errorUsage = ProviderFailureClassifier.describeLostAttempts(e)
      .map { d => d.asJson }
    // The copy replaces llmUsage outright, so when no description exists the error result carries
    // no usage.
    result.copy(llmUsage = errorUsage)
  }
}
