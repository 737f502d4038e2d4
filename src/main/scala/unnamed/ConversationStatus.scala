package unnamed

import io.circe.Encoder

import scala.runtime.EnumValue

// Enums
/**
 * Sealed, so its cases are the ConversationStatusVariant values listed in the companion.
 */
sealed abstract class ConversationStatus extends scala.reflect.Enum

final class ConversationStatusVariant(name: String, _ordinal: Int)
    extends ConversationStatus, EnumValue:

  /**
   * Both productPrefix and toString give the stored name, e.g. "Idle".
   */
  override def productPrefix: String = name

  override def toString: String = name

  override def ordinal: Int = this._ordinal

object ConversationStatus:

  def ordinal(`status`: ConversationStatus): Int = `status`.ordinal
  val Active: ConversationStatus = newVariant(0, "Active")
  val Idle: ConversationStatus = newVariant(1, "Idle")
  val Archived: ConversationStatus = newVariant(2, "Archived")
  /**
   * Kept in ordinal order so values(i).ordinal == i; a new status needs the next index here and in
   * newVariant.
   */
  private val allValues: Array[ConversationStatus] = Array(Active, Idle, Archived)

  /** Returns a copy, so callers cannot change the shared array. */
  def values: Array[ConversationStatus] = allValues.clone()

  private def newVariant(i: Int, s: String) = ConversationStatusVariant(s, i)

  given Encoder[ConversationStatus] = EnumCodecs.enumEncoder
  given io.circe.Decoder[ConversationStatus] = EnumCodecs.enumDecoder(allValues, "ConversationStatus")
