/*
 * Bundles a chosen time zone with its source and optional fallback reason.
 */
package unnamed

import java.time.ZoneId

object ZoneResolutions {
  case class Resolution(
    zone: ZoneId,
    source: String,
    fallbackReason: Option[String] = None
  )
}
