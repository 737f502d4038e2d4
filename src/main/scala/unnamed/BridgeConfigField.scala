package unnamed

/** Describes a configuration field of a bridge adapter.
  *
  * @param group
  *   Optional group name.
  */
case class BridgeConfigField(
    key: String,
    label: String,
    fieldType: String,
    placeholder: Option[String] = None,
    required: Boolean = false,
    group: Option[String] = None,
)
