package unnamed

/**
 * Serialized through ActivityStatus.encoder, so renaming a case may change output.
 */
enum ActivityStatus:
  case Pending
  case Processing
  case Streaming
  case Completed
  case Failed

object ActivityStatus:
  given encoder: io.circe.Encoder[ActivityStatus] =
    // Its type parameter is inferred from the declared ActivityStatus encoder type.
    EnumCodecs.enumEncoder
  given decoder: io.circe.Decoder[ActivityStatus] = EnumCodecs.enumDecoder(values, "ActivityStatus")
