package unnamed

/**
 * JSON codecs live in RefineProposalCompanion; items become a JSON array.
 */
case class RefineProposal(items: List[RefineItem])
