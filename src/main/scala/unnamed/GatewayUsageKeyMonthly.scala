package unnamed

/**
 * Nothing enforces one entry per endpointType; monthly may be empty or repeat types.
 */
case class GatewayUsageKeyMonthly(
  gatewayKeyId: String,
  monthly: List[GatewayUsageEndpointTotals]
)
