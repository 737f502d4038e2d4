/*
 * Declares a named notification trait and one circe encoder that encodes any instance by matching
 * its runtime type and delegating to that subtype's own encoder, so callers can serialize through
 * the trait alone.
 */
package unnamed

/**
 * Every implementation needs a case in ActivityNotification.encoder to be encodable.
 */
trait ActivityNotification:
  def name: String

object ActivityNotification:
  import ConversationResultCodec.given
  import CueEventEncoder.given

  given encoder: io.circe.Encoder[ActivityNotification] =
    // An instance whose type has no case here makes the match throw a MatchError when encoded.
    io.circe.Encoder.instance {
      // Cases are tried top to bottom, so a subtype matching two cases uses the first.
      case value: ChunkNotification => ChunkNotification.encoder(value)
      case value: StatusNotification => StatusNotification.getEncoder(value)
      case value: CompleteNotification => io.circe.Encoder[CompleteNotification].apply(value)
      case value: ErrorNotification => ErrorEventEncoder.getEncoder(value)
      case value: PlanNotification => PlanNotification.getEncoder(value)
      case value: ActionExecutionNotification => io.circe.Encoder[ActionExecutionNotification].apply(value)
      case value: LearningNotification => LearningNotification.getEncoder(value)
      case value: PreReasoningNotification => PreReasoningNotification.encoder(value)
      case value: StoppedNotification => StoppedNotification.getEncoder(value)
      case value: CueReceivedNotification => io.circe.Encoder[CueReceivedNotification].apply(value)
      case value: CueConsumedNotification => CueConsumedNotification.encoder(value)
    }
