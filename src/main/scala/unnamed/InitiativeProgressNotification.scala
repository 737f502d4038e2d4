/*
 * Notification pairing an initiative id with its progress snapshot.
 */
package unnamed

case class InitiativeProgressNotification(initiativeId: String, progress: InitiativeProgress) extends InitiativeNotification:
  def typeName: String = initiativeId
