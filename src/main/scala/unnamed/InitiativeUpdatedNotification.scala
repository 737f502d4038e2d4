package unnamed

/**
 * typeName returns the initiative id itself, not a fixed label.
 */
case class InitiativeUpdatedNotification(initiativeId: String, initiative: Initiative) extends InitiativeNotification {
  def typeName: String = initiativeId
}
