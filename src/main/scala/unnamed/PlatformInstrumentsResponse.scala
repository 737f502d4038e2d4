/*
 * Decodes the instruments list of a JSON response into a wrapper; a missing field or any
 * undecodable element fails the whole result.
 */
package unnamed

import io.circe.*

final case class PlatformInstrumentsResponse(
    instruments: List[PlatformServiceDescription]
)

object PlatformInstrumentsResponse {

  given Decoder[PlatformInstrumentsResponse] =
    Decoder.instance { cursor =>
      for {
        instruments <- cursor
          .downField("instruments")
          .as[List[PlatformServiceDescription]]
      } yield PlatformInstrumentsResponse(instruments)
    }
}
