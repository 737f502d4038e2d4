package unnamed

import io.circe.*, io.circe.generic.semiauto.*

/** Result of an enrichment run: `enriched` and `reembedded` item counts plus
  * the error messages collected along the way. */
case class EnrichResult(enriched: Int, reembedded: Int, errors: List[String])

object EnrichResult:
  given Encoder[EnrichResult] = deriveEncoder
