/*
 * Hand-built enumeration of five initiative statuses with ordinals 0 to 4. Each status prints as
 * its name. A lazily created circe encoder serializes them.
 */
package unnamed

import io.circe.Encoder

sealed abstract class InitiativeStatus extends scala.reflect.Enum

/**
 * Only code in this package can create values, so the five statuses below are the only
 * package-external instances.
 */
final class InitiativeStatusValue private[unnamed] (name: String, index: Int) extends InitiativeStatus, scala.runtime.EnumValue {
  override def productPrefix: String = name
  override def toString: String = name
  def ordinal: Int = index
}

object InitiativeStatus {
  val Active: InitiativeStatus = createStatus(0, "Active")
  val Paused: InitiativeStatus = createStatus(1, "Paused")
  val Completed: InitiativeStatus = createStatus(2, "Completed")
  val Failed: InitiativeStatus = createStatus(3, "Failed")
  val Cancelled: InitiativeStatus = createStatus(4, "Cancelled")

  @inline private def createStatus(i: Int, s: String): InitiativeStatusValue =
    new InitiativeStatusValue(s, i)

  lazy given Encoder[InitiativeStatus] = EnumCodecs.enumEncoder
}
