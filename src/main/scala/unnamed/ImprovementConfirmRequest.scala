/*
 * Carries an optional phase plus optional dedup and refine approval lists and a single refine
 * proposal, decoded from JSON by circe.
 */
package unnamed

import io.circe.Decoder
import io.circe.derivation.{Configuration, ConfiguredDecoder}

case class ImprovementConfirmRequest(
    phase: Option[String] = None,
    dedupApprovals: Option[List[DedupApproval]] = None,
    refineApprovals: Option[List[RefineApproval]] = None,
    refineProposals: Option[RefineProposal] = None
)

object ImprovementConfirmRequest {

  /**
   * The default configuration matches JSON keys to field names unchanged, and an absent key yields
   * None.
   */
  given Decoder[ImprovementConfirmRequest] =
    ConfiguredDecoder.derived[ImprovementConfirmRequest](using Configuration.default)

}
