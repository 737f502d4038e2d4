package unnamed

import hefty.core.instrument.RiskLevel
import io.circe.*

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

object UpdatePersonaRequest {
  /**
   * Fields decode in order and the first failure ends the whole decode with that error.
   */
  given Decoder[UpdatePersonaRequest] = Decoder.instance { cursor =>
    for {
      // With getOrElse, a missing field and an explicit null both give None, so these three cannot
      // be cleared.
      name <- cursor.getOrElse[Option[String]]("name")(None)
      description <- cursor.getOrElse[Option[String]]("description")(None)
      systemPromptPreamble <- cursor.getOrElse[Option[String]]("systemPromptPreamble")(None)
      // Absent field -> None, explicit null -> Some(None), value -> Some(Some(value))
      providerPreference <-
        val c = cursor.downField("providerPreference")
        if !c.succeeded then Right(None)
        else if c.focus.exists(_.isNull) then Right(Some(None))
        else c.as[ProviderPreference].map(Some.apply).map(Some.apply)
      // Same three-way decoding as providerPreference, so null clears the risk level.
      allowedRiskLevel <-
        val c = cursor.downField("allowedRiskLevel")
        if !c.succeeded then Right(None)
        else if c.focus.exists(_.isNull) then Right(Some(None))
        else c.as[RiskLevel].map(Some.apply).map(Some.apply)
    } yield UpdatePersonaRequest(
      name = name,
      description = description,
      systemPromptPreamble = systemPromptPreamble,
      providerPreference = providerPreference,
      allowedRiskLevel = allowedRiskLevel
    )
  }
}
