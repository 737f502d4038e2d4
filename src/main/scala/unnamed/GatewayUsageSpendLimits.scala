package unnamed

/**
 * Both maps are kept as given; their keys and amounts go unchecked.
 */
case class GatewayUsageSpendLimits(
    fiveHourly: Map[String, Double],
    fiveDaily: Map[String, Double]
)
