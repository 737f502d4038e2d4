package unnamed

/** Activity lifecycle events. */
trait ActivityEvent
