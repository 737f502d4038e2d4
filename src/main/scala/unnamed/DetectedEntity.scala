/*
 * Holds one detected entity's type, matched text and confidence score, with a factory and circe
 * codecs whose JSON keys match the constructor parameters.
 */
package unnamed

import io.circe.*
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

/**
 * Plain data; its JSON codecs live in DetectedEntity.
 */
case class DetectedEntity(
  entityType: String,
  text: String,
  confidence: Double,
)

object DetectedEntity {
  def create(entityType: String, text: String, confidence: Double): DetectedEntity =
    DetectedEntity(entityType, text, confidence)

  given Encoder[DetectedEntity] = ConfiguredEncoder.derived[DetectedEntity](using Configuration.default)
  /**
   * Default configuration requires every field to be present when decoding.
   */
  given Decoder[DetectedEntity] = ConfiguredDecoder.derived[DetectedEntity](using Configuration.default)
}
