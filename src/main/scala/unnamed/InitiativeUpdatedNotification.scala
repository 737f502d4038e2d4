/*
 * Wraps an updated Initiative with its id as an InitiativeNotification whose typeName returns that
 * id.
 */
package unnamed

case class InitiativeUpdatedNotification(initiativeId: String, initiative: Initiative) extends InitiativeNotification {
  def typeName: String = initiativeId
}

object InitiativeUpdatedNotification {
  def create(initiativeId: String, initiative: Initiative): InitiativeUpdatedNotification =
    new InitiativeUpdatedNotification(initiativeId, initiative)
}
