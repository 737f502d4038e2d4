/*
 * Singleton ActivityEvent carrying no data; every send uses the same instance.
 */
package unnamed

case object StartBridge extends ActivityEvent
