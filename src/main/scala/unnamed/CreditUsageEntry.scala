package unnamed

/**
 * Its codecs come from CreditUsageEntryCodecs, which AccountInfoCodec imports.
 */
case class CreditUsageEntry(
  creditsUsed: Int,
  creditsCap: Int,
)
