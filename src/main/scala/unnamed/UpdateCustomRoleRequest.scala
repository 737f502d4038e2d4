package unnamed

import io.circe.{Decoder, Encoder}

final case class UpdateCustomRoleRequest(
    name: Option[String] = None,
    description: Option[String] = None,
    allowedInstruments: Option[Set[String]] = None,
    allowedCategories: Option[Set[String]] = None,
    allowedOrigins: Option[Set[String]] = None,
    maxRiskLevel: Option[String] = None,
    accessMode: Option[String] = None,
    deniedInstruments: Option[Set[String]] = None,
    disabledFeatures: Option[Set[String]] = None,
    allowedPersonas: Option[Set[String]] = None
)

object UpdateCustomRoleRequest {
  extension (r: UpdateCustomRoleRequest)
    // Applies the requested overrides on top of the given config; None when no policy field is set.
    def resolvePolicy(x: CustomRoleConfig): Option[CustomRoleConfig] =
      // name and description are left out of this check, so a request that only renames yields
      // None and the config is not rebuilt.
      if (
        r.allowedInstruments.isDefined
        || r.allowedCategories.isDefined
        || r.allowedOrigins.isDefined
        || r.maxRiskLevel.isDefined
        || r.accessMode.isDefined
        || r.deniedInstruments.isDefined
        || r.disabledFeatures.isDefined
        || r.allowedPersonas.isDefined
      )
        // Each field is replaced whole: Some(Set()) empties that set instead of keeping x's
        // values; only None falls back to x.
        Some(
          CustomRoleConfig(
            allowedInstruments = r.allowedInstruments.getOrElse(x.allowedInstruments),
            allowedCategories = r.allowedCategories.getOrElse(x.allowedCategories),
            allowedOrigins = r.allowedOrigins.getOrElse(x.allowedOrigins),
            maxRiskLevel = r.maxRiskLevel.getOrElse(x.maxRiskLevel),
            accessMode = r.accessMode.getOrElse(x.accessMode),
            deniedInstruments = r.deniedInstruments.getOrElse(x.deniedInstruments),
            disabledFeatures = r.disabledFeatures.getOrElse(x.disabledFeatures),
            allowedPersonas = r.allowedPersonas.getOrElse(x.allowedPersonas)
          )
        )
      else None

  given Encoder[UpdateCustomRoleRequest] = Encoder.derived

  /**
   * With circe, a missing key decodes to None for these Option fields.
   */
  given Decoder[UpdateCustomRoleRequest] = Decoder.derived
}
