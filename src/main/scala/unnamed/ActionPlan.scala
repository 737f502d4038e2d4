/*
 * Decodes an action plan from JSON in which every field is optional. getOrElse substitutes an
 * empty action list, an empty draft or a confidence of 0.5 when a key is absent or null. A present
 * field of the wrong type still fails the decode.
 */
package unnamed

import io.circe.Decoder

import PlannedAction.given

/**
 * Decoded by ActionPlan, which supplies defaults for absent fields.
 */
case class ActionPlan(
  actions: List[PlannedAction],
  responseDraft: String,
  confidence: Float
)

object ActionPlan:

  private def defaultActions: List[PlannedAction] = List.empty

  private def defaultResponseDraft: String = ""

  /**
   * A missing confidence decodes to 0.5f, not to zero.
   */
  private def defaultConfidence: Float = 0.5f

  private val empty = create(List.empty, "", 0f)

  def create(actions: List[PlannedAction], responseDraft: String, confidence: Float): ActionPlan =
    ActionPlan(actions, responseDraft, confidence)

  given Decoder[ActionPlan] = Decoder.instance { cursor =>
    for
      actions <- cursor.getOrElse[List[PlannedAction]]("actions")(defaultActions)
      responseDraft <- cursor.getOrElse[String]("responseDraft")(defaultResponseDraft)
      confidence <- cursor.getOrElse[Float]("confidence")(defaultConfidence)
    yield create(
      actions = actions,
      responseDraft = responseDraft,
      confidence = confidence
    )
  }
end ActionPlan
