package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.Configuration

object RefineProposalCompanion:
  // Item codecs come from RefineItemCompanion rather than being derived again
  import RefineItemCompanion.given

  import io.circe.derivation.ConfiguredEncoder
  given Encoder[RefineProposal] = ConfiguredEncoder.derived[RefineProposal](using Configuration.default)

  import io.circe.derivation.ConfiguredDecoder
  /**
   * One malformed item fails the whole decode; no partial list is returned.
   */
  given Decoder[RefineProposal] = ConfiguredDecoder.derived[RefineProposal](using Configuration.default)
