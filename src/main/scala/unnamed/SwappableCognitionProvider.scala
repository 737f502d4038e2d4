/*
 * Forwards every CognitionProvider call to whichever provider the AtomicReference holds at call
 * time. The underlying provider can therefore be replaced at runtime with ref.set without
 * rebuilding the callers. Each method reads the reference once, so a call already in progress
 * keeps the provider it started with.
 */
package unnamed

import io.circe.Decoder

import java.util.concurrent.atomic.AtomicReference
import org.apache.pekko.NotUsed
import org.apache.pekko.stream.scaladsl.Source
import hefty.core.cognition.CognitionProvider

import scala.concurrent.{ExecutionContext, Future}

class SwappableCognitionProvider(provider: CognitionProvider) extends CognitionProvider {
  /**
   * Public and mutable. Whatever is set here serves all later calls, but no state is carried over
   * from the previous provider.
   */
  val ref = new AtomicReference[CognitionProvider](provider)

  def getRef: CognitionProvider = ref.get()

  /**
   * Arguments are passed positionally. When a caller omits one, this override's default (for
   * example maxTokens 1000 elsewhere) reaches the delegate, not the delegate's own default.
   */
  override def reasonStreaming(d: ReasoningContext, actions: List[ExecutedAction] = List.empty, roles: Set[Role] = Set.empty, priority: Option[Int] = None)(using ec: ExecutionContext): (Source[ChatEvent, NotUsed], Future[ReflectionResult]) = {
    ref.get().reasonStreaming(d, actions, roles, priority)
  }

  override def extractJson[T](prompt: String, jsonSchema: String, roles: Set[Role] = Set.empty, maxTokens: Option[Int] = None, temperatureOverride: Option[Double] = None)(using decoder: Decoder[T], ec: ExecutionContext): Future[(T, Option[UsageStats])] = {
    ref.get().extractJson(prompt, jsonSchema, roles, maxTokens, temperatureOverride)
  }

  override def complete(prompt: String, maxTokens: Int = 1000, stopToken: Option[String] = None, roles: Set[Role] = Set.empty, temperatureOverride: Option[Double] = None, reasoningEffort: Option[Int] = None)(using ec: ExecutionContext): Future[(String, Option[UsageStats])] = {
    ref.get().complete(prompt, maxTokens, stopToken, roles, temperatureOverride, reasoningEffort)
  }

  override def completeJson(prompt: String, maxTokens: Int = 1000, stopToken: Option[String] = None, roles: Set[Role] = Set.empty, temperatureOverride: Option[Double] = None, reasoningEffort: Option[Int] = None)(using ec: ExecutionContext): Future[(String, Option[UsageStats])] = {
    ref.get().completeJson(prompt, maxTokens, stopToken, roles, temperatureOverride, reasoningEffort)
  }

  override def completeJsonWithHistory(prompt: String, history: List[ConversationMessage], maxTokens: Int = 1000, stopToken: Option[String] = None, roles: Set[Role] = Set.empty, temperatureOverride: Option[Double] = None, reasoningEffort: Option[Int] = None)(using ec: ExecutionContext): Future[(String, Option[UsageStats])] = {
    ref.get().completeJsonWithHistory(prompt, history, maxTokens, stopToken, roles, temperatureOverride, reasoningEffort)
  }

  /**
   * Only the provider held at this moment is updated. A provider swapped in later does not receive
   * this model name.
   */
  override def updateTextModel(name: String): Unit = {
    ref.get().updateTextModel(name)
  }
}
