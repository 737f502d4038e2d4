/*
 * Pairs an Int applied count with error message strings, using semiauto-derived circe JSON codecs.
 */
package unnamed

import io.circe.*, io.circe.generic.semiauto.*

case class ImprovementConfirmResult(
  applied: Int,
  errors: List[String]
)

object ImprovementConfirmResult:
  given Encoder[ImprovementConfirmResult] = deriveEncoder
  given Decoder[ImprovementConfirmResult] = deriveDecoder
