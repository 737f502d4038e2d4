package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.Configuration

/**
 * These givens are not found automatically; callers must import RefineItemCompanion.given.
 */
object RefineItemCompanion:
  import io.circe.derivation.ConfiguredEncoder
  given Encoder[RefineItem] = ConfiguredEncoder.derived[RefineItem](using Configuration.default)

  import io.circe.derivation.ConfiguredDecoder
  given Decoder[RefineItem] = ConfiguredDecoder.derived[RefineItem](using Configuration.default)
