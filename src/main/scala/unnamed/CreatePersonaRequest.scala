/*
 * Decodes a JSON request body into CreatePersonaRequest, requiring name and systemPromptPreamble
 * as strings and treating the other three fields as optional, with the for-comprehension stopping
 * at the first field that fails.
 */
package unnamed

import hefty.core.instrument.RiskLevel

case class CreatePersonaRequest(
    name: String,
    description: Option[String],
    systemPromptPreamble: String,
    providerPreference: Option[ProviderPreference],
    allowedRiskLevel: Option[RiskLevel]
)

object CreatePersonaRequest:
  given io.circe.Decoder[CreatePersonaRequest] =
    io.circe.Decoder.instance { cursor =>
      for
        name <- cursor.get[String]("name")
        // A missing key falls back to None, while a present value of the wrong type still fails
        // the whole decode.
        description <- cursor
          .getOrElse[Option[String]]("description")(None)
        systemPromptPreamble <- cursor.get[String]("systemPromptPreamble")
        providerPreference <- cursor.getOrElse[Option[ProviderPreference]](
          "providerPreference"
        )(None)
        allowedRiskLevel <- cursor.getOrElse[
          Option[hefty.core.instrument.RiskLevel]
        ]("allowedRiskLevel")(None)
      yield CreatePersonaRequest(
        name,
        description,
        systemPromptPreamble,
        providerPreference,
        allowedRiskLevel
      )
    }
