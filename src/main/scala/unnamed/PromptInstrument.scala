/*
 * Turns a configured prompt template into an instrument. Metadata is built once from the config at
 * construction. invoke fills the template's {{key}} placeholders from the JSON input, sends the
 * result to the cognition provider with the configured token limit, and wraps the trimmed reply
 * with its elapsed time. A failed completion is recovered into a PROMPT_FAILED result instead of a
 * failed future.
 */
package unnamed

import com.typesafe.scalalogging.LazyLogging
import io.circe.Json
import io.circe.syntax._
import hefty.core.cognition.CognitionProvider
import hefty.core.instrument._
import hefty.core.instrument.InstrumentHelpers._
import scala.concurrent.{ExecutionContext, Future}

/**
 * Instrument backed by a custom prompt template.
 *
 * Inputs are substituted into the prompt template through `{{key}}` placeholders.
 */
class PromptInstrument(
    val config: PromptInstrumentConfig,
    cognitionProvider: CognitionProvider
) extends Instrument with LazyLogging {

  override val name: String = config.name
  override val origin: InstrumentOrigin = InstrumentOrigin.Dynamic(DynamicSource.CustomPrompt(config.id))
  override val riskLevel: RiskLevel = config.riskLevel

  override val metadata: InstrumentMetadata = InstrumentMetadata(
    name = config.name,
    category = InstrumentCategory.Process,
    description = config.description,
    accessMode = AccessMode.Shared,
    platform = Platform.All,
    inputSchema = config.inputSchema,
    outputSchema = config.outputSchema,
    sideEffects = List.empty,
    defaultTimeoutMs = 120000L,
    maxTimeoutMs = 600000L,
    keywords = KeywordExtractor.promptKeywords(config)
  )

  logger.debug(
    "Derived {} keywords for dynamic instrument '{}': {}",
    metadata.keywords.size, name, metadata.keywords.mkString(", ")
  )

  override def invoke(input: Json, context: InvocationContext)(implicit ec: ExecutionContext): Future[InstrumentResult] = {
    val renderedPrompt = {
      var p = config.promptTemplate
      // Input that is not a JSON object leaves the template unchanged, and placeholders with no
      // matching key stay literal.
      input.asObject.foreach { obj =>
        obj.toMap.foreach { case (key, value) =>
          // String values go in without quotes; other values go in as compact JSON, e.g. {"n":3}
          // puts 3 in place of {{n}}.
          val replacement = value.asString.getOrElse(value.noSpaces)
          // Keys are applied one after another, so a value containing another {{key}} can be
          // replaced again by a later key.
          p = p.replace(s"{{$key}}", replacement)
        }
      }
      p
    }

    // Taken before the call so both the success and failure paths report the full completion time.
    val startTime = System.currentTimeMillis()
    cognitionProvider.complete(renderedPrompt, config.maxTokens).map {
      case (response, usage) =>
        val elapsed = System.currentTimeMillis() - startTime
        InstrumentResult.stdio(response.trim, durationMs = elapsed, llmUsage = usage.map(_.asJson))
    }.recover {
      case e =>
        logger.warn("Prompt instrument {} failed: {}", config.name: Any, e.getMessage)
        val result = errorTimed("PROMPT_FAILED", e.getMessage, System.currentTimeMillis() - startTime)
        // The error result also carries any usage data returned for lost attempts.
        result.copy(llmUsage = ProviderFailureClassifier.describeLostAttempts(e).map(_.asJson))
    }
  }

  override def healthCheck()(implicit ec: ExecutionContext): Future[InstrumentHealth] =
    Future.successful(InstrumentHealth.Healthy)
}
