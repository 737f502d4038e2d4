/*
 * ActivityEvent carrying a config map shaped like createBehavior's config argument.
 */
package unnamed

case class ReconfigureBridge(config: Map[String, String]) extends ActivityEvent
