package unnamed

import java.time.Instant

/**
 * Nothing here keeps updatedAt at or after createdAt.
 */
case class Persona(
    id: String,
    name: String,
    description: Option[String],
    systemPromptPreamble: String,
    providerPreference: Option[ProviderPreference],
    allowedRiskLevel: Option[hefty.core.instrument.RiskLevel],
    createdAt: Instant,
    updatedAt: Instant
)
