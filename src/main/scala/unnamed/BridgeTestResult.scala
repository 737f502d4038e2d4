/*
 * Outcome of a bridge test; botUsername defaults to None.
 */
package unnamed

final case class BridgeTestResult(
                             available: Boolean,
                             message: String,
                             botUsername: Option[String] = None
                           )
