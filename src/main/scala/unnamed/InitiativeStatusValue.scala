package unnamed

/**
 * The constructor is package-private, so new statuses can be created only inside unnamed.
 */
final class InitiativeStatusValue private[unnamed] (name: String, index: Int) extends InitiativeStatus {
  /**
   * Both productPrefix and toString give the status name, e.g. "Paused".
   */
  override def productPrefix: String = name
  override def toString: String = name
  def ordinal: Int = index
}
