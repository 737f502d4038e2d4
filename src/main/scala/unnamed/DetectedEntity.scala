package unnamed

/**
 * Plain data; its JSON codecs live in DetectedEntityCodec.
 */
case class DetectedEntity(
  entityType: String,
  text: String,
  confidence: Double,
)
