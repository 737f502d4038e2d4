package unnamed

/**
 * All three fields must be present in JSON; see AccountInfoCodec.
 */
case class AccountInfo(
  plan: PlanInfo,
  purchasedPlugins: List[String],
  credits: Map[String, CreditUsageEntry]
)
