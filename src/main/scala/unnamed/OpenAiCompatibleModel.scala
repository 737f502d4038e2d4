package unnamed

/**
 * A model entry listed by an OpenAI-compatible provider.
 */
case class OpenAiCompatibleModel(
  name: String,
  modifiedAt: Option[String],
)
