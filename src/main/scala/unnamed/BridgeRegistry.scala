package unnamed

/** Registry of all available [[Bridge]] implementations.
 *
 * To add a new bridge:
 *
 *   1. Create a class/object extending [[Bridge]].
 *   2. Add a [[Bridge]] instance to `registeredBridges`.
 */
object BridgeRegistry {

  /** All bridge types registered with the platform. */
  val registeredBridges: List[Bridge] = List(
    TelegramBridge,
    DiscordChannel,
    EmailBridge
  )
}
