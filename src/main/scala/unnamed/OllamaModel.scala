/*
 * Represents one listed model, read from JSON with snake_case keys.
 */
package unnamed

final case class OllamaModel(
  name: String,
  modifiedAt: String,
  size:       Long,
  private val digest: String,
  details: Option[OllamaModelDetails]) {
}

object OllamaModel:
  import io.circe.Decoder, io.circe.Encoder, io.circe.generic.semiauto.deriveEncoder
  given Encoder[OllamaModel] = deriveEncoder
  /**
   * Decoded by hand so "modified_at" fills modifiedAt; a missing or null details gives None, while
   * any other missing field fails the whole decode.
   */
  given Decoder[OllamaModel] = Decoder.instance { c =>
    for
      name <- c.get[String]("name")
      modifiedAt <- c.get[String]("modified_at")
      size <- c.get[Long]("size")
      digest <- c.get[String]("digest")
      details <- c.get[Option[OllamaModelDetails]]("details")
    yield OllamaModel(name, modifiedAt, size, digest, details)
  }
