/*
 * Pairs a provider with a text model, with Circe JSON codecs derived from its two fields.
 */
package unnamed

import io.circe._
import io.circe.generic.semiauto._

  final case class ProviderPreference(provider: String, textModel: String)

  object ProviderPreference:
    given Encoder[ProviderPreference] = deriveEncoder
    given Decoder[ProviderPreference] = deriveDecoder
