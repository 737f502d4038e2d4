/*
 * Describes whether Ollama is reachable, its version and models, with a circe encoder and a preset
 * unavailable value.
 */
package unnamed

case class OllamaStatus(
    available: Boolean,
    version: Option[String],
    models: List[OllamaModel],
    error: Option[String] = None
)

object OllamaStatus:
  import io.circe.Encoder, io.circe.generic.semiauto.deriveEncoder
  given Encoder[OllamaStatus] = deriveEncoder

  /**
   * Preset with no version, no models and a fixed error message.
   */
  val unavailable: OllamaStatus =
    OllamaStatus(
      available = false,
      version = None,
      models = List.empty[OllamaModel],
      error = Some("Ollama not reachable")
    )
