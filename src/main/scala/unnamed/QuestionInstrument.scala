/*
 * Answers a single question, either by asking the user or, in autonomous mode, by asking a
 * CognitionProvider, and always reports the outcome as an InstrumentResult whose stdout reads
 * "Question: <prompt>\nAnswer: <answer>". invoke reads every parameter up front and then picks one
 * of six paths. The choice is made first on context.autonomous, then on confirmMode, then on
 * whether options is empty. Interactive paths go through JsonRequestBroker.sendRequest with
 * separate success, timeout and error builders. Autonomous paths fall back to defaults when no
 * provider is configured or the provider call fails, and the companion's errorToJson fills
 * llmUsage on those failures.
 */
package unnamed

import hefty.core.cognition.CognitionProvider
import hefty.core.instrument._
import io.circe.syntax._
import io.circe.Json

import scala.concurrent.{ExecutionContext, Future}

/**
 * The `Question` instrument asks the user a question and waits for a response:
 * free-form text, a selection from options, or a yes/no confirmation.
 *
 * ## Parameters
 *   - **prompt** (required): The question or prompt text.
 *   - **options**: When provided, presents predefined choices (plus an automatic
 *     "Other" free-text option).
 *   - **placeholder**: Placeholder text shown in the free-form input field.
 *   - **multiline**: Whether free-form input should be multiline.
 *   - **multiSelect**: Whether multiple options can be selected.
 *   - **confirmMode**: When `true`, this is a yes/no confirmation prompt.
 *     Options are automatically set to `["Yes", "No"]`. The response has `confirmed: bool`.
 *   - **defaultValue**: Default answer used on timeout when `confirmMode` is `true`.
 *   - **timeoutMs**: Timeout in milliseconds. Defaults to 300000 (5 minutes).
 *
 * ## Autonomous Mode Support
 * When `context.autonomous` is set, the instrument delegates the answer to the
 * configured `CognitionProvider` instead of asking the user.
 */
class QuestionInstrument(private val cognitionProvider: Option[CognitionProvider]) extends Instrument {

  val name: String = "question"
  val origin: InstrumentOrigin = InstrumentOrigin.Internal
  val riskLevel: RiskLevel = RiskLevel.ReadOnly

