/*
 * Pairs a model id with its success rate, with circe JSON codecs derived from those two fields.
 */
package unnamed

import io.circe.{ Decoder, Encoder }
import io.circe.generic.semiauto.deriveEncoder
import io.circe.generic.semiauto.deriveDecoder

case class ModelTagSummary(
  modelId:     String,
  successRate: Float
)

object ModelTagSummary:

  given Encoder[ModelTagSummary] = deriveEncoder[ModelTagSummary]
  given Decoder[ModelTagSummary] = deriveDecoder[ModelTagSummary]
