package unnamed

object ActivityStatusCompanion:
  lazy val encoder: io.circe.Encoder[ActivityStatus] =
    // Its type parameter is inferred from the declared ActivityStatus encoder type.
    EnumCodecs.enumEncoder
