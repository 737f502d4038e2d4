/*
 * Pairs a file name with an error message and supplies circe JSON encoders and decoders derived
 * with the default configuration.
 */
package unnamed

import io.circe.Decoder
import io.circe.Encoder
import io.circe.derivation.Configuration
import io.circe.derivation.ConfiguredDecoder
import io.circe.derivation.ConfiguredEncoder

final case class FileImportError(file: String, error: String)

object FileImportError:
  /**
   * Passes both strings to the constructor unchanged, with no validation or trimming.
   */
  def create(file: String, error: String): FileImportError =
    FileImportError(file, error)

  given Encoder[FileImportError] = ConfiguredEncoder.derived[FileImportError](
    using Configuration.default
  )

  given Decoder[FileImportError] = ConfiguredDecoder.derived[FileImportError](
    using Configuration.default
  )
