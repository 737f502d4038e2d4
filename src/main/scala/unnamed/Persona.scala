/*
 * Holds a persona's identifier, display data, system-prompt preamble, optional provider preference
 * and risk-level limit, and timestamps; create only forwards its arguments to the constructor.
 */
package unnamed

import java.time.Instant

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

object Persona:
  def create(
      id: String,
      name: String,
      description: Option[String],
      systemPromptPreamble: String,
      providerPreference: Option[ProviderPreference],
      allowedRiskLevel: Option[hefty.core.instrument.RiskLevel],
      createdAt: Instant,
      updatedAt: Instant
  ): Persona = Persona(
    id,
    name,
    description,
    systemPromptPreamble,
    providerPreference,
    allowedRiskLevel,
    createdAt,
    updatedAt
  )

  /**
   * Built with circe's configured derivation, so JSON key naming follows the Configuration given
   * in scope.
   */
  given io.circe.Encoder[Persona] = io.circe.derivation.ConfiguredEncoder
    .derived[Persona]
