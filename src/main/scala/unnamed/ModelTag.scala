/*
 * Holds usage statistics for one model from one provider, with circe JSON codecs and a factory for
 * a record that has no usage yet.
 */
package unnamed

import java.time.Instant

import io.circe.{ Decoder, Encoder }
import io.circe.generic.semiauto.deriveEncoder
import io.circe.generic.semiauto.deriveDecoder

case class ModelTag(
  modelId:       String,
  provider:      String,
  validated:     Boolean,
  avgTokensUsed: Int,
  successRate:   Float,
  usageCount:    Int,
  lastUsed:      Option[Instant]
)

object ModelTag:

  /**
   * A fresh tag is unvalidated, has zero averages and counts, and has lastUsed set to None.
   */
  def newDefaultModelTag(
    modelId:  String,
    provider: String
  ) = ModelTag(
    modelId       = modelId,
    provider      = provider,
    validated     = false,
    avgTokensUsed = 0,
    successRate   = 0.0f,
    usageCount    = 0,
    lastUsed      = None
  )

  /**
   * The derived codecs use the field names as JSON keys.
   */
  given Encoder[ModelTag] = deriveEncoder[ModelTag]
  given Decoder[ModelTag] = deriveDecoder[ModelTag]
