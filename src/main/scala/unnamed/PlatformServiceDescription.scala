package unnamed

/**
 * Every text field is a plain String; none is optional.
 */
final case class PlatformServiceDescription(
  serviceLabel: String,
  displayName: String,
  description: String,
  baseUrl: String,
  instruments: List[PlatformServiceInstrument2]
)
