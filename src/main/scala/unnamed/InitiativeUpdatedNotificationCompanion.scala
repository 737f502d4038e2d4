package unnamed

object InitiativeUpdatedNotificationCompanion {
  /**
   * Nothing checks that initiativeId matches the given initiative.
   */
  def create(initiativeId: String, initiative: Initiative): InitiativeUpdatedNotification =
    new InitiativeUpdatedNotification(initiativeId, initiative)
}