  /**
   * defaultTimeoutMs here is the value invoke falls back to when the caller gives no timeoutMs, so
   * changing it changes every interactive wait that omits the parameter.
   */
  val metadata: InstrumentMetadata = InstrumentMetadata(
    name = name,
    category = InstrumentCategory.Process,
    description = "Ask the user a question — free-form text, selection from options, or yes/no confirmation",
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "prompt" -> Json.obj(
          "type" -> Json.fromString("string"),
          "description" -> Json.fromString("The question or prompt text to display")
        ),
        "options" -> Json.obj(
          "type" -> Json.fromString("array"),
          "items" -> Json.obj("type" -> Json.fromString("string")),
          "description" -> Json.fromString("Predefined choices. When provided, the user selects from these plus an automatic \"Other\" free-text option. When absent or empty, the user provides free-form text.")
        ),
        "placeholder" -> Json.obj(
          "type" -> Json.fromString("string"),
          "description" -> Json.fromString("Placeholder text for free-form input")
        ),
        "multiline" -> Json.obj(
          "type" -> Json.fromString("boolean"),
          "description" -> Json.fromString("Allow multiline free-form input")
        ),
        "multiSelect" -> Json.obj(
          "type" -> Json.fromString("boolean"),
          "description" -> Json.fromString("Allow multiple selections from options")
        ),
        "confirmMode" -> Json.obj(
          "type" -> Json.fromString("boolean"),
          "description" -> Json.fromString("When true, treat as a yes/no confirmation prompt. Options are auto-populated as [Yes, No].")
        ),
        "defaultValue" -> Json.obj(
          "type" -> Json.fromString("boolean"),
          "description" -> Json.fromString("Default value if timeout (used in confirmMode)")
        ),
        "timeoutMs" -> Json.obj(
          "type" -> Json.fromString("integer"),
          "description" -> Json.fromString("Timeout in milliseconds")
        )
      ),
      "required" -> Json.arr(Json.fromString("prompt"))
    ),
    outputSchema = Json.obj(
      "type" -> Json.fromString("object"),
      "properties" -> Json.obj(
        "input" -> Json.obj(
          "type" -> Json.fromString("string"),
          "description" -> Json.fromString("Free-form text answer (present when no options/confirmMode)")
        ),
        "selected" -> Json.obj(
          "type" -> Json.fromString("array"),
          "description" -> Json.fromString("Selected options (present when options provided and no confirmMode)")
        ),
        "confirmed" -> Json.obj(
          "type" -> Json.fromString("boolean"),
          "description" -> Json.fromString("Present in confirmMode — whether the user confirmed.")
        ),
        "cancelled" -> Json.obj(
          "type" -> Json.fromString("boolean"),
          "description" -> Json.fromString("Whether the user cancelled.")
        ),
        "timedOut" -> Json.obj(
          "type" -> Json.fromString("boolean"),
          "description" -> Json.fromString("Whether the request timed out.")
        )
      )
    ),
    List.empty,
    defaultTimeoutMs = 300_000L,
    maxTimeoutMs = 900_000L
  )

  /**
   * The branch order matters. Autonomous mode wins over everything, and confirmMode wins over
   * options, so a confirm request with options still takes a yes/no path. Options only choose
   * between the select and input paths.
   */
  def invoke(input: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    // Each parameter falls back independently when it is absent or has the wrong JSON type. For
    // example, "timeoutMs": "abc" decodes as a failure and yields the 300000 metadata default.
    val confirmMode = input.hcursor.get[Boolean]("confirmMode").getOrElse(false)
    val defaultVal = input.hcursor.get[Boolean]("defaultValue").getOrElse(false)
    val timeoutMs = input.hcursor.get[Long]("timeoutMs").getOrElse(metadata.defaultTimeoutMs)
    val options = input.hcursor.get[List[String]]("options").getOrElse(List.empty)
    // The empty-string default is what the interactive paths print. The autonomous branches
    // re-read the prompt with their own defaults ("Confirm?", "Provide input", "Select an
    // option").
    val prompt = input.hcursor.get[String]("prompt").getOrElse("")
    // The start time is taken before any request is sent, so every durationMs includes the time
    // spent waiting for the user or the provider.
    val startTime = System.currentTimeMillis()

    if (context.autonomous) {
      // Autonomous mode: resolve from the configured CognitionProvider
      if (confirmMode) {
        val promptText = input.hcursor.get[String]("prompt").getOrElse("Confirm?")
        // Prompt templates are resolved per agent language. Each autonomous path pulls its own
        // fragment key and fills only the placeholders that fragment names.
        val instrumentOptions = InstrumentOptionsLoader.resolveInstrumentOptions(context.agentLanguage)
        val template = PromptRegistry.requireFragment(instrumentOptions, "autonomousConfirmPrompt")
        val message = PromptRegistry.fillPlaceholders(template, Map("message" -> promptText))
        // The mapping is shared by the provider, failure and no-provider cases, so all of them
        // print the same "confirmed"/"denied" words as the interactive confirm path.
        val answerIf: Boolean => String = (answer: Boolean) => if (answer) "confirmed" else "denied"

        cognitionProvider match {
          case Some(provider) =>
            // The provider reply is parsed as JSON. A reply with no boolean "confirmed" field
            // falls back to defaultValue rather than to false.
            provider.complete(message, maxTokens = 200).map { case (answerJson, stats) =>
              val cursor = JsonRequestBroker.parseJson(answerJson).hcursor
              val confirmed = cursor.get[Boolean]("confirmed").getOrElse(defaultVal)
              val answer = answerIf(confirmed)
              val text = s"Question: $promptText\nAnswer: $answer"
              val endTime = System.currentTimeMillis()
              InstrumentResult.stdio(
                stdout = text,
                durationMs = endTime - startTime,
                llmUsage = stats.map(_.asJson)
              )
            }.recover {
              // Any failure of the provider future lands here, including exceptions thrown inside
              // the map above. The answer then becomes defaultValue, and stderr records the
              // failure instead of an Error status being set.
              case e =>
                val answer = answerIf(defaultVal)
                val text = s"Question: $promptText\nAnswer: $answer"
                val endTime = System.currentTimeMillis()
                InstrumentResult.stdio(
                  stdout = text,
                  stderr = "Autonomous confirm resolution failed",
                  llmUsage = QuestionInstrument.errorToJson(e),
                  durationMs = endTime - startTime
                )
            }
          // With no provider configured, no call is made and defaultValue is answered directly,
          // with no llmUsage attached.
          case None =>
            val answer = answerIf(defaultVal)
            val text = s"Question: $promptText\nAnswer: $answer"
            val endTime = System.currentTimeMillis()
            Future.successful(InstrumentResult.stdio(
              stdout = text,
              durationMs = endTime - startTime
            ))
        }
      } else if (options.isEmpty) {
        // Autonomous free-form text input
        val promptText = input.hcursor.get[String]("prompt").getOrElse("Provide input")
        // The free-form path uses the "autonomousInputPrompt" fragment and fills its "promptText"
        // placeholder, unlike the confirm path's "message".
        val instrumentOptions = InstrumentOptionsLoader.resolveInstrumentOptions(context.agentLanguage)
        val template = PromptRegistry.requireFragment(instrumentOptions, "autonomousInputPrompt")
        val message = PromptRegistry.fillPlaceholders(template, Map("promptText" -> promptText))
        cognitionProvider match {
          case Some(provider) =>
            provider.complete(message, maxTokens = 200).map { case (answerJson, stats) =>
              val cursor = JsonRequestBroker.parseJson(answerJson).hcursor
              // A missing or empty "input" field in the reply is reported as "(no input)" rather
              // than as an empty answer.
              val inputText = cursor.get[String]("input").getOrElse("")
              val text = if (inputText.nonEmpty) s"Question: $promptText\nAnswer: $inputText"
              else s"Question: $promptText\nAnswer: (no input)"
              val endTime = System.currentTimeMillis()
              InstrumentResult.stdio(
                stdout = text,
                durationMs = endTime - startTime,
                llmUsage = stats.map(_.asJson)
              )
            }.recover {
              case e =>
                // On provider failure no fallback answer can be invented for free text, so only a
                // fixed marker is printed alongside the failure details.
                val text = s"Question: $promptText\nAnswer: (autonomous resolution failed)"
                val endTime = System.currentTimeMillis()
                InstrumentResult.stdio(
                  stdout = text,
                  stderr = "Autonomous input resolution failed",
                  llmUsage = QuestionInstrument.errorToJson(e),
                  durationMs = endTime - startTime
                )
            }
          // Without a provider the free-form path cannot answer at all and says so in stdout.
          case None =>
            val endTime = System.currentTimeMillis()
            Future.successful(InstrumentResult.stdio(
              stdout = s"Question: $promptText\nAnswer: (no cognition provider)",
              durationMs = endTime - startTime
            ))
        }
      } else {
        // Autonomous selection from options
        val promptText = input.hcursor.get[String]("prompt").getOrElse("Select an option")
        val instrumentOptions = InstrumentOptionsLoader.resolveInstrumentOptions(context.agentLanguage)
        val template = PromptRegistry.requireFragment(instrumentOptions, "autonomousSelectPrompt")
        // Options reach the provider as one comma-joined string. For example, List("red","blue")
        // becomes "red, blue".
        val message = PromptRegistry.fillPlaceholders(template, Map(
          "promptText" -> promptText,
          "options" -> options.mkString(", ")
        ))
        cognitionProvider match {
          case Some(provider) =>
            provider.complete(message, maxTokens = 200).map { case (answerJson, stats) =>
              val cursor = JsonRequestBroker.parseJson(answerJson).hcursor
              // If the reply has no "selected" list, the first option is used. With options
              // ["red","blue"] that answers "red". A returned list is printed as given, joined
              // with ", ".
              val selected = cursor.get[List[String]]("selected").getOrElse(options.headOption.toList)
              val text = s"Question: $promptText\nAnswer: ${selected.mkString(", ")}"
              val endTime = System.currentTimeMillis()
              InstrumentResult.stdio(
                stdout = text,
                durationMs = endTime - startTime,
                llmUsage = stats.map(_.asJson)
              )
            }.recover {
              case e =>
                // Options is non-empty in this branch, so headOption always yields the first
                // option here.
                val answer = options.headOption.getOrElse("")
                val text = s"Question: $promptText\nAnswer: $answer"
                val endTime = System.currentTimeMillis()
                InstrumentResult.stdio(
                  stdout = text,
                  stderr = "Autonomous select resolution failed",
                  llmUsage = QuestionInstrument.errorToJson(e),
                  durationMs = endTime - startTime
                )
            }
          case None =>
            // The no-provider case makes the same first-option choice as the failure case.
            val answer = options.headOption.getOrElse("")
            val text = s"Question: $promptText\nAnswer: $answer"
            val endTime = System.currentTimeMillis()
            Future.successful(InstrumentResult.stdio(
              stdout = text,
              durationMs = endTime - startTime
            ))
        }
      }
    } else if (confirmMode) {
      // User confirmation via confirm request
      JsonRequestBroker.sendRequest(
        requestPrefix = "confirm",
        activityId = context.activityId,
        requestTimeBudgetMs = timeoutMs,
        onSuccess = { json =>
          // An explicit "confirmed" boolean is preferred. Otherwise the reply counts as confirmed
          // only when the first selected entry is exactly "Yes". For example, {"selected":["No"]}
          // gives false, and {} gives false.
          val confirmed = json.hcursor.get[Boolean]("confirmed").getOrElse(
            json.hcursor.get[List[String]]("selected").getOrElse(List.empty).headOption.contains("Yes")
          )
          val answer = if (confirmed) "confirmed" else "denied"
          val text = s"Question: $prompt\nAnswer: $answer"
          val endTime = System.currentTimeMillis()
          InstrumentResult.stdio(
            stdout = text,
            durationMs = endTime - startTime
          )
        },
        timeoutResult = {
          // On timeout the confirm path answers with defaultValue, which is the only place the
          // interactive flow uses it.
          val answer = if (defaultVal) "confirmed" else "denied"
          val text = s"Question: $prompt\nAnswer: $answer"
          val endTime = System.currentTimeMillis()
          InstrumentResult.stdio(
            stdout = text,
            stderr = "User confirm timed out",
            durationMs = endTime - startTime
          )
        },
        errorResult = (e: Throwable) => {
          // All three interactive error builders return an Error status with code QUESTION_ERROR
          // and empty stdout, unlike timeouts, which keep the question text.
          val errMsg = e.getMessage
          val endTime = System.currentTimeMillis()
          InstrumentResult.stdio(
            stdout = "",
            stderr = errMsg,
            status = InstrumentResultStatus.Error,
            error = Some(InstrumentError(
              code = "QUESTION_ERROR",
              message = e.getMessage,
              details = None
            )),
            durationMs = endTime - startTime
          )
        }
      )
    } else if (options.nonEmpty) {
      // User selection from options via select request
      JsonRequestBroker.sendRequest(
        requestPrefix = "select",
        activityId = context.activityId,
        requestTimeBudgetMs = timeoutMs,
        onSuccess = { json =>
          // Cancellation overrides any selection. {"selected":["a"],"cancelled":true} prints
          // "(cancelled)", while an empty list without cancelled prints an empty answer.
          val selected = json.hcursor.get[List[String]]("selected").getOrElse(List.empty)
          val cancelled = json.hcursor.get[Boolean]("cancelled").getOrElse(false)
          val answer = if (cancelled) "(cancelled)" else selected.mkString(", ")
          val text = s"Question: $prompt\nAnswer: $answer"
          val endTime = System.currentTimeMillis()
          InstrumentResult.stdio(
            stdout = text,
            durationMs = endTime - startTime
          )
        },
        timeoutResult = {
          // A select timeout gives no fallback choice, only a marker in stdout and a note in
          // stderr.
          val text = s"Question: $prompt\nAnswer: (timed out)"
          val endTime = System.currentTimeMillis()
          InstrumentResult.stdio(
            stdout = text,
            stderr = "User select timed out",
            durationMs = endTime - startTime
          )
        },
        errorResult = (e: Throwable) => {
          val errMsg = e.getMessage
          val endTime = System.currentTimeMillis()
          InstrumentResult.stdio(
            stdout = "",
            stderr = errMsg,
            status = InstrumentResultStatus.Error,
            error = Some(InstrumentError(
              code = "QUESTION_ERROR",
              message = e.getMessage,
              details = None
            )),
            durationMs = endTime - startTime
          )
        }
      )
    } else {
      // User free-form text input via input request
      JsonRequestBroker.sendRequest(
        requestPrefix = "input",
        activityId = context.activityId,
        requestTimeBudgetMs = timeoutMs,
        onSuccess = { json =>
          // The input reply has no cancelled flag to read, so an empty or missing "input" string
          // is what gets reported as "(cancelled)".
          val inputText = json.hcursor.get[String]("input").getOrElse("")
          val text = if (inputText.nonEmpty) s"Question: $prompt\nAnswer: $inputText"
                     else s"Question: $prompt\nAnswer: (cancelled)"
          val endTime = System.currentTimeMillis()
          InstrumentResult.stdio(
            stdout = text,
            durationMs = endTime - startTime
          )
        },
        timeoutResult = {
          // A free-form timeout reports the same "(timed out)" marker as the select path.
          val text = s"Question: $prompt\nAnswer: (timed out)"
          val endTime = System.currentTimeMillis()
          InstrumentResult.stdio(
            stdout = text,
            stderr = "User input timed out",
            durationMs = endTime - startTime
          )
        },
        errorResult = (e: Throwable) => {
          val errMsg = e.getMessage
          val endTime = System.currentTimeMillis()
          InstrumentResult.stdio(
            stdout = "",
            stderr = errMsg,
            status = InstrumentResultStatus.Error,
            error = Some(InstrumentError(
              code = "QUESTION_ERROR",
              message = e.getMessage,
              details = None
            )),
            durationMs = endTime - startTime
          )
        }
      )
    }
  }

  /**
   * Health is reported as Healthy unconditionally. The cognition provider and the request broker
   * are not probed.
   */
  def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)
}

/** Companion object for [[QuestionInstrument]], providing an error serialization helper.
 */
object QuestionInstrument {

  /** Serialize recorded provider failures (if any) into JSON. */
  def errorToJson(e: Throwable): Option[io.circe.Json] = {
    // describeLostAttempts returns an Option, so when no failure attempts are recorded the result
    // is None and llmUsage is left out of the result.
    ProviderFailureClassifier
      .describeLostAttempts(e)
      .map(_.asJson)
  }
}
