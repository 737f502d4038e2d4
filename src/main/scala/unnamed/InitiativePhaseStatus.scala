/*
 * Defines the five states of an initiative phase and circe codecs that map each state to and from
 * a lowercase snake_case JSON string.
 */
package unnamed

import io.circe.{Decoder, Encoder}

enum InitiativePhaseStatus:
  case Pending, InProgress, Completed, Failed, Skipped

object InitiativePhaseStatus:
  // Custom encoder instances
  given Encoder[InitiativePhaseStatus] = Encoder.encodeString.contramap[InitiativePhaseStatus] {
    case InitiativePhaseStatus.Pending => "pending"
    case InitiativePhaseStatus.InProgress => "in_progress"
    case InitiativePhaseStatus.Completed => "completed"
    case InitiativePhaseStatus.Failed => "failed"
    case InitiativePhaseStatus.Skipped => "skipped"
  }

  /**
   * Decoding is case-sensitive and exactly inverts the encoder, so any other string, such as
   * "InProgress", fails with a Left naming the rejected value.
   */
  given Decoder[InitiativePhaseStatus] = Decoder.decodeString.emap {
    case "pending" => Right(InitiativePhaseStatus.Pending)
    case "in_progress" => Right(InitiativePhaseStatus.InProgress)
    case "completed" => Right(InitiativePhaseStatus.Completed)
    case "failed" => Right(InitiativePhaseStatus.Failed)
    case "skipped" => Right(InitiativePhaseStatus.Skipped)
    case other => Left(s"Invalid initiative phase status: $other")
  }
