/*
 * Pairs an initiative id with an InitiativeStatus as an InitiativeNotification whose typeName
 * returns that id, not a fixed label.
 */
package unnamed

case class InitiativeStatusNotification(initiativeId: String, status: InitiativeStatus) extends InitiativeNotification {
  def typeName: String = initiativeId
}

object InitiativeStatusNotification {
  def create(initiativeId: String, status: InitiativeStatus): InitiativeStatusNotification =
    new InitiativeStatusNotification(initiativeId, status)
}
