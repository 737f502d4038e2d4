/*
 * Decodes a service description from JSON, requiring all five fields; the first missing or
 * mistyped field stops decoding with its error.
 */
package unnamed

import io.circe.Decoder

final case class PlatformServiceDescription(
  serviceLabel: String,
  displayName: String,
  description: String,
  baseUrl: String,
  instruments: List[PlatformServiceInstrument]
)

object PlatformServiceDescription {
  given Decoder[PlatformServiceDescription] =
    Decoder.instance(cursor => for {
      serviceLabel <- cursor.downField("serviceLabel").as[String]
      displayName <- cursor.downField("displayName").as[String]
      description <- cursor.downField("description").as[String]
      baseUrl <- cursor.downField("baseUrl").as[String]
      // Each instrument uses its own given Decoder, and an absent "instruments" field fails
      // decoding instead of giving an empty list.
      instruments <- cursor.downField("instruments").as[List[PlatformServiceInstrument]]
    } yield PlatformServiceDescription(serviceLabel, displayName, description, baseUrl, instruments))
}
