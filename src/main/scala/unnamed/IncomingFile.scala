/*
 * Holds a file's name and text content, with circe JSON codecs that use the field names as object
 * keys.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

case class IncomingFile(name: String, content: String)

object IncomingFile:
  given Encoder[IncomingFile] = ConfiguredEncoder.derived(using Configuration.default)

  given Decoder[IncomingFile] = ConfiguredDecoder.derived(using Configuration.default)
