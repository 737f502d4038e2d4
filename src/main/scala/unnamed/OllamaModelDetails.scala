/*
 * Holds the optional format, family, size and quantization of an Ollama model, with circe codecs
 * for them.
 */
package unnamed

final private case class OllamaModelDetails(
    format: Option[String],
    family: Option[String],
    parameterSize: Option[String],
    quantizationLevel: Option[String]
)

private object OllamaModelDetails:
  import io.circe.Decoder, io.circe.Encoder, io.circe.generic.semiauto.deriveEncoder
  given Encoder[OllamaModelDetails] = deriveEncoder
  /**
   * Reads snake_case keys, but the derived encoder writes camelCase names. Decoding encoded output
   * therefore gives None for parameterSize and quantizationLevel, since a missing key decodes to
   * None.
   */
  given Decoder[OllamaModelDetails] = Decoder.instance { c =>
    for
      format <- c.get[Option[String]]("format")
      family <- c.get[Option[String]]("family")
      parameterSize <- c.get[Option[String]]("parameter_size")
      quantizationLevel <- c.get[Option[String]]("quantization_level")
    yield OllamaModelDetails(
        format,
        family,
        parameterSize,
        quantizationLevel
    )
  }
