package hefty.core.cognition

import io.circe.Decoder
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import unnamed.{ChatEvent, ConversationMessage, ExecutedAction, ReasoningContext, ReflectionResult, Role, UsageStats}

import scala.concurrent.{ExecutionContext, Future}

/** The model behind reasoning, learning and knowledge: every LLM call goes through this.
  *
  * Each call returns the model's answer with the usage it reported, if any.
  */
trait CognitionProvider:

  /** Streams one reasoning round: text, thinking and usage chunks as they arrive, and the
    * parsed decision once the stream has ended. The fourth argument carries the activity's
    * priority as the reasoning phase hands it on (ProcessActivity.priority); it orders the
    * stream's admission, while the token budget comes from the provider's configuration. */
  def reasonStreaming(
    activityContext: ReasoningContext,
    actionHistory:   List[ExecutedAction] = List.empty,
    capabilities:    Set[Role] = Set.empty,
    priority:        Option[Int] = None
  )(using ExecutionContext): (Source[ChatEvent, NotUsed], Future[ReflectionResult])

  /** Asks for a JSON answer to `prompt` and decodes it as `T`; `activityId` names the activity
    * or task the call is made for. */
  def extractJson[T](
    prompt:       String,
    activityId:   String,
    capabilities: Set[Role] = Set.empty,
    maxTokens:    Option[Int] = None,
    temperature:  Option[Double] = None
  )(using Decoder[T], ExecutionContext): Future[(T, Option[UsageStats])]

  /** Plain text completion of a single prompt. */
  def complete(
    systemPrompt:    String,
    maxTokens:       Int = 1000,
    responseHint:    Option[String] = None,
    capabilities:    Set[Role] = Set.empty,
    temperature:     Option[Double] = None,
    reasoningEffort: Option[Int] = None
  )(using ExecutionContext): Future[(String, Option[UsageStats])]

  /** Completion in JSON mode; the raw JSON text is returned. */
  def completeJson(
    prompt:          String,
    maxTokens:       Int = 1000,
    responseHint:    Option[String] = None,
    capabilities:    Set[Role] = Set.empty,
    temperature:     Option[Double] = None,
    reasoningEffort: Option[Int] = None
  )(using ExecutionContext): Future[(String, Option[UsageStats])]

  /** JSON-mode completion of a system prompt followed by earlier conversation messages. */
  def completeJsonWithHistory(
    systemPrompt:        String,
    conversationHistory: List[ConversationMessage],
    maxTokens:           Int = 1000,
    responseHint:        Option[String] = None,
    capabilities:        Set[Role] = Set.empty,
    temperature:         Option[Double] = None,
    reasoningEffort:     Option[Int] = None
  )(using ExecutionContext): Future[(String, Option[UsageStats])]

  /** Switches the text model used by later calls. */
  def updateTextModel(model: String): Unit
