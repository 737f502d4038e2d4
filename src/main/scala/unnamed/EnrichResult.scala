package unnamed

/** Result of an enrichment run: `enriched` and `reembedded` item counts plus
  * the error messages collected along the way. */
case class EnrichResult(enriched: Int, reembedded: Int, errors: List[String])
