package unnamed

/**
 * typeName returns the initiative id itself, not a fixed label.
 */
case class InitiativeStatusNotification(initiativeId: String, status: InitiativeStatus) extends InitiativeNotification {
  def typeName: String = initiativeId
}
