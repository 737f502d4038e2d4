package unnamed

import hefty.core.instrument.RiskLevel

/** Request for updating an existing persona.
 *
 * @param name                 new name for the persona
 * @param description          new description
 * @param systemPromptPreamble new system-prompt preamble text
 * @param providerPreference   new provider preference; the inner option may be empty
 * @param allowedRiskLevel     new allowed risk level; the inner option may be empty
 */
case class UpdatePersonaRequest(
  name: Option[String],
  description: Option[String],
  systemPromptPreamble: Option[String],
  providerPreference: Option[Option[ProviderPreference]],
  allowedRiskLevel: Option[Option[RiskLevel]]
)
