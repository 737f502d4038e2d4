package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.Configuration

/**
 * JSON codecs live in RefineProposal; items become a JSON array.
 */
case class RefineProposal(items: List[RefineItem])

object RefineProposal:
  // Item codecs come from RefineItem rather than being derived again
  import RefineItem.given

  import io.circe.derivation.ConfiguredEncoder
  given Encoder[RefineProposal] = ConfiguredEncoder.derived[RefineProposal](using Configuration.default)

  import io.circe.derivation.ConfiguredDecoder
  /**
   * One malformed item fails the whole decode; no partial list is returned.
   */
  given Decoder[RefineProposal] = ConfiguredDecoder.derived[RefineProposal](using Configuration.default)
