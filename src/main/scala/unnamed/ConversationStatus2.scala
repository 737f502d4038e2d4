package unnamed

import io.circe.Encoder

object ConversationStatus2:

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
