package unnamed

import io.circe.Decoder

object PlatformServiceDescriptionCodec {
  given Decoder[PlatformServiceDescription] =
    // Every field is required; decoding stops at the first missing or mistyped field, in this
    // order.
    Decoder.instance(cursor => for {
      serviceLabel <- cursor.downField("serviceLabel").as[String]
      displayName <- cursor.downField("displayName").as[String]
      description <- cursor.downField("description").as[String]
      baseUrl <- cursor.downField("baseUrl").as[String]
      instruments <- cursor.downField("instruments").as[List[PlatformServiceInstrument]]
    } yield PlatformServiceDescription(serviceLabel, displayName, description, baseUrl, instruments))
}
