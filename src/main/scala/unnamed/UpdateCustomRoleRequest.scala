/*
 * Carries optional changes to a custom role and merges its policy fields onto an existing
 * CustomRoleConfig through resolvePolicy. The name and description fields take no part in that
 * merge. Given circe codecs let the request travel as JSON.
 */
package unnamed

import io.circe.{Decoder, Encoder}

/**
 * Every field defaults to None, so a request can name only the fields it changes.
 */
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
    def resolvePolicy(current: CustomRoleConfig): Option[CustomRoleConfig] =
      // Only the eight policy fields count here, so a request setting just name or description
      // returns None. With only maxRiskLevel = Some("high"), the result is current with that one
      // field changed.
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
        // Each field is replaced whole: Some(Set()) empties that set instead of keeping current's
        // values; only None falls back to current.
        Some(
          CustomRoleConfig(
            allowedInstruments = r.allowedInstruments.getOrElse(current.allowedInstruments),
            allowedCategories = r.allowedCategories.getOrElse(current.allowedCategories),
            allowedOrigins = r.allowedOrigins.getOrElse(current.allowedOrigins),
            maxRiskLevel = r.maxRiskLevel.getOrElse(current.maxRiskLevel),
            accessMode = r.accessMode.getOrElse(current.accessMode),
            deniedInstruments = r.deniedInstruments.getOrElse(current.deniedInstruments),
            disabledFeatures = r.disabledFeatures.getOrElse(current.disabledFeatures),
            allowedPersonas = r.allowedPersonas.getOrElse(current.allowedPersonas)
          )
        )
      else None

  /**
   * Derived encoding writes each None field as a JSON null.
   */
  given Encoder[UpdateCustomRoleRequest] = Encoder.derived

  given Decoder[UpdateCustomRoleRequest] = Decoder.derived
}
