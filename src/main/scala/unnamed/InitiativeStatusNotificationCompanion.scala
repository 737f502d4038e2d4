package unnamed

object InitiativeStatusNotificationCompanion {
  /**
   * Passes both values straight to the constructor and checks neither.
   */
  def create(initiativeId: String, status: InitiativeStatus): InitiativeStatusNotification =
    new InitiativeStatusNotification(initiativeId, status)
}
