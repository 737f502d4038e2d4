/*
 * Defines the states of a plan step and maps each of the five to a lowercase snake_case JSON
 * string, with a decoder that accepts only those strings.
 */
package unnamed

import io.circe.{Decoder, Encoder}

enum PlanStepStatus:
  case Pending, InProgress, Completed, Skipped, Failed

object PlanStepStatus:

  given Encoder[PlanStepStatus] =
    Encoder.encodeString.contramap[PlanStepStatus] {
      case Pending => "pending"
      case InProgress => "in_progress"
      case Completed => "completed"
      case Skipped => "skipped"
      case Failed => "failed"
    }

  given Decoder[PlanStepStatus] =
    Decoder.decodeString.emap {
      case "pending" => Right(Pending)
      case "in_progress" => Right(InProgress)
      case "completed" => Right(Completed)
      case "skipped" => Right(Skipped)
      case "failed" => Right(Failed)
      // Any other string fails decoding with this message, including a different casing such as
      // "Pending" or "inProgress".
      case other => Left(s"Invalid plan step status: $other")
    }
