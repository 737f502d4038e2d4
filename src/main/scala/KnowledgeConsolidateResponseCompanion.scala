import io.circe.Encoder
object KnowledgeConsolidateResponseCompanion:
  import ConsolidationProposalCodec.given
  given Encoder[KnowledgeConsolidateResponse] = io.circe.derivation.ConfiguredEncoder.derived
