package unnamed

import io.circe.{Decoder, Encoder}
import io.circe.derivation.{Configuration, ConfiguredDecoder, ConfiguredEncoder}

object AuditItem:
  /**
   * Configuration.default keeps field names unchanged, so JSON keys match the Scala fields
   * exactly.
   */
  given Encoder[AuditItem] = ConfiguredEncoder.derived(using Configuration.default)

  given Decoder[AuditItem] = ConfiguredDecoder.derived(using Configuration.default)
