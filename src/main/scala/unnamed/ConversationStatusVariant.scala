package unnamed

import scala.runtime.EnumValue

final class ConversationStatusVariant(name: String, _ordinal: Int)
    extends ConversationStatus, EnumValue:

  /**
   * Both productPrefix and toString give the stored name, e.g. "Idle".
   */
  override def productPrefix: String = name

  override def toString: String = name

  override def ordinal: Int = this._ordinal
