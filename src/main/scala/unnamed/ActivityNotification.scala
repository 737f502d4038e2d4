package unnamed

/**
 * Every implementation needs a case in ActivityNotificationCompanion.encoder to be encodable.
 */
trait ActivityNotification:
  def name: String
