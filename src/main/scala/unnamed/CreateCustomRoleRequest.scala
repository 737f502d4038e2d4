/*
 * Models the JSON body for creating a custom role and turns it into a CustomRoleConfig; circe
 * derives the codecs, and toRoleSettings copies each permission field across.
 */
package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{ConfiguredDecoder, ConfiguredEncoder}

final case class CreateCustomRoleRequest(
    name: String,
    description: String = "",
    allowedInstruments: Set[String] = Set.empty,
    allowedCategories: Set[String] = Set.empty,
    allowedOrigins: Set[String] = Set.empty,
    maxRiskLevel: String = "NetworkWrite",
    accessMode: String = "allowlist",
    deniedInstruments: Set[String] = Set.empty,
    disabledFeatures: Set[String] = Set.empty,
    allowedPersonas: Set[String] = Set.empty
)

object CreateCustomRoleRequest:
  given Encoder[CreateCustomRoleRequest] =
    ConfiguredEncoder.derived[CreateCustomRoleRequest]

  /**
   * Derived decoding relies on a circe Configuration given in scope; whether omitted fields take
   * the defaults above depends on that configuration.
   */
  given Decoder[CreateCustomRoleRequest] =
    ConfiguredDecoder.derived[CreateCustomRoleRequest]

  /**
   * Name and description are not carried into the result, so callers must keep them separately.
   */
  def toRoleSettings(r: CreateCustomRoleRequest): CustomRoleConfig =
    CustomRoleConfig(
      allowedInstruments = r.allowedInstruments,
      allowedCategories = r.allowedCategories,
      allowedOrigins = r.allowedOrigins,
      maxRiskLevel = r.maxRiskLevel,
      accessMode = r.accessMode,
      deniedInstruments = r.deniedInstruments,
      disabledFeatures = r.disabledFeatures,
      allowedPersonas = r.allowedPersonas
    )
