package unnamed

import hefty.core.instrument.RiskLevel

/**
 * Only name and systemPromptPreamble are required; the other three may be None.
 */
case class CreatePersonaRequest(
    name: String,
    description: Option[String],
    systemPromptPreamble: String,
    providerPreference: Option[ProviderPreference],
    allowedRiskLevel: Option[RiskLevel]
)
