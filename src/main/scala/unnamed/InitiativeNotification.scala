package unnamed

/**
 * InitiativeNotificationMirror's encoder never writes typeName to its output.
 */
trait InitiativeNotification:
  def typeName: String
