package unnamed

object ConfigAndActivity {

  /**
   * The default is evaluated again for each Config built without a limit.
   */
  case class Config(contextTokenLimit: Int = ProviderLimits.getFallbackContextTokenLimit)

  final case class ActivityMessages(
                                     requestMessage: Option[ConversationMessage],
                                     loopMessages: List[ConversationMessage],
                                     finalPrompt: String
                                   )

}
