/*
 * Holds a configuration record whose context token limit defaults to a provider fallback, and the
 * set of messages that make up one activity.
 */
package unnamed

object ConfigAndActivity {

  case class Config(contextTokenLimit: Int = ProviderLimits.getFallbackContextTokenLimit)

  final case class ActivityMessages(
                                     systemPrompt: Option[ConversationMessage],
                                     conversationMessages: List[ConversationMessage],
                                     userMessage: String
                                   )

}
