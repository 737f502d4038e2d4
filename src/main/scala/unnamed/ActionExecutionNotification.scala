package unnamed

import io.circe.*

/**
 * Notification sent when an individual action completes execution.
 *
 * Fields:
 * - activityId: Identifier for this activity
 * - conversationId: Conversation context
 * - actionIndex: Position within the current reasoning loop
 * - globalActionIndex: Continuous index across all loops
 * - instrument: Name of the instrument that executed
 * - status: Execution status
 * - output: Optional execution result
 * - error: Optional error message
 * - durationMs: Execution time in milliseconds
 * - rationale: Optional reasoning for choosing this action
 * - loopNumber: Optional reasoning loop index
 * - params: Optional action parameters
 */
case class ActionExecutionNotification(
    activityId: String,
    conversationId: String,
    actionIndex: Int,
    globalActionIndex: Int,
    instrument: String,
    status: String,
    output: Option[String],
    error: Option[String],
    durationMs: Long,
    rationale: Option[String] = None,
    loopNumber: Option[Int] = None,
    params: Option[Json] = None
) extends ActivityNotification:
  // Fixed discriminator value (not a constructor parameter)
  private val notificationType: String = "action_execution"

  /**
   * Returns the same string that is written as notificationType in the JSON.
   */
  def name: String = notificationType

object ActionExecutionNotification:
  // Derived encoder with the discriminator field added to the output
  /**
   * With this derived encoder, None fields are written as JSON null.
   */
  given Encoder[ActionExecutionNotification] =
    // notificationType is a private val, not a constructor field, so derivation omits it;
    // deepMerge adds it, with the merged-in field winning. Keep this literal equal to
    // notificationType.
    Encoder.AsObject.derived[ActionExecutionNotification].mapJson { json =>
      json.deepMerge(
        Json.obj("notificationType" -> Json.fromString("action_execution"))
      )
    }
