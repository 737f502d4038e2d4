package unnamed

/**
 * digest can't be read outside the class but still counts in equals.
 */
final case class OllamaModel(
  name: String,
  modifiedAt: String,
  size:       Long,
  private val digest: String,
  details: Option[OllamaModelDetails]) {
}
